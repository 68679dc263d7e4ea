// Stand-in for protobuf-java's builder listener, only a parameter type of FieldAccessor (nothing implements it).
package unnamed;

public interface BuilderListener {
}
