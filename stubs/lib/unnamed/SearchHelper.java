// Stand-in for the Material search view's query helper: reports the query after each edit that changed it.
package unnamed;

import android.widget.TextView;
import java.util.function.Consumer;

public final class SearchHelper {
    public final TextView field;
    public final Consumer<String> onQueryChange;
    public String query;

    public SearchHelper(TextView field, Consumer<String> onQueryChange) {
        this.field = field;
        this.onQueryChange = onQueryChange;
    }

    public void beforeChange() {
        query = field.getText().toString();
    }

    public void afterChange() {
        String text = field.getText().toString();
        if (!text.equals(query)) onQueryChange.accept(query = text);
    }
}
