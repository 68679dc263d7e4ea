/*
 * Per-field operations on protobuf messages. They test whether a field is present, give its field
 * number and the serialized size, set a value or add a repeated one, and parse, merge or write a
 * field through a Message.Builder. Parsing and merging take an ExtensionLookup so extension fields
 * can be resolved.
 */
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;

public interface FieldAccessor {
    boolean hasField(FieldInfo field);
    int getFieldNumber(FieldInfo field);
    int getSerializedSize();
    /**
     * Both setters return a FieldAccessor rather than nothing, which lets calls be chained.
     */
    FieldAccessor setField(FieldInfo field, Object value);
    void parseField(CodedInput input,
                   ExtensionLookup registry,
                   FieldInfo field,
                   Message.Builder builder);
    Message.Builder newBuilderForField(BuilderListener internalListener,
                                 ProtoBuilderParent parent,
                                 int variantHint);
    Message.Builder mergeField(ByteString data,
                                      ExtensionLookup registry,
                                      FieldInfo field,
                                      Message.Builder builder);
    void writeField(CodedInput output,
                   ExtensionLookup registry,
                   FieldInfo field,
                   Message.Builder builder);
    FieldAccessor addRepeatedField(FieldInfo field, Object value);
}
