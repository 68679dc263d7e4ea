// Stand-in for protobuf-java's ExtensionRegistry as the app's files call it; holds the real registry.
package unnamed;

import com.google.protobuf.ExtensionRegistry;

public final class ExtensionLookup {
    public final ExtensionRegistry registry;

    public ExtensionLookup(ExtensionRegistry registry) {
        this.registry = registry;
    }
}
