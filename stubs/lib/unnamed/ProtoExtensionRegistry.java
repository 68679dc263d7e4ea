// Stand-in for protobuf-java's ExtensionRegistry: the other name of ExtensionLookup.
package unnamed;

import com.google.protobuf.ExtensionRegistry;

public final class ProtoExtensionRegistry extends ExtensionLookup {
    public ProtoExtensionRegistry(ExtensionRegistry registry) {
        super(registry);
    }
}
