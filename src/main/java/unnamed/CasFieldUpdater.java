/*
 * Implements the Support field operations: next and thread on a waiter node are plain writes,
 * while the listeners, value and waiters fields of an AsyncResult are compared and set inside a
 * block synchronized on that AsyncResult. Each compare uses reference identity, so each
 * check-then-write is atomic only against other callers that lock the same object.
 */
package unnamed;

/**
 * Updates the fields of waiter nodes and async results under the object's monitor.
 */
public final class CasFieldUpdater extends Support {
    @Override
    public final void putNext(WaiterNode obj, WaiterNode newValue) {
        obj.next = newValue;
    }

    @Override
    public final void storeThread(WaiterNode obj, Thread newValue) {
        obj.thread = newValue;
    }

    /**
     * Unlike the other two compare-and-set methods, this one takes no new value: on a match it
     * always stores ListenerNode.SENTINEL.
     */
    @Override
    public final boolean casListeners(AsyncResult obj, ListenerNode expected) {
        ListenerNode update = ListenerNode.SENTINEL;
        synchronized (obj) {
            if (obj.listeners != expected) {
                return false;
            }
            obj.listeners = update;
            return true;
        }
    }

    @Override
    public final boolean casValue(AsyncResult obj, Object expected, Object update) {
        synchronized (obj) {
            if (obj.value != expected) {
                return false;
            }
            obj.value = update;
            return true;
        }
    }

    @Override
    public final boolean casWaiters(AsyncResult obj, WaiterNode expected, WaiterNode update) {
        synchronized (obj) {
            if (obj.waiters != expected) {
                return false;
            }
            obj.waiters = update;
            return true;
        }
    }

    public CasFieldUpdater() {
        super(0);
    }
}
