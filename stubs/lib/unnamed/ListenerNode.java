// Stand-in for Guava AbstractFuture's Listener, whose end marker CasFieldUpdater stores.
package unnamed;

public final class ListenerNode {
    public static final ListenerNode SENTINEL = new ListenerNode();
}
