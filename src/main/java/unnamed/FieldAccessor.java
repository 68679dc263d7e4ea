package unnamed;

public interface FieldAccessor {
    boolean hasField(FieldInfo field);
    int getFieldNumber(FieldInfo field);
    int getSerializedSize();
    FieldAccessor setField(FieldInfo field, Object value);
    void parseField(CodedInput input,
                   ExtensionLookup registry,
                   FieldInfo field,
                   MessageBuilder builder);
    FieldBuilder newBuilderForField(BuilderListener internalListener,
                                 BuilderParent parent,
                                 int variantHint);
    MessageBuilder mergeField(ByteEncoding data,
                                      ExtensionLookup registry,
                                      FieldInfo field,
                                      MessageBuilder builder);
    void writeField(CodedInput output,
                   ExtensionLookup registry,
                   FieldInfo field,
                   MessageBuilder builder);
    FieldAccessor addRepeatedField(FieldInfo field, Object value);
}
