// Stand-in for AndroidX's ActivityResultLauncher as a fragment holds it before it is registered.
package unnamed;

import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

public final class LauncherHandle {
    public AtomicReference launcherRef;

    public void launch(Intent input) {
        LauncherRegistration registration = (LauncherRegistration) launcherRef.get();
        if (registration == null) {
            throw new IllegalStateException("Operation cannot be started before fragment is in the CREATED state");
        }
        HostActivity registry = registration.registry;
        // Index as request code; AndroidX generates its own.
        registry.startActivityForResult(input, registry.launchers.indexOf(registration));
    }
}
