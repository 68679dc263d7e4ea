// Stand-in for protobuf-java's MessageLite.Builder, as the app's files call it.
package unnamed;

public interface ProtoMessageLiteBuilder {
    boolean isInitialized();

    ProtoMessageLiteBuilder mergeFrom(CodedInput input, ExtensionLookup extensionRegistry);
}
