/*
 * Keeps process-wide PayPal settings in static fields and hands out one shared classic API client.
 * initialize(live) chooses the LIVE or SANDBOX environment. Every classic request reads Paypal.env
 * at the moment it runs, so initialize must be called before any request is made.
 */
package co.obvolio.paypalapi;

public class Paypal {

	public static final String CLASSIC_API_VERSION = "122.0";
	public static final String REDIRECT_URL = "https://android.paypal.connect.demo/auth";

	public static String TAG = "Paypal";
	public static boolean LIVE_MODE = false;

	public static PaypalEnvironment env;
	public static PaypalApiClassic apiClassic;
	public static PaypalApiREST apiREST;
	public static String restClientId, restSecretKey;
	public static String classicUsername, classicPass, classicSig, classicAppId;
	public static PaypalConnect Connect;

	public static void setRestInfo(String clientId, String secretKey) {
		restClientId = clientId;
		restSecretKey = secretKey;
	}

	public static void setClassicInfo(String username, String pass, String signature, String appId) {
		classicUsername = username;
		classicPass = pass;
		classicSig = signature;
		classicAppId = appId;
	}

	public static void initialize(boolean live) {
		LIVE_MODE = live;
		env = LIVE_MODE ? PaypalEnvironment.LIVE : PaypalEnvironment.SANDBOX;
	}

	public static PaypalApiClassic getApiClassicNoUpdate() {
		if (apiClassic == null) {
			apiClassic = new PaypalApiClassic(env);
		}
		return apiClassic;
	}

	/**
	 * Creates the shared client if needed. Given a non-empty array, it replaces the client's token
	 * with tokens[0] and its secret with tokens[1], so a one-element array throws.
	 */
	public static PaypalApiClassic getApiClassic(String[] tokens) {
		getApiClassicNoUpdate();
		if (tokens != null && tokens.length > 0) {
			apiClassic.UpdateToken(tokens[0], tokens[1]);
		}
		return apiClassic;
	}
}
