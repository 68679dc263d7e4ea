// Stand-in for AppCompat's DropDownListView: the list inside a menu popup.
package unnamed;

import android.content.Context;
import android.widget.ListView;

public final class PopupListView extends ListView {
    public PopupListView(Context context) {
        super(context);
    }
}
