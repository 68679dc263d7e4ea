// Stand-in for protobuf-java's MessageLite, as the decompiled files call it.
package unnamed;

public interface ProtoMessageLite {
    boolean isInitialized();
}
