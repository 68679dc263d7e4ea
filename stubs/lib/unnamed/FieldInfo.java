// Stand-in for protobuf-java's field descriptor as FieldAccessor's parameter type (nothing implements FieldAccessor).
package unnamed;

public interface FieldInfo {
}
