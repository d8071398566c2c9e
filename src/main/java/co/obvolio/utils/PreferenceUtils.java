/*
 * Keeps the app's local state in one private SharedPreferences file: login and plan details,
 * device registration, first-run and onboarding flags, and notification settings. Callers get the
 * single shared instance through getInstance. Every read and write goes through
 * getControlPreferences, and each store method commits synchronously before returning.
 * setDefaultValues seeds starting values once, guarded by a flag, and login, savePlanDetails,
 * clearPlanDetails and logout then move the user keys between logged-in and logged-out values.
 * getSettingsRequest and storeSettings convert between the stored notification flags and a
 * ControlSettings object, so values written by storeSettings are what the next getSettingsRequest
 * reads back.
 */
package co.obvolio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import co.obvolio.api.model.ControlAccountDetail;
import co.obvolio.api.model.ControlSettings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Static holder plus instance methods; every key below is a plain string in the same preferences
 * file, so two constants with equal values would share one stored entry.
 */
public class PreferenceUtils {

    /**
     * Read by isUpdateStart with a default of true; nothing in this class writes it, so it reads
     * true until some other caller stores false.
     */
    public static final String APP_UPDATED = "app_has_been_updated";

    /**
     * Name of the preferences file opened in MODE_PRIVATE by getControlPreferences; changing it
     * points every method at a new, empty file.
     */
    public static final String CONTROL_SETTINGS = "Control_Preferences";
    public static final String PREF_VERSION_NAME = "pref_version_name";
    /**
     * Guard flag for setDefaultValues: while it reads false (including when absent), the full
     * default set is written again on the next call.
     */
    public static final String PREF_DEFAULTS_SET = "pref_defaults_set";
    /**
     * The five *_ACTIVE_ACCOUNT_CHANGED flags are only reset to false here by setDefaultValues;
     * other callers set and clear them.
     */
    public static final String CUSTOMERS_ACTIVE_ACCOUNT_CHANGED = "customers_active_account_changed";
    public static final String TRANSACTIONS_ACTIVE_ACCOUNT_CHANGED = "transactions_active_account_changed";
    public static final String TRANSFERS_ACTIVE_ACCOUNT_CHANGED = "transfers_active_account_changed";
    public static final String DASHBOARD_ACTIVE_ACCOUNT_CHANGED = "dashboard_active_account_changed";
    public static final String PLANS_ACTIVE_ACCOUNT_CHANGED = "plans_active_account_changed";
    public static final String PLANS_ADDED_OR_EDITED = "plans_added_or_edited";
    public static final String COLLECT_ACCOUNTS_IN_PROGRESS = "collect_accounts_in_progress";
    /**
     * Written by activateDevice and read back by getDeviceId, which returns null until a device
     * has been activated.
     */
    public static final String CONTROL_DEVICE_ID = "control_device_id";
    /**
     * Holds the topic passed to subscribeDevice, or the literal "NONE" after unsubscribeDevice, so
     * the key stays present once either has run.
     */
    public static final String DEVICE_REGISTRATION = "device_registration";
    /**
     * Companion flag to CONTROL_DEVICE_ID: activateDevice sets it true and setDefaultValues resets
     * it to false on the first run.
     */
    public static final String HAS_CONTROL_DEVICE_ID = "has_control_device_id";

    //USER SETTINGS
    public static final String PREF_DEFAULT_CURRENCY = "default_currency";
    public static final String PREF_DEFAULT_DATE_FORMAT = "default_date_format";
    public static final String PREF_DEFAULT_REVENUE_PAGE = "pref_default_revenue_page";
    public static final String PREF_CHIP_PIN_READER = "pref_chip_and_pin_reader";
    public static final String PREF_PAYWORKS_MERCHANT_ID = "pref_payworks_merchant_id";
    public static final String PREF_PAYWORKS_MERCHANT_KEY = "pref_payworks_merchant_key";
    public static final String PREF_SYNC_NOW = "pref_sync_now";
    /**
     * Login flag read by isUserLogged; logout only clears the user keys while this reads true.
     */
    public static final String PREF_USER_LOGGED = "pref_user_logged";
    public static final String PREF_USER_LOGGED_EMAIL = "pref_user_logged_email";
    public static final String PREF_USER_LOGGED_NAME = "pref_user_logged_name";
    /**
     * Stores the control account id passed to login, despite the key name; getControlAccountId
     * reads it back with a null default.
     */
    public static final String PREF_USER_LOGGED_TOKEN = "pref_user_logged_token";


