// Stand-in for the generated descriptor holder of MessageList; protobuf-java builds the schema.
package unnamed;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.TextFormat;

public final class ProtoSchema {
    public static final MessageDescriptor messageListDescriptor;
    public static final AccessorTable messageListAccessorTable = new AccessorTable();

    static {
        try {
            FileDescriptorProto.Builder file = FileDescriptorProto.newBuilder();
            TextFormat.merge("name:'list.proto' message_type{name:'ListEntry'} message_type{name:'MessageList'"
                    + " field{name:'entries' number:1 label:LABEL_REPEATED type:TYPE_MESSAGE type_name:'.ListEntry'}"
                    + " extension_range{start:2 end:536870912}}", file);
            messageListDescriptor = new MessageDescriptor(
                    FileDescriptor.buildFrom(file.build(), new FileDescriptor[0]).findMessageTypeByName("MessageList"));
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
