// Stand-in for the Kotlin stdlib's byte-array helpers (ArraysKt.plus, copyOfRange) as the decompiled files call them.
package unnamed;

import java.util.Arrays;

public final class ByteArrays {
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[] prefix(byte[] bytes, int from, int to) {
        return Arrays.copyOfRange(bytes, from, to);
    }
}