    /**
     * Plan keys are filled by savePlanDetails from the server detail and reset by
     * clearPlanDetails; plan 0 with name "Pay As You Go" is the fallback both resets use.
     */
    public static final String PREF_USER_LOGGED_PLAN = "pref_user_logged_plan";
    public static final String PREF_USER_LOGGED_PLAN_NAME = "pref_user_logged_plan_name";
    public static final String PREF_USER_LOGGED_ACCOUNT_STATUS = "pref_user_logged_account_status";
    public static final String PREF_USER_LOGGED_PLAN_EXCEEDED = "pref_user_logged_plan_exceeded";
    public static final String PREF_USER_LOGGED_IS_DELINQUENT = "pref_user_logged_is_delinquent";
    public static final String PREF_USER_LOGGED_MESSAGE = "pref_user_logged_message";
    public static final String PREF_USER_LOGGED_PERMISSIONS = "pref_user_logged_permissions";
    /**
     * Read by isFirstStart with a default of true; this class never writes it.
     */
    public static final String FIRST_START = "first_start";
    public static final String FIRST_START_CHA_CHING = "first_start_cha_ching";
    //CONTROL SETTINGS

    public static final String PREF_NOTIFICATION_CURRENCY = "pref_notifications_currency";
    public static final String PREF_NOTIFICATION_ENABLED = "pref_notifications_enabled";
    /**
     * These three key strings lack the pref_ prefix; the stored entries use exactly these values,
     * so renaming them orphans data already saved.
     */
    public static final String PREF_NOTIFICATION_SOUND = "check_sound";
    public static final String PREF_NOTIFICATION_VIBRATE = "check_vibrate";
    public static final String PREF_NOTIFICATION_PULSE = "check_pulse";
    public static final String PREF_NOTIFICATION_LED_COLOR = "pref_notifications_light_color";
    /**
     * Written as an int by setDefaultValues but as a string by storeSettings, so the stored type
     * depends on which ran last.
     */
    public static final String PREF_NOTIFICATION_AMOUNT_THRESHOLD = "pref_notifications_amount_threshold";
    public static final String PREF_NOTIFICATION_AMOUNT_ENABLED = "pref_notifications_amount_enable";
    public static final String PREF_NOTIFICATION_PAYMENT = "pref_notifications_payment";
    /**
     * Stored under "charges"; getSettingsRequest reads charges from this key, not from
     * PREF_NOTIFICATION_PAYMENT, and setDefaultValues never writes it, so it reads true until
     * storeSettings runs.
     */
    public static final String PREF_NOTIFICATION_APPROVED = "charges";
    public static final String PREF_NOTIFICATION_DECLINE = "declines";
    public static final String PREF_NOTIFICATION_REFUND = "refunds";
    public static final String PREF_NOTIFICATION_CHARGEBACK = "pref_notifications_chargeback";
    public static final String PREF_NOTIFICATION_CHARGEBACK_WINS = "chargeback_wins";
    public static final String PREF_NOTIFICATION_CHARGEBACK_LOSSES = "chargeback_losses";
    public static final String PREF_NOTIFICATION_PAYOUT = "pref_notifications_payout";
    public static final String PREF_NOTIFICATION_NEW_CUSTOMER = "pref_notifications_new_customer";
    public static final String PREF_NOTIFICATION_DELETED_CUSTOMER = "pref_notifications_deleted_customer";
    public static final String PREF_NOTIFICATION_PAYOUT_TRANSFERRED = "pref_notifications_payout_transferred";

    /**
     * Security keys have no writer or reader in this class.
     */
    public static final String PREF_SECURITY_CODE = "pref_security_code";
    public static final String PREF_SECURITY_ENABLED = "pref_security_enabled";
    public static final String HAS_ONBOARDED = "has_onboarded";

    public static final String CONSOLIDATION_LAST_UPDATE = "consolidation_last_update";

    /**
     * Application context, taken in the constructor so the long-lived singleton never holds on to
     * the Activity or Service that first asked for it.
     */
    private final Context mContext;
    private static String TAG = "PreferenceUtils";
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static PreferenceUtils mInstance = null;

    /**
     * Set true both on the first run by setDefaultValues and on every login.
     */
    public static final String PENDING_CHARGE_NOTIFICATIONS = "pending_charge_notifications";

    /**
     * The key strings from here on match the snake_case setter names of ControlSettings;
     * getSettingsRequest and storeSettings are the only readers and writers of them in this class.
     */
    public static final String PREF_NOTIFICATION_CHARGE_AMOUNT_OVER = "charge_amount_over";
    public static final String PREF_NOTIFICATION_DISPUTES = "disputes";
    public static final String PREF_NOTIFICATION_NEW_CUSTOMERS = "new_customers";
    public static final String PREF_NOTIFICATION_DELETED_CUSTOMERS = "deleted_customers";
    public static final String PREF_NOTIFICATION_NEW_INVOICES = "new_invoices";
    public static final String PREF_NOTIFICATION_NEW_TRANSFES = "new_transfers";
    public static final String PREF_NOTIFICATION_PAID_TRANSFERS = "paid_transfers";

