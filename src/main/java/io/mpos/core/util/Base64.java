package io.mpos.core.util;

/**
 * Base64 with the flags of the platform's Base64: 0 wraps encoded lines at 76 characters, NO_WRAP
 * does not; decoding ignores line breaks.
 */
public final class Base64 {

    public static final int DEFAULT = 0;
    public static final int NO_WRAP = 2;

    private Base64() {
    }

    public static byte[] decode(String value, int flags) {
        // Every flag is decoded the same way: the MIME decoder skips line breaks and other
        // characters outside the alphabet, so wrapped and unwrapped text both decode.
        return java.util.Base64.getMimeDecoder().decode(value);
    }

    public static String encodeToString(byte[] value, int flags) {
        // Only the NO_WRAP bit is read; any other flag bits encode as DEFAULT.
        if ((flags & NO_WRAP) != 0) {
            return java.util.Base64.getEncoder().encodeToString(value);
        }
        // Wrapped output breaks after every 76 characters, that is every 57 input bytes: 58 bytes
        // give 76 characters, a newline, then 4 characters.
        String encoded = java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(value);
        // A trailing newline follows the last line too, but empty input stays an empty string.
        return encoded.isEmpty() ? encoded : encoded + "\n";
    }
}
