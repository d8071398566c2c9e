/*
 * App-wide constants: day counts for periods, request codes for the lock pattern screen, refund
 * kinds, and intent action names built from APP_PACKAGE.
 */
package co.obvolio;

public class Constants {

	public static final int PERIOD_WEEK = 7;
	public static final int PERIOD_MONTH = 30;

	public static final int PATTERN_COMPARE = 2000;
	public static final int PATTERN_REQUEST_NEW = 2001;


	public static final int REFUND_TOTAL = 1;
	public static final int REFUND_PARTIAL = 2;

	public static String APP_PACKAGE = "co.obvolio";

	public static String PUSH_MANAGER_SERVICE = "PushManagerService";

	/**
	 * Static fields initialize in textual order, so APP_PACKAGE must stay above these lines.
	 */
	public static String INTENT_SUBSCRIBE_ACCOUNT = APP_PACKAGE + ".intent.action.SUBSCRIBE_ACCOUNT";
	public static String INTENT_UNSUBSCRIBE_ACCOUNT = APP_PACKAGE + ".intent.action.UNSUBSCRIBE_ACCOUNT";

	public static boolean DEV = false;
	public static boolean DEBUG = true;
}