    public static final String PREF_NOTIFICATION_PREAUTHS = "preauths";
    public static final String PREF_NOTIFICATION_CAPTURES = "captures";
    public static final String PREF_NOTIFICATION_RELEASES = "releases";
    public static final String PREF_NOTIFICATION_APP_FEES = "app_fees";
    public static final String PREF_NOTIFICATION_DISPUTE_UPDATES = "dispute_updates";
    public static final String PREF_NOTIFICATION_CHARGEBACK_CREDITS = "chargeback_credits";
    public static final String PREF_NOTIFICATION_CHARGEBACK_REVERSALS = "chargeback_reversals";
    public static final String PREF_NOTIFICATION_FRAUD_ALERT = "fraud_alert";
    public static final String PREF_NOTIFICATION_HIGH_RISK_COUNTRIES = "high_risk_countries";
    public static final String PREF_NOTIFICATION_NEW_SUBSCRIPTIONS = "new_subscriptions";
    public static final String PREF_NOTIFICATION_NEW_SUBSCRIPTION_COUPONS = "new_subscription_coupons";
    public static final String PREF_NOTIFICATION_NEW_UPGRADES = "new_upgrades";
    public static final String PREF_NOTIFICATION_NEW_DOWNGRADES = "new_downgrades";
    public static final String PREF_NOTIFICATION_INVOICE_UPDATES = "invoice_updates";
    public static final String PREF_NOTIFICATION_INVOICE_PAYMENT_SUCCESS = "invoice_payment_succeeded";
    public static final String PREF_NOTIFICATION_INVOICE_PAYMENT_DECLINED = "invoice_payment_failed";
    public static final String PREF_NOTIFICATION_CARD_ADDED = "card_added";
    public static final String PREF_NOTIFICATION_CARD_DELETED = "card_deleted";
    public static final String PREF_NOTIFICATION_CARD_UPDATED = "card_updated";
    public static final String PREF_NOTIFICATION_FAILED_TRANSFERS = "failed_transfers";
    public static final String PREF_NOTIFICATION_CANCELLED_TRANSFERS = "cancelled_transfers";
    public static final String PREF_NOTIFICATION_UPDATED_TRANSFERS = "updated_transfers";
    /**
     * Public mutable flag; nothing in this class reads or writes it.
     */
    public static Boolean NEW_DESIGN = true;

    private PreferenceUtils(Context context) {
        // getApplicationContext is used so that only the process-wide context is kept.
        mContext = context.getApplicationContext();
    }

    /**
     * Returns the one instance; the context of the first call decides mContext, and later context
     * arguments are ignored.
     */
    public static PreferenceUtils getInstance(Context context) {
        if (mInstance == null)
            mInstance = new PreferenceUtils(context);

        return mInstance;
    }

    /**
     * Looked up again on every call rather than cached; the platform returns the same object for
     * the same name, so repeated lookups see the same data.
     */
    public SharedPreferences getControlPreferences() {
        return mContext.getSharedPreferences(CONTROL_SETTINGS, Context.MODE_PRIVATE);
    }

    public boolean contains(final String key) {
        return getControlPreferences().contains(key);
    }

    public void storeString(final String key, final String value) {
        // commit() writes to disk before returning; passing a null value removes the key, so a
        // later getString with a default returns that default.
        getControlPreferences().edit().putString(key, value).commit();
    }

    /**
     * Stores the array as an unordered set: duplicates collapse, so ["US","US","NG"] is saved as
     * two entries and comes back from getArray in any order.
     */
    public void storeArray(final String key, final String[] value) {

        // value must be a non-null array, because Arrays.asList needs one to build the list.
        Set<String> set = new HashSet<String>(Arrays.asList(value));
        AppLog.d(TAG, "storeArray", "set size: " + set.size());
        // The old entry is removed and committed first, then the new set is written in a second
        // commit, so the key ends up holding only the new contents.
        getControlPreferences().edit().remove(key).commit();
        getControlPreferences().edit().putStringSet(key, set).commit();
    }

    public void storeInt(final String key, final int value) {
        getControlPreferences().edit().putInt(key, value).commit();
    }

    public void storeLong(final String key, final long value) {
        getControlPreferences().edit().putLong(key, value).commit();
    }

    public void storeBoolean(final String key, final boolean value) {
        getControlPreferences().edit().putBoolean(key, value).commit();
    }

    /**
     * Returns "" both when the key is missing and when the read throws, for example if the key
     * holds a value of another type, so callers cannot tell these cases apart from a stored empty
     * string.
     */
    public String getString(final String key) {
        String ret = "";
        try {
            ret = getControlPreferences().getString(key, "");
        } catch(Exception e){}

        return ret;
    }

    /**
     * Unlike the one-argument form, this lets a read of a non-string value throw.
     */
    public String getString(final String key, String defaultValue) {
        return getControlPreferences().getString(key, defaultValue);
    }

