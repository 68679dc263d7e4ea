// Stand-in for protobuf-java's AbstractMessage.Builder, as the app's files call it.
package unnamed;

import com.google.protobuf.UninitializedMessageException;

public abstract class AbstractProtoBuilder implements ProtoMessageBuilder {
    public abstract AbstractProtoBuilder mergeFromAnyMessage(ProtoMessage other);

    public abstract AbstractProtoBuilder mergeFromInput(CodedInput input, ExtensionLookup extensionRegistry);

    public static UninitializedMessageException newUninitializedMessageException(GeneratedProtoMessage message) {
        return new UninitializedMessageException(message.extensions.findInitializationErrors());
    }
}
