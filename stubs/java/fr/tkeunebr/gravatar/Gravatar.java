package fr.tkeunebr.gravatar;

/** Stand-in for the Gravatar helper (not served): builds the avatar URL from an e-mail. */
public final class Gravatar {
	private static final Gravatar instance = new Gravatar();

	private Gravatar() {
	}

	public static Gravatar init() {
		return instance;
	}

	public RequestBuilder with(String email) {
		return new RequestBuilder(email);
	}
}