    /**
     * Returns an empty array when the key is absent; the result is a copy, so changing it does not
     * touch the stored set.
     */
    public String[] getArray(final String key) {

        Set<String> set = new HashSet<String>(getControlPreferences().getStringSet(key, new HashSet<String>()));
        AppLog.d(TAG, "getArray", "set size: " + set.size());
        return set.toArray(new String[set.size()]);

    }

    /**
     * Missing keys read as 0, the same value setDefaultValues stores for the plan and revenue
     * page.
     */
    public Integer getInt(final String key) {
        return getControlPreferences().getInt(key, 0);
    }

    /**
     * Missing keys read as false, which is what makes setDefaultValues run its seeding block on a
     * fresh install.
     */
    public Boolean getBoolean(final String key) {
        return getControlPreferences().getBoolean(key, false);
    }



    /**
     * Safe to call on every start: only the sound flag is checked on each call, and the rest runs
     * once until PREF_DEFAULTS_SET is true.
     */
    public void setDefaultValues() {
        AppLog.v(TAG, "setDefaultValues", "started");
        // Writes the sound flag even when the defaults block is skipped, so installs that already
        // had PREF_DEFAULTS_SET still get a sound value if it was never stored.
        if(!getControlPreferences().contains(PREF_NOTIFICATION_SOUND)) {
            storeBoolean(PREF_NOTIFICATION_SOUND, true);
        }

        if(!getBoolean(PREF_DEFAULTS_SET)) {
            AppLog.d(TAG, "setDefaultValues", "defaults not set");
            AppLog.d(TAG, "setDefaultValues", "setting defaults");
            // Each store below commits on its own; if the process stops partway, PREF_DEFAULTS_SET
            // is still false and the whole block runs again next time.
            storeBoolean(PREF_USER_LOGGED, false);
            storeBoolean(FIRST_START_CHA_CHING, true);
            storeString(PREF_DEFAULT_CURRENCY, "USD");
            storeString(PREF_DEFAULT_DATE_FORMAT, "dd/MM/yyyy");
            storeInt(PREF_DEFAULT_REVENUE_PAGE, 0);
            storeString(PREF_CHIP_PIN_READER, "");
            storeString(PREF_PAYWORKS_MERCHANT_ID, "");
            storeString(PREF_PAYWORKS_MERCHANT_KEY, "");

            storeBoolean(PREF_NOTIFICATION_ENABLED, true);
            storeBoolean(PREF_NOTIFICATION_SOUND, true);
            storeBoolean(PREF_NOTIFICATION_VIBRATE, true);
            storeBoolean(PREF_NOTIFICATION_PULSE, true);
            storeString(PREF_NOTIFICATION_LED_COLOR, "Blue");
            storeInt(PREF_NOTIFICATION_AMOUNT_THRESHOLD, 0);
            storeBoolean(PREF_NOTIFICATION_AMOUNT_ENABLED, false);
            storeBoolean(PREF_NOTIFICATION_PAYMENT, true);
            storeBoolean(PREF_NOTIFICATION_DECLINE, true);
            storeBoolean(PREF_NOTIFICATION_REFUND, true);
            storeBoolean(PREF_NOTIFICATION_CHARGEBACK, true);
            storeBoolean(PREF_NOTIFICATION_PAYOUT, true);
            storeBoolean(PREF_NOTIFICATION_PAYOUT_TRANSFERRED, true);
            storeBoolean(PREF_NOTIFICATION_NEW_CUSTOMER, true);
            storeBoolean(PREF_NOTIFICATION_DELETED_CUSTOMER, true);
            storeBoolean(PREF_NOTIFICATION_NEW_INVOICES, true);
            storeInt(PREF_USER_LOGGED_PLAN, 0);
            storeString(PREF_USER_LOGGED_PLAN_NAME, "Pay As You Go");
            storeString(PREF_USER_LOGGED_ACCOUNT_STATUS, "current");
            storeBoolean(PREF_USER_LOGGED_PLAN_EXCEEDED, false);

            // A null value removes the message key instead of storing an empty string.
            storeString(PREF_USER_LOGGED_MESSAGE, null);
            storeBoolean(PREF_USER_LOGGED_IS_DELINQUENT, false);

            storeBoolean(DASHBOARD_ACTIVE_ACCOUNT_CHANGED, false);
            storeBoolean(TRANSACTIONS_ACTIVE_ACCOUNT_CHANGED, false);
            storeBoolean(CUSTOMERS_ACTIVE_ACCOUNT_CHANGED, false);
            storeBoolean(TRANSFERS_ACTIVE_ACCOUNT_CHANGED, false);
            storeBoolean(PLANS_ACTIVE_ACCOUNT_CHANGED, false);
            storeBoolean(PLANS_ADDED_OR_EDITED, false);
            storeBoolean(COLLECT_ACCOUNTS_IN_PROGRESS, false);
            storeBoolean(HAS_CONTROL_DEVICE_ID, false);
            storeBoolean(HAS_ONBOARDED, false);


            // Set near the end so the guard only turns true after the values above have been
            // written.
            storeBoolean(PREF_DEFAULTS_SET, true);
            storeBoolean(PENDING_CHARGE_NOTIFICATIONS, true);

            AppLog.d(TAG, "setDefaultValues", "defaults set");
        } else
            AppLog.d(TAG, "setDefaultValues", "defaults already set");
    }

