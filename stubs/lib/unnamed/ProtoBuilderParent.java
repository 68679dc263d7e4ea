// Stand-in for protobuf-java's GeneratedMessage.BuilderParent, as the decompiled files call it.
package unnamed;

public interface ProtoBuilderParent {
    void markDirty();
}
