// Stand-in for the Kotlin stdlib's CollectionsKt.toList as the decompiled files call it.
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils {
    public static <T> List<T> copyToList(Collection<T> items) {
        return new ArrayList<>(items);
    }
}
