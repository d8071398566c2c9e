/*
 * Drives the app's push handling from start to finish under Robolectric. GCMRegistrar's
 * started-service intents are picked up by startedService and handed to runService, which runs
 * GCMIntentService or PushManagerService and waits until the service stops itself. The first test
 * follows the registration id into preferences and onto the device record at the test server's
 * Control API. It then checks that the token is sent again after a return to the front, after a
 * PushManagerService subscribe and after a PushManagerReceiver broadcast. The second test posts a
 * real charge, delivers a message push and checks the notification before opening it, and the
 * third checks which pushes stay silent.
 */
package co.obvolio;

import static co.obvolio.DrawerSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.test.platform.app.InstrumentationRegistry;

import co.obvolio.providers.TransactionEventService;
import co.obvolio.receiver.PushManagerReceiver;
import co.obvolio.services.PushManagerService;
import co.obvolio.services.PushService;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;

import com.google.android.gcm.GCMRegistrar;
import com.stripe.model.Charge;
import com.stripe.net.RequestOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import standin.ControlApiHandler;

/**
 * Push from the app's start, with the GCM stand-in handing intents to GCMIntentService as GCM
 * would: the registration id stored and sent to the Control API stand-in, and a push about a new
 * charge shown as a notification that brings the charge list up to date.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInTest {

    /**
     * Each step clears device.pushToken first, so the next waitUntil passes only if that step
     * itself sent the token again.
     */
    @Test
    public void registrationIsStoredAndSentToTheControlApi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils prefs = PreferenceUtils.getInstance(app);
        // the app registered at its start; GCM answers with the REGISTRATION intent
        runService(GCMIntentService.class, startedService(app, GCMRegistrar.INTENT_REGISTRATION));
        // Read back from GCMRegistrar and captured by the lambdas below; the wait polls
        // preferences until GCMIntentService has stored this same id.
        final String regId = GCMRegistrar.getRegistrationId(app);
        waitUntil("registration stored", () -> regId.equals(prefs.getString(PreferenceUtils.DEVICE_REGISTRATION)));

        SignedInApp user = SignedInApp.newUser().connectStripe();
        MainActivity main = user.signIn();
        // The device record is keyed by the device id kept in preferences, not by the registration
        // id, and is looked up after signIn because signing in is what sends the token.
        ControlApiHandler.Device device = SignedInApp.server.controlApi().devices.get(prefs.getDeviceId());
        assertEquals(regId, device.pushToken);

        // back to the front: the device is reported in use and its token sent again (UpdatePushAsync)
        device.pushToken = null;
        // A single running task with the launcher on top, so the app sees itself as having been
        // left for the home screen.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        // Stop, restart and start, in lifecycle order, replay a return to the front on the same
        // MainActivity.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(main);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        waitUntil("token sent on return", () -> regId.equals(device.pushToken));
        // inUseBy holds the app's account id of the signed-in user, not the Stripe account id used
        // by the subscribe steps below.
        assertEquals(user.accountId, device.inUseBy);

        // an account subscribed through PushManagerService, as the connection screen does
        device.pushToken = null;
        // The intent names the Stripe account id, its type and the registration id as the device;
        // the "action" extra selects the subscribe path.
        runService(PushManagerService.class, new Intent(app, PushManagerService.class)
                .putExtra("action", Constants.INTENT_SUBSCRIBE_ACCOUNT).putExtra("accountId", user.stripeAccountId)
                .putExtra("accountType", "STRIPE").putExtra("deviceId", regId));
        waitUntil("token sent by PushManagerService", () -> regId.equals(device.pushToken));

        // and through the PushManagerReceiver broadcast (registered with its manifest filter: the
        // test runtime reads no merged manifest)
        device.pushToken = null;
        // Both actions are registered, though only SUBSCRIBE_ACCOUNT is sent; here the broadcast's
        // intent action chooses the path, not an extra.
        IntentFilter filter = new IntentFilter("co.obvolio.intent.action.SUBSCRIBE_ACCOUNT");
        filter.addAction("co.obvolio.intent.action.UNSUBSCRIBE_ACCOUNT");
        // The explicit exported flag is what newer Android requires when a receiver is registered
        // at run time.
        app.registerReceiver(new PushManagerReceiver(), filter, Context.RECEIVER_EXPORTED);
        app.sendBroadcast(new Intent("co.obvolio.intent.action.SUBSCRIBE_ACCOUNT")
                .putExtra("accountId", user.stripeAccountId).putExtra("deviceId", regId).putExtra("accountType", "STRIPE"));
        waitUntil("token sent by PushManagerReceiver", () -> regId.equals(device.pushToken));
    }

    @Test
    public void pushAboutANewChargeNotifiesAndRefreshesTheCharges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // withSampleData gives the account the charges counted below; the first wait expects three
        // of them once the charges screen has loaded.
        SignedInApp user = SignedInApp.newUser().connectStripe().withSampleData();
        MainActivity main = user.signIn();
        DrawerSteps.open(main, MainActivity.MENU_CHARGES);
        TransactionEventService events = new TransactionEventService();
        waitUntil("charges collected", () -> events.getCount() == 3);
        // Exactly one observer must be on the application's PushService while the charges screen
        // is open.
        PushService observer = ((ControlApplication) app).getObserver();
        assertEquals(1, observer.countObservers());

        // Stripe amounts are in the currency's smallest unit, so 4321 with "usd" is 43.21 dollars,
        // matching the push text below.
        Map<String, Object> params = new HashMap<>();
        params.put("amount", 4321);
        params.put("currency", "usd");
        Map<String, Object> card = new HashMap<>();
        card.put("number", "4242424242424242");
        card.put("exp_month", 12);
        card.put("exp_year", 2040);
        card.put("cvc", "123");
        params.put("card", card);
        // The charge is created at Stripe before the push is delivered, so the later refresh has a
        // fourth charge to fetch.
        Charge.create(params, RequestOptions.builder().setApiKey(user.stripeKey).build());

        // the Control API's push, delivered as GCM's RECEIVE would deliver it
        GCMRegistrar.deliver(app, new Intent().putExtra(PushService.EXTRA_MESSAGE, "New charge: $43.21"));
        // startedService picks the INTENT_MESSAGE start that deliver queued, and runService
        // handles it as the system would.
        runService(GCMIntentService.class, startedService(app, GCMRegistrar.INTENT_MESSAGE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // ShadowNotificationManager lists every notification posted; exactly one must appear,
        // carrying the push message as its content text.
        waitUntil("notification shown", () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New charge: $43.21", shadowOf(notification).getContentText().toString());
        // The notification's channel must have been created, since Android 8 and newer drop
        // notifications posted to a missing channel.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The pending-charges flag is raised with the notification and must be cleared once the
        // charges are seen again.
        assertTrue(PreferenceUtils.getInstance(app).getBoolean(PreferenceUtils.PENDING_CHARGE_NOTIFICATIONS));

        // the user opens the notification: the charge list fetches the new charge
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The PendingIntent's saved intent starts a fresh MainActivity, as tapping the
        // notification would.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        DrawerSteps.open(reopened, MainActivity.MENU_CHARGES);
        // The count goes from 3 to 4 when the reopened charges screen fetches the charge created
        // above.
        waitUntil("new charge collected", () -> events.getCount() == 4);
        assertFalse(PreferenceUtils.getInstance(app).getBoolean(PreferenceUtils.PENDING_CHARGE_NOTIFICATIONS));
    }

    @Test
    public void intercomPushesAreIgnoredAndPushesAreSilentWhenNotificationsAreOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtils prefs = PreferenceUtils.getInstance(app);
        // Starting from false lets the first half show that a push for another receiver leaves the
        // flag untouched.
        prefs.storeBoolean(PreferenceUtils.PENDING_CHARGE_NOTIFICATIONS, false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The "receiver" extra marks the push as meant for intercom_sdk, so it must neither raise
        // the flag nor post anything.
        GCMRegistrar.deliver(app, new Intent().putExtra("receiver", "intercom_sdk").putExtra(PushService.EXTRA_MESSAGE, "Hi"));
        runService(GCMIntentService.class, startedService(app, GCMRegistrar.INTENT_MESSAGE));
        assertFalse(prefs.getBoolean(PreferenceUtils.PENDING_CHARGE_NOTIFICATIONS));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // With notifications turned off, a push still raises the pending flag (checked below) but
        // posts nothing.
        prefs.storeBoolean(PreferenceUtils.PREF_NOTIFICATION_ENABLED, false);
        GCMRegistrar.deliver(app, new Intent().putExtra(PushService.EXTRA_MESSAGE, "New charge"));
        runService(GCMIntentService.class, startedService(app, GCMRegistrar.INTENT_MESSAGE));
        assertTrue(prefs.getBoolean(PreferenceUtils.PENDING_CHARGE_NOTIFICATIONS));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    /** The last service started with the action (GCMRegistrar hands its intents on this way). */
    private static Intent startedService(Application app, String action) {
        // getNextStartedService removes each intent it returns, so the loop empties the queue and
        // keeps the last match. For example, with a registration start followed by a message
        // start, asking for INTENT_MESSAGE returns the second and drops both, so a later call sees
        // only newer starts.
        Intent found = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(started.getAction())) {
                found = started;
            }
        }
        // Fails with the action's name when no start with that action was queued.
        assertNotNull("no service started for " + action, found);
        return found;
    }

    /** Runs an IntentService on the intent, as the system would once it is started. */
    private static void runService(Class<? extends Service> type, Intent intent) throws InterruptedException {
        // Creates the service and starts it once with flags 0 and start id 1; IntentService
        // handles the intent off the main thread.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // isStoppedBySelf becomes true only after the service calls stopSelf, which IntentService
        // does once its queue is empty.
        waitUntil(type.getSimpleName() + " done", () -> shadowOf(service).isStoppedBySelf());
    }
}
