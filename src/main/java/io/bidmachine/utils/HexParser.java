package io.bidmachine.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Parse e.g. /631a3611 into float/double */
public class HexParser {

    private HexParser() {}

    private static final String ERR = "Bad string %s: the part after '/' must be a valid hex of length 8 or 16";

    private static final String SLASH = "/";

    private static void raiseError(String s) {
        // Always throws; the callers' remaining lines run only when the length check passed.
        throw new NumberFormatException(String.format(ERR, s));
    }

    private static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Two hex characters per byte, the high nibble first; callers guarantee an even length of
        // 8 or 16. A character that is no hex digit throws NumberFormatException.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(s.charAt(i), 16);
            int low = Character.digit(s.charAt(i + 1), 16);
            if (high < 0 || low < 0) { raiseError(s); }
            data[i / 2] = (byte) ((high << 4) + low);
        }
        return data;
    }

    /** Decodes the hex string as little-endian bytes of a double. */
    private static double hexToDouble(String aHexStr) {
        byte[] buffer = hexStringToByteArray(aHexStr);
        // Little-endian means the first hex pair is the least significant byte of the double.
        return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    }

    /** The part after '/' (or the whole string, if there is no '/') must be 16 hex digits.
     * @return NULL for null and whitespace strings;
     * @throws NumberFormatException if the part after '/' is not 16 hex digits.
     */
    public static Double parseDouble(String s) {
        // Whitespace-only input counts as empty and gives null, not an exception.
        if (s == null || s.trim().isEmpty()) { return null; }

        // Get 16 hex digits
        int pos = s.indexOf(SLASH) + 1;
        // When there is no '/', indexOf gives -1, so pos is 0 and the whole string must be 16
        // characters long.
        if (s.length() - pos != 16) { raiseError(s); }
        return hexToDouble(s.substring(pos));
    }

    /** Similar to double
     */
    private static float hexToFloat(String aHexStr) {
        byte[] buffer = hexStringToByteArray(aHexStr);
        return ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    /** See parseDouble() for details; here the part after '/' must be 8 hex digits.
     */
    public static Float parseFloat(String s) {
        if (s == null || s.trim().isEmpty()) { return null; }

        // Get 8 hex digits
        int pos = s.indexOf(SLASH) + 1;
        // For "/631a3611", pos is 1 and the length is 9, leaving exactly 8 characters.
        if (s.length() - pos != 8) { raiseError(s); }
        return hexToFloat(s.substring(pos));
    }
}
