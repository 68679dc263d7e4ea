// Stand-in for protobuf-java's Descriptors.Descriptor as the app's files name it; holds the real one.
package unnamed;

import com.google.protobuf.Descriptors;

public final class MessageDescriptor {
    public final Descriptors.Descriptor type;

    public MessageDescriptor(Descriptors.Descriptor type) {
        this.type = type;
    }
}
