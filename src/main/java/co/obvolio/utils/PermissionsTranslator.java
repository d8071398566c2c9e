/*
 * Maps an account type string to a set of per-feature visibility rules and pushes both the type
 * and the rules into the AppConfig singleton. Each call builds a fresh rule map, so rules from an
 * earlier account type are not carried into the rule map built for the next one.
 */
package co.obvolio.utils;

import java.util.HashMap;

public class PermissionsTranslator {
    private static PermissionsTranslator translator;

    /**
     * Feature keys used in the rule map. Only keys given a rule in translatePermissions are put in
     * it, so CHARGES, CHARGEDETAILS and CUSTOMERS never appear there.
     */
    public static final String DASHBOARD = "dashboard";
    public static final String REVENUE = "revenue";
    public static final String CHARGES = "charges";
    public static final String TRANSFERS = "transfers";
    public static final String NEWCHARGE = "newcharge";
    public static final String PREAUTH = "newcharge.preauth";
    public static final String CAPTURE = "capture";
    public static final String CHARGEDETAILS = "charge.details";
    public static final String PLANS = "plans";
    public static final String HELP = "help";
    public static final String SETTINGS = "settings";
    public static final String REFUND = "refund";
    public static final String RETRY = "retry";
    public static final String RELEASE = "release";
    public static final String CUSTOMERS = "customers";

    /**
     * Account type values recognised by translatePermissions; any other string is handled as
     * STANDARD.
     */
    public static final String OASIS_MANAGER = "oasis_manager";
    public static final String OASIS_JUNIOR = "oasis_junior";
    public static final String STANDARD = "standard";

    private static final String TAG = "PermissionsTranslator";

    private PermissionsTranslator() {

    }

    /**
     * Creates the single instance on first call. All fields and translatePermissions are static,
     * so the instance carries no state of its own.
     */
    public static PermissionsTranslator getInstance() {
        if(translator == null)
            translator = new PermissionsTranslator();

        return translator;
    }

    /**
     * accountType must not be null, since a Java switch on a null String throws
     * NullPointerException before any case is tried.
     */
    public static void translatePermissions(String accountType){
        HashMap<String, AppConfig.Rule> rules = new HashMap<>();

        AppLog.d(TAG, "translatePermissions", "start, permission: " + accountType);

        switch (accountType) {
            case OASIS_MANAGER:
                AppLog.d(TAG, "translatePermissions", OASIS_MANAGER);

                rules.put(DASHBOARD, AppConfig.Rule.HIDE);
                rules.put(REVENUE, AppConfig.Rule.HIDE);
                rules.put(TRANSFERS, AppConfig.Rule.HIDE);
                rules.put(PLANS, AppConfig.Rule.HIDE);
                rules.put(HELP, AppConfig.Rule.HIDE);
                rules.put(SETTINGS, AppConfig.Rule.HIDE);
                rules.put(REFUND, AppConfig.Rule.HIDE);
                rules.put(RETRY, AppConfig.Rule.HIDE);

                AppConfig.getInstance().setAccountType(OASIS_MANAGER);

                break;

            // The junior type hides the manager's eight keys plus release and capture, and forces
            // preauth, giving eleven rules in all.
            case OASIS_JUNIOR:


                AppLog.d(TAG, "translatePermissions", OASIS_JUNIOR);

                rules.put(DASHBOARD, AppConfig.Rule.HIDE);
                rules.put(REVENUE, AppConfig.Rule.HIDE);
                rules.put(TRANSFERS, AppConfig.Rule.HIDE);
                rules.put(PLANS, AppConfig.Rule.HIDE);
                rules.put(HELP, AppConfig.Rule.HIDE);
                rules.put(SETTINGS, AppConfig.Rule.HIDE);
                rules.put(REFUND, AppConfig.Rule.HIDE);
                rules.put(RELEASE, AppConfig.Rule.HIDE);
                rules.put(CAPTURE, AppConfig.Rule.HIDE);
                rules.put(PREAUTH, AppConfig.Rule.FORCE);
                rules.put(RETRY, AppConfig.Rule.HIDE);

                AppConfig.getInstance().setAccountType(OASIS_JUNIOR);

                break;

            // Standard and any unrecognised type get one rule hiding new charges, and the account
            // type is recorded as STANDARD rather than the string passed in.
            case STANDARD:
            default:
                AppLog.d(TAG, "translatePermissions", STANDARD);

                rules.put(NEWCHARGE, AppConfig.Rule.HIDE);

                AppConfig.getInstance().setAccountType(STANDARD);

                break;
        }

        // The map is handed over once, after every branch has set the account type.
        AppConfig.getInstance().setRules(rules);
    }
}
