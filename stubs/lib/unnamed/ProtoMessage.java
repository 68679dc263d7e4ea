// Stand-in for protobuf-java's Message, as the app's files call it.
package unnamed;

import com.google.protobuf.UnknownFieldSet;

public interface ProtoMessage extends ProtoMessageLite {
    MessageDescriptor getDescriptorForType();

    UnknownFieldSet getUnknownFields();
}
