// Stand-in for protobuf-java's GeneratedMessage.ExtendableMessage, as the app's files call it.
package unnamed;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.UnknownFieldSet;

public abstract class GeneratedProtoMessage implements ProtoMessage {
    public static boolean alwaysUseFieldBuilders;
    public final UnknownFieldSet unknownFields;
    public final DynamicMessage extensions;

    public GeneratedProtoMessage(ExtendableMessageBuilder builder) {
        unknownFields = builder.unknownFields.build();
        extensions = builder.extensions.buildPartial();
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return unknownFields;
    }
}
