// Stand-in for AppCompat's ListMenuItemView: one row of a menu popup, showing the item's title.
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public final class MenuItemView extends TextView {
    public MenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(MenuItemImpl item) {
        setText(item.title);
    }
}
