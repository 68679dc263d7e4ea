package unnamed;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

// The eye icon of a password field: dimmed while the password is hidden.
public final class PasswordToggleDelegate {
    public EditText input;
    public View icon;

    public void refresh() {
        icon.setAlpha(input.getTransformationMethod() instanceof PasswordTransformationMethod ? 0.5f : 1f);
    }
}
