// Stand-in for protobuf-java's GeneratedMessage.ExtendableBuilder (with GeneratedMessage.Builder), as the app's files call it.
package unnamed;

import com.google.protobuf.DynamicMessage;
import com.google.protobuf.UnknownFieldSet;
import com.google.protobuf.WireFormat;
import java.io.IOException;

public abstract class ExtendableMessageBuilder extends AbstractProtoBuilder {
    public final ProtoBuilderParent builderParent;
    public boolean clean;
    public final UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
    public final DynamicMessage.Builder extensions = DynamicMessage.newBuilder(getDescriptorForType().type);

    public ExtendableMessageBuilder() {
        this(null);
    }

    public ExtendableMessageBuilder(ProtoBuilderParent builderParent) {
        this.builderParent = builderParent;
    }

    public abstract MessageDescriptor getDescriptorForType();

    public abstract AccessorTable internalGetFieldAccessorTable();

    public abstract ProtoMessage buildPartial();

    public abstract ProtoMessageLite getDefaultInstanceForType();

    public abstract ProtoMessage getDefaultMessageForType();

    public final boolean isClean() {
        return clean;
    }

    public final void onBuilt() {
        if (builderParent != null) clean = true;
    }

    public final void onChanged() {
        if (clean && builderParent != null) {
            builderParent.markDirty();
            clean = false;
        }
    }

    public final ProtoBuilderParent getParentForChildren() {
        return this::onChanged;
    }

    /**
     * Unlike protobuf-java, whose mergeFrom(Message) also copies every set field of other, this
     * stub merges only other's unknown fields after the type check.
     */
    @Override
    public AbstractProtoBuilder mergeFromAnyMessage(ProtoMessage other) {
        if (other.getDescriptorForType() != getDescriptorForType()) {
            throw new IllegalArgumentException("mergeFrom(Message) can only merge messages of the same type.");
        }
        mergeUnknownFields(other.getUnknownFields());
        return this;
    }

    public final void mergeUnknownFields(UnknownFieldSet other) {
        unknownFields.mergeFrom(other);
        onChanged();
    }

    public final void mergeExtensionFields(GeneratedProtoMessage other) {
        extensions.mergeFrom(other.extensions);
        onChanged();
    }

    public final boolean extensionsAreInitialized() {
        return extensions.isInitialized();
    }

    // A field the registry knows as an extension goes to the extensions, any other to the unknown fields.
    public final boolean parseUnknownField(CodedInput input, ExtensionLookup registry, int tag) throws IOException {
        if (registry.registry.findImmutableExtensionByNumber(getDescriptorForType().type, WireFormat.getTagFieldNumber(tag)) == null) {
            return unknownFields.mergeFieldFrom(tag, input.in);
        }
        UnknownFieldSet.Builder field = UnknownFieldSet.newBuilder();
        boolean more = field.mergeFieldFrom(tag, input.in);
        extensions.mergeFrom(field.build().toByteString(), registry.registry);
        return more;
    }
}
