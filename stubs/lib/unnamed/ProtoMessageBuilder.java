// Stand-in for protobuf-java's Message.Builder, as the app's files call it.
package unnamed;

public interface ProtoMessageBuilder extends ProtoMessageLiteBuilder {
    ProtoMessage build();

    ProtoMessageBuilder mergeFrom(ProtoMessage other);
}
