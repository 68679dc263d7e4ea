// Stand-in for Guava AbstractFuture's Waiter: a thread waiting on the future, linked to the next.
package unnamed;

public final class WaiterNode {
    public volatile Thread thread = Thread.currentThread();
    public volatile WaiterNode next;
}
