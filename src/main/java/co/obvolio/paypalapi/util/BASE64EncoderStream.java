package co.obvolio.paypalapi.util;

import android.util.Base64;

/**
 * Standard Base64 on one line, as HTTP Basic authorization needs it.
 */
public class BASE64EncoderStream {

	public static byte[] encode(byte[] data) {
		// NO_WRAP leaves out line breaks, which must not appear inside a header value.
		return Base64.encode(data, Base64.NO_WRAP);
	}
}
