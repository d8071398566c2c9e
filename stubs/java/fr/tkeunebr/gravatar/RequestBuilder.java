package fr.tkeunebr.gravatar;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stand-in for the Gravatar helper's builder: http://www.gravatar.com/avatar/{md5 of e-mail}?options. */
public final class RequestBuilder {
	private final String hash;
	private final StringBuilder options = new StringBuilder();

	RequestBuilder(String email) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(email.getBytes(StandardCharsets.UTF_8));
			hash = String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public RequestBuilder force404() {
		options.append("&d=404");
		return this;
	}

	public RequestBuilder size(int size) {
		if (size < 1 || size > 2048) {
			throw new IllegalArgumentException("size must be between 1 and 2048");
		}
		options.append("&size=").append(size);
		return this;
	}

	public String build() {
		return "http://www.gravatar.com/avatar/" + hash + "?" + options;
	}
}
