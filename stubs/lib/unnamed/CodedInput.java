// Stand-in for protobuf-java's CodedInputStream as the app's files call it; reads through the real one.
package unnamed;

import com.google.protobuf.CodedInputStream;
import java.io.IOException;

public final class CodedInput {
    public final CodedInputStream in;

    public CodedInput(CodedInputStream in) {
        this.in = in;
    }

    public final int readTag() throws IOException {
        return in.readTag();
    }

    /**
     * No recursion-depth limit here, unlike protobuf-java's readMessage.
     */
    public final Object readMessage(MessageParser parser, ExtensionLookup registry) throws IOException {
        int oldLimit = in.pushLimit(in.readRawVarint32());
        Object message = parser.parsePartialFrom(this, registry);
        in.checkLastTagWas(0);
        in.popLimit(oldLimit);
        return message;
    }
}
