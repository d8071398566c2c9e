/*
 * Exercises the Settings screens of a signed-in user whose Stripe account plan is set at the test
 * server. settings signs in and opens Settings, saved reads the settings JSON stored for the app's
 * device id, and click and back each end with idle so the main looper has run before the next
 * step. The tests change every notification setting and check the saved JSON, and check that plan
 * 0 cannot turn off declines but can turn off approved charges. They also add and remove high-risk
 * countries through HighRiskCountriesActivity, and turn on the pattern lock and check it when the
 * user returns to the front. clickContaining and findContaining find a view by its text and click
 * its nearest ancestor with a click listener.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.idle;
import static co.obvolio.DrawerSteps.picker;
import static co.obvolio.DrawerSteps.returnResult;
import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import co.obvolio.reskin.ui.currency.CurrencyActivity;
import co.obvolio.reskin.ui.settings.HighRiskCountriesActivity;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;

import com.google.gson.JsonObject;
import com.haibison.android.lockpattern.LockPatternActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;

/**
 * Settings from the app's start (drawer, Settings): each setting changed on its screen and saved to
 * the Control API stand-in, the high-risk countries, the freemium gate, and the pattern lock.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandInTest {

    /** A signed-in user with a Stripe account on the given plan, on the Settings screen. */
    private static MainActivity settings(int plan) throws Exception {
        SignedInApp user = SignedInApp.newUser().connectStripe();
        // The plan is set on the server record before signIn, so the app loads it when it signs
        // in.
        SignedInApp.server.controlApi().accounts.get(user.accountId).plan = plan;
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_SETTINGS);
        return main;
    }

    /** The settings the app last saved for its device at the stand-in (null before any). */
    private static JsonObject saved(MainActivity main) {
        // The settings are stored per device, under the device id kept in preferences.
        return SignedInApp.server.controlApi().devices.get(PreferenceUtils.getInstance(main).getDeviceId()).settings;
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        // Runs pending main-looper work so the click's effects are on screen before the next step.
        idle();
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        idle();
    }

    @Test
    public void changeAndSaveEachSetting() throws Exception {
        // Plan 1 has the Pro notification settings open, unlike plan 0 in the next test.
        MainActivity main = settings(1);

        // default currency, picked in the currency list
        click(main, R.id.buttonDefaultCurrency);
        // A one-slot array that picker fills with the for-result request, so returnResult can
        // answer it.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        CurrencyActivity currencies = picker(main, CurrencyActivity.class, request);
        // Clicks the nearest clickable ancestor of the first text containing "EUR" in the currency
        // list.
        clickContaining(currencies.getWindow().getDecorView(), "EUR");
        returnResult(main, request[0], currencies);
        assertEquals("EUR", ((TextView) main.findViewById(R.id.defaultCurrencyValue)).getText().toString());

        // Notifications > General: declines off, saved with the default currency
        click(main, R.id.buttonNotifications);
        click(main, R.id.buttonSettingsNotifications);
        click(main, R.id.checkDeclines);
        TextView threshold = (TextView) main.findViewById(R.id.amountValue);
        // The text is set between gaining and losing focus, so whatever the screen does when the
        // field loses focus runs, as when a user types and moves on.
        threshold.requestFocus();
        threshold.setText("25.00");
        threshold.clearFocus();
        click(main, R.id.buttonSave);
        // saved is null until the first save, so it is checked before the currency.
        waitUntil("general settings saved", () -> saved(main) != null && saved(main).get("currency").getAsString().equals("EUR"));
        assertFalse(saved(main).get("declines").getAsBoolean());
        assertEquals("25.00", saved(main).get("charge_amount_over").getAsString());
        back(main);

        // the per-event switches of the other pages, then Save on the Settings screen
        int[][] pages = {{R.id.buttonSettingsCharges, R.id.radioRefunded}, {R.id.buttonSettingsCustomers, R.id.radioCardAdded},
                {R.id.buttonSettingsTransfers, R.id.radioTransferPaid}, {R.id.buttonSettingsFraud, R.id.radioFraudAlert},
                {R.id.buttonSettingsAlerts, R.id.radioVibrate}};
        // Each pair is a page button and a switch on that page; the switch is clicked and the page
        // left.
        for (int[] page : pages) {
            click(main, page[0]);
            click(main, page[1]);
            back(main);
        }
        back(main);
        // Save on the Settings screen sends every setting, including those of the pages visited
        // above.
        shadowOf(main).clickMenuItem(R.id.action_save);
        // A null check would not do here, since the earlier save already exists; fraud_alert
        // turning false shows the second save arrived.
        waitUntil("settings saved", () -> !saved(main).get("fraud_alert").getAsBoolean());
        JsonObject settings = saved(main);
        for (String key : new String[]{"declines", "refunds", "card_added", "paid_transfers", "fraud_alert"}) {
            assertFalse(key, settings.get(key).getAsBoolean());
        }
        // Approved charges were never touched, so they stay on.
        assertTrue(settings.get("charges").getAsBoolean());
        // Vibrate is checked in preferences, not in the saved JSON.
        assertFalse(PreferenceUtils.getInstance(main).getBoolean(PreferenceUtils.PREF_NOTIFICATION_VIBRATE));
    }

    @Test
    public void freePlanCannotChangeProNotifications() throws Exception {
        // Plan 0 is the free plan, for which declines are a Pro setting.
        MainActivity main = settings(0);
        click(main, R.id.buttonNotifications);
        click(main, R.id.buttonSettingsNotifications);

        CheckBox declines = (CheckBox) main.findViewById(R.id.checkDeclines);
        assertTrue(declines.isChecked());
        // Clicking declines leaves the box checked and shows the "Pro feature" fragment instead.
        declines.performClick();
        idle();
        assertTrue(declines.isChecked());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Pro feature") != null);

        // the approved-charges switch is open to every plan
        click(main, R.id.checkChargesApproved);
        click(main, R.id.buttonSave);
        waitUntil("settings saved", () -> saved(main) != null);
        assertFalse(saved(main).get("charges").getAsBoolean());
        assertTrue(saved(main).get("declines").getAsBoolean());
    }

    @Test
    public void pickAndRemoveHighRiskCountries() throws Exception {
        MainActivity main = settings(1);
        click(main, R.id.buttonNotifications);
        click(main, R.id.buttonSettingsFraud);
        addCountry(main, "Germany", true);
        addCountry(main, "France", true);
        // a country already on the list is not added again
        addCountry(main, "Germany", false);

        back(main);
        click(main, R.id.buttonSettingsFraud);
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.gridCountries);
        // Both countries are on the grid, with Germany once.
        assertEquals(2, grid.getAdapter().getCount());
        // The grid's order is not assumed; Germany's position is found from item 0.
        int germany = "Germany".equals(grid.getAdapter().getItem(0)) ? 0 : 1;
        // Clicking a country on the grid removes it, leaving France stored by its code "FR".
        grid.performItemClick(grid.getAdapter().getView(germany, null, grid), germany, germany);
        assertEquals(Collections.singletonList("FR"),
                Arrays.asList(PreferenceUtils.getInstance(main).getArray(PreferenceUtils.PREF_NOTIFICATION_HIGH_RISK_COUNTRIES)));

        back(main);
        back(main);
        shadowOf(main).clickMenuItem(R.id.action_save);
        waitUntil("countries saved", () -> saved(main) != null);
        // The saved value is a JSON array of country codes.
        assertEquals("[\"FR\"]", saved(main).get("high_risk_countries").toString());
    }

    private static void addCountry(MainActivity main, String name, boolean added) {
        // The search text filters the list, so the country sought must be item 0.
        click(main, R.id.buttonAddCountry);
        HighRiskCountriesActivity picker = DrawerSteps.next(main, HighRiskCountriesActivity.class);
        ((EditText) picker.findViewById(R.id.txtSearch)).setText(name);
        AdapterView<?> list = (AdapterView<?>) picker.findViewById(R.id.listCountries);
        assertEquals(name, list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // The picker finishes only when the country is added, so isFinishing matches the expected
        // outcome.
        assertEquals(added, picker.isFinishing());
    }

    @Test
    public void patternLockAsksOnReturnAndWrongPatternKeepsUserOut() throws Exception {
        MainActivity main = settings(1);
        CheckBox lock = (CheckBox) main.findViewById(R.id.checkPatternLock);
        PreferenceUtils prefs = PreferenceUtils.getInstance(main);

        // leaving the pattern screen without a pattern leaves the lock off
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // Checking the box opens LockPatternActivity for result; leaving it with back means no
        // pattern, so the box and the preference stay off.
        lock.performClick();
        LockPatternActivity create = picker(main, LockPatternActivity.class, request);
        create.onBackPressed();
        returnResult(main, request[0], create);
        assertFalse(lock.isChecked());
        assertFalse(prefs.getBoolean(PreferenceUtils.PREF_SECURITY_ENABLED));

        lock.performClick();
        create = picker(main, LockPatternActivity.class, request);
        // The dots of "1259" are drawn, and the stored code is that same string.
        draw(create, "1259");
        returnResult(main, request[0], create);
        assertTrue(prefs.getBoolean(PreferenceUtils.PREF_SECURITY_ENABLED));
        assertEquals("1259", prefs.getString(PreferenceUtils.PREF_SECURITY_CODE));

        // back to the front: the right pattern lets the user in
        LockPatternActivity compare = leaveAndReturn(main, request);
        draw(compare, "1259");
        returnResult(main, request[0], compare);
        // The right pattern keeps MainActivity open.
        assertFalse(main.isFinishing());

        // a wrong pattern is refused; leaving the pattern screen closes the app's screen
        compare = leaveAndReturn(main, request, true);
        // A wrong pattern keeps the compare screen open.
        draw(compare, "1256");
        assertFalse(compare.isFinishing());
        // Leaving the compare screen without a match makes MainActivity finish.
        compare.onBackPressed();
        returnResult(main, request[0], compare);
        assertTrue(main.isFinishing());
    }

    /** The user goes to the home screen and comes back; returns the pattern screen the app asks with. */
    static LockPatternActivity leaveAndReturn(MainActivity main, ShadowActivity.IntentForResult[] request) {
        // Defaults to a return from the home screen.
        return leaveAndReturn(main, request, false);
    }

    /**
     * With toAnotherApp, the user goes straight to another app: Android 5.0 and newer then list
     * only the app's own task, and the app's process is in the background.
     */
    static LockPatternActivity leaveAndReturn(MainActivity main, ShadowActivity.IntentForResult[] request, boolean toAnotherApp) {
        ActivityManager manager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // With toAnotherApp, the single task listed has the app's own activity on top; otherwise
        // it has the launcher.
        top.topActivity = toAnotherApp ? main.getComponentName() : new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf(manager).setTasks(Collections.singletonList(top));
        if (toAnotherApp) {
            // The app's own process is listed with cached importance, so the app sees itself as in
            // the background.
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(main.getPackageName(), Process.myPid(), null);
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
            shadowOf(manager).setProcesses(Collections.singletonList(process));
        }
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stop, restart and start in lifecycle order replay a return to the front, and idle lets
        // the app start its pattern check.
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        idle();
        LockPatternActivity compare = picker(main, LockPatternActivity.class, request);
        // The return must ask with the compare action and the PATTERN_COMPARE request code, not
        // with a new pattern to create.
        assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.getIntent().getAction());
        assertEquals(Constants.PATTERN_COMPARE, request[0].requestCode);
        return compare;
    }

    static void draw(LockPatternActivity pattern, String dots) {
        // Each character goes to touch as one dot, then done ends the pattern; "1259" becomes
        // touch('1'), touch('2'), touch('5'), touch('9').
        for (char dot : dots.toCharArray()) {
            pattern.touch(dot);
        }
        pattern.done();
    }

    private static void clickContaining(View view, String text) {
        View found = findContaining(view, text);
        // Fails with every visible text under the view, to show what was there.
        if (found == null) {
            throw new AssertionError("no '" + text + "' in " + AppStart.visibleTexts(view));
        }
        // Climbs from the matching text to the nearest ancestor with a click listener, such as a
        // list row around a label.
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        found.performClick();
        idle();
    }

    private static View findContaining(View view, String text) {
        // Buttons are TextViews too, so a button's label can match here.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first match in that order wins; null is returned
            // when nothing under the view matches.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findContaining(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
