// Stand-in for protobuf-java's BuilderParent: the other name of ProtoBuilderParent.
package unnamed;

public interface BuilderParent extends ProtoBuilderParent {
}
