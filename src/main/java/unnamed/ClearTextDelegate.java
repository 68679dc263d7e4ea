package unnamed;

import android.widget.EditText;

// The clear icon of a text field: after clearing, the field takes the focus for the new text.
public final class ClearTextDelegate {
    public EditText editText;

    public void refresh() {
        editText.requestFocus();
    }
}
