// Stand-in for protobuf-java's MessageLite, as the app's files call it.
package unnamed;

public interface ProtoMessageLite {
    boolean isInitialized();
}
