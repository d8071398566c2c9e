package co.obvolio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.obvolio.model.NavDrawerItem;
import co.obvolio.model.stripe.CustomerEventList;
import co.obvolio.model.stripe.PlanEventList;
import co.obvolio.model.stripe.TransferEventList;
import co.obvolio.ui.MainActivity;

import com.stripe.Stripe;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test steps on the app's screens as a user takes them: open a drawer entry, wait for the
 * background work to show its result, click a shown text, follow a started screen, and hand a
 * picker's result back to the screen that asked for it.
 */
final class DrawerSteps {

    private DrawerSteps() {
    }

    /**
     * Forgets what an earlier test's app left in static singletons (a new process starts without
     * it): the preferences of the earlier application (see SignedInApp.freshPreferences), and the
     * cached plan, customer and transfer lists with the plan and customer loads' progress.
     */
    static void freshProcess() throws Exception {
        SignedInApp.freshPreferences();
        PlanEventList.getInstance().clear();
        PlanEventList.getInstance().setHasMore(true);
        CustomerEventList.getInstance().clear();
        CustomerEventList.getInstance().setHasMore(true);
        TransferEventList.getInstance().clear();
        // a list load that was still running when an earlier test ended reports to no one here
        for (Class<?> list : new Class<?>[]{PlanEventList.class, CustomerEventList.class}) {
            for (String field : new String[]{"inProgress", "requestAll", "nextObserver"}) {
                Field state = list.getDeclaredField(field);
                state.setAccessible(true);
                state.set(null, state.getType() == boolean.class ? false : null);
            }
        }
    }

    /** Clicks the drawer entry of a menu id (MainActivity.MENU_*). */
    static void open(MainActivity main, int menuId) {
        idle();
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((NavDrawerItem) adapter.getItem(i)).getId() == menuId) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer entry " + menuId);
    }

    /**
     * Opens the customers and leaves them for another screen while their first load still waits
     * on Stripe; the load then fails, as on a dropped connection.
     */
    static void leaveCustomersWhileTheyLoad(MainActivity main, int other) throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) { // takes the connection and never answers
            Stripe.overrideApiBase("http://localhost:" + silent.getLocalPort());
            open(main, MainActivity.MENU_CUSTOMERS);
            open(main, other);
        } finally {
            Stripe.overrideApiBase(SignedInApp.server.url());
        }
        Field inProgress = CustomerEventList.class.getDeclaredField("inProgress");
        inProgress.setAccessible(true);
        waitUntil("the failed load", () -> {
            try {
                return !inProgress.getBoolean(null);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where background tasks post their results) until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
            idle();
        }
    }

    static List<String> texts(Activity activity) {
        return AppStart.visibleTexts(activity.getWindow().getDecorView());
    }

    static void waitForText(final Activity activity, final String text) throws InterruptedException {
        waitUntil("'" + text + "' on " + activity.getClass().getSimpleName(), () -> texts(activity).contains(text));
    }

    /** Clicks the view around a shown text that reacts to clicks (its row or button). */
    static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("'" + text + "' not shown in " + texts(activity));
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Builds the screen the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Builds the picker the given screen started for a result; see {@link #returnResult}. */
    static <T extends Activity> T picker(Activity from, Class<T> type, ShadowActivity.IntentForResult[] request) {
        request[0] = shadowOf(from).getNextStartedActivityForResult();
        if (request[0] == null || !request[0].intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " for a result");
        }
        return Robolectric.buildActivity(type, request[0].intent).setup().get();
    }

    /** Hands the result a picker finished with back to the screen that started it. */
    static void returnResult(Activity from, ShadowActivity.IntentForResult request, Activity picker) {
        if (!picker.isFinishing()) {
            throw new AssertionError(picker.getClass().getSimpleName() + " did not finish");
        }
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }
}
