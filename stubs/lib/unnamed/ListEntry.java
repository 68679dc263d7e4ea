// Stand-in for the generated entry message of MessageList (no declared fields: all it carries stays as unknown fields).
package unnamed;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.UnknownFieldSet;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ListEntry {
    public final UnknownFieldSet fields;

    public ListEntry(UnknownFieldSet fields) {
        this.fields = fields;
    }

    // protobuf-java's AbstractParser, over the MessageParser interface (which declares no IOException).
    public static final MessageParser PARSER = new MessageParser() {
        final ExtensionLookup none = new ExtensionLookup(ExtensionRegistry.getEmptyRegistry());

        // Unlike protobuf-java's AbstractParser, this checks only the end tag: it does not check
        // that the entry is initialized and does not attach the partly parsed entry to a thrown
        // ProtoParseException.
        Object parse(CodedInputStream input, ExtensionLookup registry) {
            Object entry = parsePartialFrom(new CodedInput(input), registry);
            try {
                input.checkLastTagWas(0);
            } catch (IOException e) {
                throw fail(e);
            }
            return entry;
        }

        RuntimeException fail(IOException e) {
            return sneakyThrow(e instanceof ProtoParseException ? e : new ProtoParseException(e));
        }

        public Object parsePartialFrom(CodedInput input, ExtensionLookup registry) {
            try {
                return new ListEntry(UnknownFieldSet.newBuilder().mergeFrom(input.in).build());
            } catch (IOException e) {
                throw fail(e);
            }
        }

        public Object parseFrom(CodedInput input) {
            return parsePartialFrom(input, none);
        }

        public Object parseFrom(CodedInput input, ExtensionLookup registry) {
            return parsePartialFrom(input, registry);
        }

        public Object parseFrom(ByteBuffer data) {
            return parse(CodedInputStream.newInstance(data), none);
        }

        public Object parseFrom(ByteBuffer data, ExtensionLookup registry) {
            return parse(CodedInputStream.newInstance(data), registry);
        }

        public Object parseFrom(ByteString data) {
            return parseFrom(data, none);
        }

        public Object parseFrom(ByteString data, ExtensionLookup registry) {
            return parse(data.newCodedInput(), registry);
        }

        public Object parseFrom(byte[] data) {
            return parse(CodedInputStream.newInstance(data), none);
        }

        public Object parseFrom(byte[] data, ExtensionLookup registry) {
            return parse(CodedInputStream.newInstance(data), registry);
        }

        public Object parseFrom(InputStream input) {
            return parse(CodedInputStream.newInstance(input), none);
        }

        public Object parseFrom(InputStream input, ExtensionLookup registry) {
            return parse(CodedInputStream.newInstance(input), registry);
        }

        public Object parseDelimitedFrom(InputStream input) throws ProtoParseException {
            return parseDelimitedFrom(input, none);
        }

        public Object parseDelimitedFrom(InputStream input, ExtensionLookup registry) throws ProtoParseException {
            try {
                int first = input.read();
                return first == -1 ? null : parseFrom(input.readNBytes(CodedInputStream.readRawVarint32(first, input)), registry);
            } catch (IOException e) {
                throw fail(e);
            }
        }
    };

    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
