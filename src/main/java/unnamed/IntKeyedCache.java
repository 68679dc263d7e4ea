package unnamed;

public final class IntKeyedCache extends SizedCache {
    public IntKeyedCache(int capacity) {
        super(capacity);
    }
}
