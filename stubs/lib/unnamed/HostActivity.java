// Stand-in for AndroidX's FragmentActivity/ComponentActivity: fragment host, config/new-intent listeners, result registry.
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;

import net.dighole.vault.MainActivity;

public class HostActivity extends Activity {
    public final FragmentController controller = new FragmentController(this);
    // the request code of a launcher is its index
    public final ArrayList<LauncherRegistration> launchers = new ArrayList<>();
    public final ObjectConsumer configListener = listener(0);
    public final ObjectConsumer intentListener = listener(1);

    private ObjectConsumer listener(int kind) {
        ActivityConfigConsumer consumer = new ActivityConfigConsumer(kind);
        consumer.activity = (MainActivity) this;
        return consumer;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configListener.accept(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intentListener.accept(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stub only sets a flag and, unlike FragmentActivity, writes no fragment state into
        // outState, so shown fragments are not restored after the activity is recreated.
        controller.stateSaved = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        controller.onHostChanged();
        controller.resumed = true;
        FragmentController.call(controller.current, 1);
    }

    @Override
    protected void onPause() {
        controller.resumed = false;
        FragmentController.call(controller.current, 2);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < launchers.size()) {
            LauncherRegistration registration = launchers.get(requestCode);
            registration.callback.onResult(registration.contract.parseResult(resultCode, data));
        }
    }
}
