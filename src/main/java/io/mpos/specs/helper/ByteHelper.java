package io.mpos.specs.helper;

/**
 * Conversions between bytes, hex strings and integers used by the TLV and APDU code.
 */
public class ByteHelper {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Parses hex digits into bytes, e.g. "9F02" gives {0x9F, 0x02}. Spaces are ignored; an odd
     * number of digits or a non-hex character throws IllegalArgumentException.
     */
    public static byte[] fromHexString(String hex) {
        if (hex == null) {
            throw new IllegalArgumentException("The hex string must not be null.");
        }
        // Colons are removed as well as spaces, so "9F:02" and "9F 02" both parse as {0x9F, 0x02}.
        String clean = hex.replace(" ", "").replace(":", "");
        if (clean.length() % 2 != 0) {
            throw new IllegalArgumentException("The hex string must have an even length: " + hex);
        }
        byte[] result = new byte[clean.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit accepts upper and lower case and returns -1 for anything else; that
            // -1 triggers the exception below.
            int hi = Character.digit(clean.charAt(2 * i), 16);
            int lo = Character.digit(clean.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("Not a hex string: " + hex);
            }
            result[i] = (byte) ((hi << 4) | lo);
        }
        return result;
    }

    /**
     * Upper-case hex digits without separators, e.g. {0x9F, 0x02} gives "9F02".
     */
    public static String toHexShortString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension: (byte) 0x9F >> 4 is -7, and -7 & 0x0F is 9.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Readable form for logs and messages, e.g. {0x9F, 0x02} gives "0x9F 0x02".
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 5);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append("0x").append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The int's bytes without leading zero bytes, in the same form as toHexString(byte[]).
     */
    public static String toHexString(int value) {
        return toHexString(intToStrippedByteArray(value));
    }

    /**
     * The big-endian bytes of the int with leading zero bytes stripped, e.g. 0x9F02 gives {0x9F,
     * 0x02} and 0 gives {0x00}. This is how tag numbers become tag bytes.
     */
    public static byte[] intToStrippedByteArray(int value) {
        int len = 4;
        // Stops at one byte, so 0 keeps {0x00}. A negative int has a non-zero top byte and always
        // keeps all four bytes.
        while (len > 1 && ((value >>> ((len - 1) * 8)) & 0xFF) == 0) {
            len--;
        }
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (value >>> ((len - 1 - i) * 8));
        }
        return result;
    }

    /**
     * The low 24 bits as three big-endian bytes.
     */
    public static byte[] intTo24BitArray(int value) {
        // Bits above 24 are dropped, e.g. 0x01ABCDEF gives {0xAB, 0xCD, 0xEF}.
        return new byte[]{(byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /**
     * Reads up to four bytes as a big-endian unsigned number, e.g. {0x01, 0x00} gives 256.
     */
    public static int to32BitInteger(byte[] bytes) {
        // An empty array gives 0. Four bytes with the top bit set come back negative, e.g. {0xFF,
        // 0xFF, 0xFF, 0xFF} gives -1.
        if (bytes == null || bytes.length > 4) {
            throw new IllegalArgumentException("Needs 0 to 4 bytes.");
        }
        int result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public static int signedByteToUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * Index of the first occurrence of the byte at or after start, or -1.
     */
    public static int find(byte[] data, byte value, int start) {
        // A negative start counts as 0, and a start past the end returns -1.
        for (int i = Math.max(start, 0); i < data.length; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first occurrence of the pattern at or after start, or -1.
     */
    public static int find(byte[] data, byte[] pattern, int start) {
        outer:
        for (int i = Math.max(start, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
