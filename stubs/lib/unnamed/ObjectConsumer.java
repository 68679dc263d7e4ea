// Stand-in for AndroidX Core's Consumer<T> (the activity's configuration and new-intent listeners).
package unnamed;

public interface ObjectConsumer {
    void accept(Object obj);
}