    /**
     * Stores the id and then the flag; HAS_CONTROL_DEVICE_ID only says activateDevice has run, not
     * that the id is non-null.
     */
    public void activateDevice(String deviceId) {
        storeString(CONTROL_DEVICE_ID, deviceId);
        storeBoolean(HAS_CONTROL_DEVICE_ID, true);
    }

    public void subscribeDevice(String deviceTopic) {
        storeString(DEVICE_REGISTRATION, deviceTopic);
    }

    /**
     * Writes the marker "NONE" rather than removing the key, so readers must compare against that
     * string to detect an unsubscribed device.
     */
    public void unsubscribeDevice() {
        storeString(DEVICE_REGISTRATION, "NONE");
    }

    public boolean isUserLogged() {
        AppLog.v(TAG, "isUserLogged", "started");
        // Reads the flag once for the log and again for the return value; both reads go to the
        // same committed preferences.
        AppLog.d(TAG, "isUserLogged", "logged: " + getBoolean(PREF_USER_LOGGED));
        return getBoolean(PREF_USER_LOGGED);
    }

    /**
     * Marks the user as logged in before saving the plan, so a null detail still leaves a
     * logged-in state with the previous plan values.
     */
    public void login(ControlAccountDetail detail, String controlAccountId, String email) {
        AppLog.v(TAG, "login", "started");
        storeBoolean(PREF_USER_LOGGED, true);
        storeString(PREF_USER_LOGGED_EMAIL, email);
        // The account id is kept under the token key, which is where getControlAccountId reads it
        // from.
        storeString(PREF_USER_LOGGED_TOKEN, controlAccountId);
        storeBoolean(PENDING_CHARGE_NOTIFICATIONS, true);
        savePlanDetails(detail);
    }

    /**
     * With a null detail nothing is written and the stored plan values stay as they were.
     */
    public void savePlanDetails(ControlAccountDetail detail) {
        AppLog.v(TAG, "plan_details", "saving");
        if (detail != null) {
            AppLog.v(TAG, "plan_details", "plan = " + detail.getPlan());
            storeInt(PREF_USER_LOGGED_PLAN, detail.getPlan());
            storeString(PREF_USER_LOGGED_PLAN_NAME, detail.getPlanName());
            storeString(PREF_USER_LOGGED_ACCOUNT_STATUS, detail.getAccountStatus());
            storeBoolean(PREF_USER_LOGGED_PLAN_EXCEEDED, detail.isPlanExceeded());
            storeBoolean(PREF_USER_LOGGED_IS_DELINQUENT, detail.isDelinquent());
            // A null message from detail removes the key, matching the reset in clearPlanDetails.
            storeString(PREF_USER_LOGGED_MESSAGE, detail.getMessage());
        }
    }

    /**
     * Restores the same plan fallbacks as setDefaultValues, except that account status is removed
     * here instead of being set to "current".
     */
    public void clearPlanDetails() {
        AppLog.v(TAG, "plan_details", "clearing");
        storeInt(PREF_USER_LOGGED_PLAN, 0);
        storeString(PREF_USER_LOGGED_PLAN_NAME, "Pay As You Go");
        storeString(PREF_USER_LOGGED_ACCOUNT_STATUS, null);
        storeBoolean(PREF_USER_LOGGED_PLAN_EXCEEDED, false);
        storeBoolean(PREF_USER_LOGGED_IS_DELINQUENT, false);
        storeString(PREF_USER_LOGGED_MESSAGE, null);
    }

    /**
     * Does nothing when not logged in; device id, registration and notification settings are kept
     * either way.
     */
    public void logout() {
        AppLog.v(TAG, "logout", "started");
        if (isUserLogged()) {
            storeBoolean(PREF_USER_LOGGED, false);
            // Null values remove these keys, so the getters below return their null defaults after
            // logout.
            storeString(PREF_USER_LOGGED_EMAIL, null);
            storeString(PREF_USER_LOGGED_NAME, null);
            storeString(PREF_USER_LOGGED_TOKEN, null);
            clearPlanDetails();
        }
    }

    /**
     * Returns the id saved by login, or null when logged out or never logged in.
     */
    public String getControlAccountId() {
        return getControlPreferences().getString(PREF_USER_LOGGED_TOKEN, null);
    }

    public String getPrefUserLoggedEmail() {
        return getControlPreferences().getString(PREF_USER_LOGGED_EMAIL, null);
    }

    public String getPrefUserLoggedName() {
        return getControlPreferences().getString(PREF_USER_LOGGED_NAME, null);
    }

