// Stand-in for protobuf-java's GeneratedMessage.BuilderParent, as the app's files call it.
package unnamed;

public interface ProtoBuilderParent {
    void markDirty();
}
