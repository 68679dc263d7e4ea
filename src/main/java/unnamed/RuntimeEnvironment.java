/*
 * Checks once, at class load, which runtime the code runs in by looking up two classes by name.
 * Catching Throwable means that any failure to load a class, not only its absence, counts as not
 * present.
 */
package unnamed;

public abstract class RuntimeEnvironment {
	public static final Class memoryClass;
	public static final boolean robolectricPresent;

	static {
		Class found;
		try {
			found = Class.forName("libcore.io.Memory");
		} catch (Throwable e) {
			found = null;
		}

		memoryClass = found;

		try {
			found = Class.forName("org.robolectric.Robolectric");
		} catch (Throwable e) {
			found = null;
		}

		robolectricPresent = found != null;
	}

	// True on a real Android runtime, false under Robolectric
	public static boolean isAndroidRuntime() {
		return memoryClass != null && !robolectricPresent;
	}
}