    public String getDeviceId() {
        return getControlPreferences().getString(CONTROL_DEVICE_ID, null);
    }

    /**
     * Missing key reads as true, so a fresh install reports a first start.
     */
    public boolean isFirstStart() {
        return getControlPreferences().getBoolean(FIRST_START, true);
    }

    /**
     * Missing key reads as true, like isFirstStart.
     */
    public boolean isUpdateStart() {
        return getControlPreferences().getBoolean(APP_UPDATED, true);
    }

    /**
     * Defaults to false when absent, matching the value setDefaultValues stores.
     */
    public boolean hasOnboarded() {
        return getControlPreferences().getBoolean(HAS_ONBOARDED, false);
    }

    public void setOnboarded() {
        storeBoolean(PreferenceUtils.HAS_ONBOARDED, true);
    }

    /**
     * Builds the settings object from the newer snake_case keys; any key never written reads as
     * enabled (true), currency falls back to "USD" and the charge threshold to "".
     */
    public ControlSettings getSettingsRequest() {
        SharedPreferences prefs = getControlPreferences();

        String currency = prefs.getString(PREF_NOTIFICATION_CURRENCY,  "USD");
        // Charges come from the "charges" key, so before any storeSettings call this reads true
        // even if PREF_NOTIFICATION_PAYMENT was set false.
        boolean payments = prefs.getBoolean(PREF_NOTIFICATION_APPROVED, true);
        String chargeAmountOver = prefs.getString(PREF_NOTIFICATION_CHARGE_AMOUNT_OVER,  "");
        boolean declines = prefs.getBoolean(PREF_NOTIFICATION_DECLINE, true);
        boolean refunds = prefs.getBoolean(PREF_NOTIFICATION_REFUND, true);
        boolean preauths = prefs.getBoolean(PREF_NOTIFICATION_PREAUTHS, true);
        boolean captures = prefs.getBoolean(PREF_NOTIFICATION_CAPTURES, true);
        boolean releases = prefs.getBoolean(PREF_NOTIFICATION_RELEASES, true);
        // Always false here; the stored PREF_NOTIFICATION_APP_FEES value is not read.
        boolean appFees = false;
        boolean disputes = prefs.getBoolean(PREF_NOTIFICATION_DISPUTES, true);
        boolean disputeUpdates = prefs.getBoolean(PREF_NOTIFICATION_DISPUTE_UPDATES, true);
        boolean chargebackCredits = prefs.getBoolean(PREF_NOTIFICATION_CHARGEBACK_CREDITS, true);
        boolean chargebackReversals = prefs.getBoolean(PREF_NOTIFICATION_CHARGEBACK_REVERSALS, true);
        boolean chargebackWins = prefs.getBoolean(PREF_NOTIFICATION_CHARGEBACK_WINS, true);
        boolean chargebackLosses = prefs.getBoolean(PREF_NOTIFICATION_CHARGEBACK_LOSSES, true);
        boolean fraudAlert = prefs.getBoolean(PREF_NOTIFICATION_FRAUD_ALERT, true);
        // Comes from the string set written by storeArray, so the country order in the request is
        // arbitrary and an absent key gives an empty array.
        String[] highRiskCountries = getArray(PREF_NOTIFICATION_HIGH_RISK_COUNTRIES);
        boolean newCustomers = prefs.getBoolean(PREF_NOTIFICATION_NEW_CUSTOMERS, true);
        boolean newSubscriptions = prefs.getBoolean(PREF_NOTIFICATION_NEW_SUBSCRIPTIONS, true);
        boolean newSubscriptionsCoupons = prefs.getBoolean(PREF_NOTIFICATION_NEW_SUBSCRIPTION_COUPONS, true);
        boolean newInvoices = prefs.getBoolean(PREF_NOTIFICATION_NEW_INVOICES, true);
        boolean invoiceUpdates = prefs.getBoolean(PREF_NOTIFICATION_INVOICE_UPDATES, true);
        boolean newUpgrades = prefs.getBoolean(PREF_NOTIFICATION_NEW_UPGRADES, true);
        boolean newDowngrades = prefs.getBoolean(PREF_NOTIFICATION_NEW_DOWNGRADES, true);
        boolean invoicePaymentSucceeded = prefs.getBoolean(PREF_NOTIFICATION_INVOICE_PAYMENT_SUCCESS, true);
        boolean invoicePaymentFailed = prefs.getBoolean(PREF_NOTIFICATION_INVOICE_PAYMENT_DECLINED, true);
        boolean deletedCustomers = prefs.getBoolean(PREF_NOTIFICATION_DELETED_CUSTOMERS, true);
        boolean cardAdded = prefs.getBoolean(PREF_NOTIFICATION_CARD_ADDED, true);
        boolean cardDeleted = prefs.getBoolean(PREF_NOTIFICATION_CARD_DELETED, true);
        boolean cardUpdated = prefs.getBoolean(PREF_NOTIFICATION_CARD_UPDATED, true);
        boolean newTransfers = prefs.getBoolean(PREF_NOTIFICATION_NEW_TRANSFES, true);
        boolean paidTransfers = prefs.getBoolean(PREF_NOTIFICATION_PAID_TRANSFERS, true);
        boolean failedTransfers = prefs.getBoolean(PREF_NOTIFICATION_FAILED_TRANSFERS, true);
        boolean cancelledTransfers = prefs.getBoolean(PREF_NOTIFICATION_CANCELLED_TRANSFERS, true);
        boolean updatedTransfers = prefs.getBoolean(PREF_NOTIFICATION_UPDATED_TRANSFERS, true);

        ControlSettings req = new ControlSettings();
        req.setCurrency(currency);
        req.setCharges(payments);
        req.setCharge_amount_over(chargeAmountOver);
        req.setDeclines(declines);
        req.setRefunds(refunds);
        req.setPreauths(preauths);
        req.setCaptures(captures);
        req.setReleases(releases);
        req.setApp_fees(appFees);
        req.setDisputes(disputes);
        req.setDispute_updates(disputeUpdates);
        req.setChargeback_credits(chargebackCredits);
        req.setChargeback_reversals(chargebackReversals);
        req.setChargeback_wins(chargebackWins);
        req.setChargeback_losses(chargebackLosses);
        req.setFraud_alert(fraudAlert);
        req.setHigh_risk_countries(highRiskCountries);
        req.setNew_customers(newCustomers);
        req.setNew_subscriptions(newSubscriptions);
        req.setNew_subscription_coupons(newSubscriptionsCoupons);
        req.setNew_invoices(newInvoices);
        req.setInvoice_updates(invoiceUpdates);
        req.setNew_upgrades(newUpgrades);
        req.setNew_downgrades(newDowngrades);
        req.setInvoice_payment_succeeded(invoicePaymentSucceeded);
        req.setInvoice_payment_failed(invoicePaymentFailed);
        req.setDeleted_customers(deletedCustomers);
        req.setCard_added(cardAdded);
        req.setCard_deleted(cardDeleted);
        req.setCard_updated(cardUpdated);
        req.setNew_transfers(newTransfers);
        req.setPaid_transfers(paidTransfers);
        req.setFailed_transfers(failedTransfers);
        req.setCancelled_transfers(cancelledTransfers);
        req.setUpdated_transfers(updatedTransfers);

        return req;
    }

