// Stand-in for protobuf-java's InvalidProtocolBufferException as the parser interface names it: a ProtoParseException.
package unnamed;

import java.io.IOException;

public final class InvalidDataException extends ProtoParseException {
    public InvalidDataException(IOException cause) {
        super(cause);
    }
}
