/*
 * Sends each tracking call as one event hit or screen view to the tracker of the
 * ControlApplication passed to initialize. Until initialize runs, tracker() yields null and every
 * call does nothing. Property maps become the hit label through label(), and the user ID set by
 * identify stays on the tracker for later hits.
 */
package co.obvolio.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import co.obvolio.ControlApplication;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's events and screen views to the application's analytics tracker. Named events
 * carry their properties as the label; identify sets the user the next hits belong to.
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";
    /**
     * Set by initialize; the cast there fails if the app is not a ControlApplication.
     */
    private static ControlApplication application;

    public static void initialize(Application app) {
        application = (ControlApplication) app;
    }

    public static void trackEvent(String event) {
        send(event, event, null, null);
    }

    public static void trackEvent(String category, String action) {
        send(category, action, null, null);
    }

    public static void trackEvent(String event, HashMap<String, ?> properties) {
        send(event, event, label(properties), null);
    }

    public static void trackEvent(String category, String action, HashMap<String, ?> properties) {
        send(category, action, label(properties), null);
    }

    public static void trackEvent(Context context, String category, String action, String label) {
        send(category, action, label, null);
    }

    public static void trackAmountEvent(Context context, String category, String action, String label, float amount) {
        // The cast drops the fraction: 12.9 is sent as value 12.
        send(category, action, label, (long) amount);
    }

    public static void trackCurrencyEvent(Context context, String category, String action, String label, String currency, int amount) {
        // Label and currency are joined with a space, e.g. "plan" and "usd" give "plan usd".
        send(category, action, label + " " + currency, (long) amount);
    }

    public static void trackView(String name) {
        Tracker tracker = tracker();
        if (tracker != null) {
            // The screen name stays set on the tracker, so it also goes with later event hits.
            tracker.setScreenName(name);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public static void trackView(Context context, String name) {
        trackView(name);
    }

    /** The user of the following hits; the traits go with an "Identify" event. */
    public static void identify(String email, HashMap<String, ?> traits) {
        Tracker tracker = tracker();
        if (tracker != null) {
            // &uid is the analytics user ID field; once set on the tracker it goes with each later
            // hit.
            tracker.set("&uid", email);
        }
        send("Identify", "Identify", label(traits), null);
    }

    /** Identifies the signed-in user for support messages. */
    public static void initIntercom(Activity activity, String email) {
        AppLog.d(TAG, "initIntercom", "user: " + email);
        // An empty map gives no label, so the Identify event is sent without one.
        identify(email, new HashMap<String, String>());
    }

    private static Tracker tracker() {
        return application != null ? application.getTracker() : null;
    }

    private static void send(String category, String action, String label, Long value) {
        Tracker tracker = tracker();
        if (tracker == null) {
            return;
        }
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) {
            event.setLabel(label);
        }
        if (value != null) {
            event.setValue(value);
        }
        tracker.send(event.build());
    }

    private static String label(Map<String, ?> properties) {
        // A map such as {plan=pro} gives the label "{plan=pro}"; null or empty gives no label at
        // all.
        return properties == null || properties.isEmpty() ? null : properties.toString();
    }
}
