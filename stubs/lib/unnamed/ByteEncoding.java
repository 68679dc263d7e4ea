// Stand-in for the Kotlin/protobuf glue that turns byte arrays into com.google.protobuf.ByteString, and for a ByteString parameter.
package unnamed;

import com.google.protobuf.ByteString;

public final class ByteEncoding {
    public final ByteString bytes;

    public ByteEncoding(ByteString bytes) {
        this.bytes = bytes;
    }

    public static ByteString toByteString(byte[] bytes, int length) {
        return ByteString.copyFrom(bytes, 0, length);
    }

    public static ByteString copyFrom(byte[] bytes, int length) {
        return toByteString(bytes, length);
    }
}
