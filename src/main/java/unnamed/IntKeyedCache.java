/*
 * LruCache subclass that only passes the capacity through and adds no behaviour.
 */
package unnamed;

import android.util.LruCache;

public final class IntKeyedCache extends LruCache {
    public IntKeyedCache(int capacity) {
        super(capacity);
    }
}
