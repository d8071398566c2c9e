package io.mpos.text;

import io.mpos.core.util.Base64;

/**
 * Encodes a signature image for the backend (Base64 with the given flags).
 */
public final class SignatureImageEncoder {

    private SignatureImageEncoder() {
    }

    /**
     * The flags are passed to io.mpos.core.util.Base64 unchanged.
     */
    public static String encodeToString(byte[] image, int flags) {
        return Base64.encodeToString(image, flags);
    }
}
