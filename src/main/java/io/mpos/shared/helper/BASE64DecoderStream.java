package io.mpos.shared.helper;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Base64;

/**
 * Reads Base64 text from the stream it wraps and hands on the decoded bytes; with ignoreErrors,
 * line breaks and other characters outside the Base64 alphabet are skipped.
 */
public class BASE64DecoderStream extends FilterInputStream {

    public BASE64DecoderStream(InputStream in, boolean ignoreErrors) {
        // The MIME decoder skips characters outside the alphabet; the basic decoder throws an
        // IOException on them while reading.
        super(ignoreErrors ? Base64.getMimeDecoder().wrap(in) : Base64.getDecoder().wrap(in));
    }
}
