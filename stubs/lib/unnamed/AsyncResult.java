// Stand-in for Guava's AbstractFuture state (value, waiters, listeners) that CasFieldUpdater swaps.
package unnamed;

public class AsyncResult {
    public volatile Object value;
    public volatile WaiterNode waiters;
    public volatile ListenerNode listeners;
}