    /**
     * Ignores a null argument. Writes the older keys first and then the snake_case keys that
     * getSettingsRequest reads, so both sets stay in step with the server settings.
     */
    public void storeSettings(ControlSettings settings) {
        AppLog.v(TAG, "storeSettings", "");
        if (settings != null) {
            getControlPreferences();

            AppLog.v(TAG, "ChargeAmountOver", settings.getChargeAmountOver() + "");
            AppLog.v(TAG, "Charges", settings.isCharges() ? "On" : "Off");
            AppLog.v(TAG, "Declines", settings.isDeclines() ? "On" : "Off");
            AppLog.v(TAG, "Refunds", settings.isRefunds() ? "On" : "Off");
            AppLog.v(TAG, "Disputes", settings.isDisputes() ? "On" : "Off");
            AppLog.v(TAG, "NewCustomers", settings.isNewCustomers() ? "On" : "Off");
            AppLog.v(TAG, "DeletedCustomers", settings.isDeletedCustomers() ? "On" : "Off");
            AppLog.v(TAG, "NewInvoice", settings.isNewInvoices() ? "On" : "Off");
            AppLog.v(TAG, "NewTransfer", settings.isNewTransfers() ? "On" : "Off");
            AppLog.v(TAG, "PaisTransfer", settings.isPaidTransfers() ? "On" : "Off");
            AppLog.v(TAG, "Currency", settings.getCurrency());

            // Stores the threshold as a string, which replaces the int written by setDefaultValues
            // under the same key.
            storeString(PREF_NOTIFICATION_AMOUNT_THRESHOLD, settings.getChargeAmountOver());
            storeBoolean(PREF_NOTIFICATION_PAYMENT, settings.isCharges());
            storeBoolean(PREF_NOTIFICATION_DECLINE, settings.isDeclines());
            storeBoolean(PREF_NOTIFICATION_REFUND, settings.isRefunds());
            storeBoolean(PREF_NOTIFICATION_CHARGEBACK, settings.isDisputes());
            storeBoolean(PREF_NOTIFICATION_NEW_CUSTOMER, settings.isNewCustomers());
            storeBoolean(PREF_NOTIFICATION_DELETED_CUSTOMER, settings.isDeletedCustomers());
            // PREF_NOTIFICATION_NEW_INVOICES is written here from isNewInvoices and again below
            // from isNew_invoices; the later write decides the stored value.
            storeBoolean(PREF_NOTIFICATION_NEW_INVOICES, settings.isNewInvoices());
            storeBoolean(PREF_NOTIFICATION_PAYOUT, settings.isNewTransfers());
            storeBoolean(PREF_NOTIFICATION_PAYOUT_TRANSFERRED, settings.isPaidTransfers());
            storeString(PREF_NOTIFICATION_CURRENCY, settings.getCurrency());

            // From here the values go under the keys getSettingsRequest reads, so a round trip
            // through storeSettings and getSettingsRequest reproduces these fields.
            storeBoolean(PREF_NOTIFICATION_APPROVED, settings.isCharges());
            storeString(PREF_NOTIFICATION_CHARGE_AMOUNT_OVER, settings.getCharge_amount_over());
            // Declines and refunds share their keys with the writes above, so these lines store
            // the same values a second time.
            storeBoolean(PREF_NOTIFICATION_DECLINE, settings.isDeclines());
            storeBoolean(PREF_NOTIFICATION_REFUND, settings.isRefunds());
            storeBoolean(PREF_NOTIFICATION_PREAUTHS, settings.isPreauths());
            storeBoolean(PREF_NOTIFICATION_CAPTURES, settings.isCaptures());
            storeBoolean(PREF_NOTIFICATION_RELEASES, settings.isReleases());
            // Saved, but getSettingsRequest always sends false for app fees instead of this value.
            storeBoolean(PREF_NOTIFICATION_APP_FEES, settings.isApp_fees());
            storeBoolean(PREF_NOTIFICATION_DISPUTES, settings.isDisputes());
            storeBoolean(PREF_NOTIFICATION_DISPUTE_UPDATES, settings.isDispute_updates());
            storeBoolean(PREF_NOTIFICATION_CHARGEBACK_CREDITS, settings.isChargeback_credits());
            storeBoolean(PREF_NOTIFICATION_CHARGEBACK_REVERSALS, settings.isChargeback_reversals());
            storeBoolean(PREF_NOTIFICATION_CHARGEBACK_WINS, settings.isChargeback_wins());
            storeBoolean(PREF_NOTIFICATION_CHARGEBACK_LOSSES, settings.isChargeback_losses());
            storeBoolean(PREF_NOTIFICATION_FRAUD_ALERT, settings.isFraud_alert());
            // The array goes through storeArray, so duplicate countries are dropped and order is
            // lost; it must not be null, because storeArray hands it to Arrays.asList.
            storeArray(PREF_NOTIFICATION_HIGH_RISK_COUNTRIES, settings.getHigh_risk_countries());
            storeBoolean(PREF_NOTIFICATION_NEW_CUSTOMERS, settings.isNew_customers());
            storeBoolean(PREF_NOTIFICATION_NEW_SUBSCRIPTIONS, settings.isNew_subscriptions());
            storeBoolean(PREF_NOTIFICATION_NEW_SUBSCRIPTION_COUPONS, settings.isNew_subscription_coupons());
            storeBoolean(PREF_NOTIFICATION_NEW_INVOICES, settings.isNew_invoices());
            storeBoolean(PREF_NOTIFICATION_INVOICE_UPDATES, settings.isInvoice_updates());
            storeBoolean(PREF_NOTIFICATION_NEW_UPGRADES, settings.isNew_upgrades());
            storeBoolean(PREF_NOTIFICATION_NEW_DOWNGRADES, settings.isNew_downgrades());
            storeBoolean(PREF_NOTIFICATION_INVOICE_PAYMENT_SUCCESS, settings.isInvoice_payment_succeeded());
            storeBoolean(PREF_NOTIFICATION_INVOICE_PAYMENT_DECLINED, settings.isInvoice_payment_failed());
            storeBoolean(PREF_NOTIFICATION_DELETED_CUSTOMERS, settings.isDeleted_customers());
            storeBoolean(PREF_NOTIFICATION_CARD_ADDED, settings.isCard_added());
            storeBoolean(PREF_NOTIFICATION_CARD_DELETED, settings.isCard_deleted());
            storeBoolean(PREF_NOTIFICATION_CARD_UPDATED, settings.isCard_updated());
            storeBoolean(PREF_NOTIFICATION_NEW_TRANSFES, settings.isNew_transfers());
            storeBoolean(PREF_NOTIFICATION_PAID_TRANSFERS, settings.isPaid_transfers());
            storeBoolean(PREF_NOTIFICATION_FAILED_TRANSFERS, settings.isFailed_transfers());
            storeBoolean(PREF_NOTIFICATION_CANCELLED_TRANSFERS, settings.isCancelled_transfers());
            storeBoolean(PREF_NOTIFICATION_UPDATED_TRANSFERS, settings.isUpdated_transfers());
        }

    }

    /**
     * Stores the raw permission string as given; a null value removes the key.
     */
    public void storePermissions(String permissions) {
        storeString(PREF_USER_LOGGED_PERMISSIONS, permissions );
    }
}
