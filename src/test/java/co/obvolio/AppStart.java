package co.obvolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.obvolio.ui.MainActivity;
import co.obvolio.utils.PreferenceUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The start command (see README): starts the stand-in server, launches the app from its launcher
 * activity, follows it to the screen it lands on and prints that screen's visible texts.
 * Run with: mvn -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    static final String APP_KEY = "standin-app-key";
    static StandInServer server;

    /** Starts the stand-in and points the app at it (before the application is created). */
    @BeforeClass
    public static void startServer() throws Exception {
        // The app's URLs are read from the server once it is running, not fixed here.
        server = new StandInServer(0, APP_KEY);
        // These properties must be set before the application object is created, or the app keeps
        // its built-in endpoints.
        System.setProperty("control.api.url", server.controlApiUrl());
        System.setProperty("currency.rates.url", server.url() + "/stats/eurofxref/eurofxref-daily.xml");
        System.setProperty("control.getString4242", APP_KEY);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println(text);
        }
    }

    /** Launches MainActivity and follows the activities it starts to the one that stays. */
    static Activity launch() throws InterruptedException {
        // setup() runs create, start and resume, so the launcher has already decided whether to
        // move on.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a first start activates the device in the background before MainActivity moves on
        long end = System.currentTimeMillis() + 20000;
        // The loop is bounded at 20 s and ends early once the launcher finishes or the device id
        // is stored. A timeout does not fail here; the checks after it do.
        while (!activity.isFinishing() && System.currentTimeMillis() < end && !PreferenceUtils
                .getInstance(activity).getBoolean(PreferenceUtils.HAS_CONTROL_DEVICE_ID)) {
            // Idling runs what background work posted to the main thread, and the sleep gives that
            // work time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more pass delivers anything posted by the last background step.
        shadowOf(Looper.getMainLooper()).idle();
        // Every finished activity must have started the next one. A chain of forwarding screens is
        // followed until one stays open.
        while (activity.isFinishing()) {
            Intent next = nextStartedActivity(20000);
            if (next == null) {
                throw new AssertionError(activity.getClass().getSimpleName() + " finished and started nothing");
            }
            // The activity is built from the intent itself, so its extras reach the new screen.
            activity = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until an activity is started (background tasks post to it). */
    static Intent nextStartedActivity(long timeoutMillis) throws InterruptedException {
        // Returns null when nothing is started within the timeout. Each intent is taken from the
        // queue, so it is seen only once.
        long end = System.currentTimeMillis() + timeoutMillis;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return next;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Only explicit intents work here, because getComponent() must name the class.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + intent.getComponent(), e);
        }
    }

    /** The texts (or, for empty fields, the hints) of the shown views, in layout order. */
    static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view drops its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            // An empty field shows its hint in brackets, for example "[Email]", so it can be told
            // apart from text.
            if (text.length() == 0 && view instanceof EditText && tv.getHint() != null) {
                text = "[" + tv.getHint() + "]";
            }
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited depth first, so texts come out in layout order. Buttons are
            // TextViews, so their labels are included.
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(visibleTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
