// Stand-in for the Kotlin stdlib's check()/error() helpers.
package unnamed;

public final class Checks {
    public static void throwState(String prefix, Object obj, String suffix) {
        throw new IllegalStateException(prefix + obj + suffix);
    }
}
