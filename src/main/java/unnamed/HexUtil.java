/*
 * Converts one hexadecimal character to its value, so 'b' or 'B' gives 11, and throws
 * IllegalArgumentException wherever Character.digit returns -1.
 */
package unnamed;

public final class HexUtil {
    public static int digitOf(char c) {
        int digit = Character.digit(c, 16);
        if (digit < 0) {
            throw new IllegalArgumentException("Char " + c + " is not a digit in the given radix=16");
        }
        return digit;
    }
}
