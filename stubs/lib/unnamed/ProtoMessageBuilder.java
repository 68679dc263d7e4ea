// Stand-in for protobuf-java's Message.Builder, as the decompiled files call it.
package unnamed;

public interface ProtoMessageBuilder extends ProtoMessageLiteBuilder {
    ProtoMessage build();

    ProtoMessageBuilder mergeFrom(ProtoMessage other);
}
