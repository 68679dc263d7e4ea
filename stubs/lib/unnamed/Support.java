// Stand-in for Guava AbstractFuture's AtomicHelper (base of CasFieldUpdater), merged with the Kotlin Intrinsics statics the UI calls.
package unnamed;

import kotlin.jvm.internal.Intrinsics;

public abstract class Support {
    public final int kind;

    public Support(int kind) {
        this.kind = kind;
    }

    public abstract void putNext(WaiterNode waiter, WaiterNode newValue);

    public abstract void storeThread(WaiterNode waiter, Thread newValue);

    public abstract boolean casListeners(AsyncResult future, ListenerNode expected);

    public abstract boolean casValue(AsyncResult future, Object expected, Object update);

    public abstract boolean casWaiters(AsyncResult future, WaiterNode expected, WaiterNode update);

    public static void throwUninitialized(String propertyName) {
        Intrinsics.throwUninitializedPropertyAccessException(propertyName);
    }

    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
