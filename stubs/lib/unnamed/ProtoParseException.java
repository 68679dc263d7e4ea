// Stand-in for protobuf-java's InvalidProtocolBufferException, as the app's files call it.
package unnamed;

import com.google.protobuf.InvalidProtocolBufferException;
import java.io.IOException;

public class ProtoParseException extends InvalidProtocolBufferException {
    public ProtoParseException(IOException cause) {
        super(cause);
    }

    public final IOException toIOException() {
        return unwrapIOException();
    }
}
