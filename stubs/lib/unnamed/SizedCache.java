// Stand-in for AndroidX Collection's LruCache: the platform's android.util.LruCache does the work.
package unnamed;

import android.util.LruCache;

public class SizedCache extends LruCache {
    public SizedCache(int maxSize) {
        super(maxSize);
    }
}
