package co.obvolio.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import co.obvolio.R;
import co.obvolio.ui.MainActivity;
import co.obvolio.utils.NotificationCounters;
import co.obvolio.utils.PreferenceUtils;

import java.util.Observable;

/**
 * Handles a push message from the Control API: shows it as a notification (as the notification
 * settings allow) that opens the app, and tells the observing screens to reload.
 */
public class PushService extends Observable {

    public static final String EXTRA_MESSAGE = "message";

    public void processPush(Context context, Intent intent) {
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        PreferenceUtils prefs = PreferenceUtils.getInstance(context);
        if (message != null && prefs.getBoolean(PreferenceUtils.PREF_NOTIFICATION_ENABLED)) {
            notify(context, prefs, message);
        }
        setChanged();
        notifyObservers(intent);
    }

    private void notify(Context context, PreferenceUtils prefs, String message) {
        Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int defaults = 0;
        if (prefs.getBoolean(PreferenceUtils.PREF_NOTIFICATION_SOUND)) {
            defaults |= NotificationCompat.DEFAULT_SOUND;
        }
        if (prefs.getBoolean(PreferenceUtils.PREF_NOTIFICATION_VIBRATE)) {
            defaults |= NotificationCompat.DEFAULT_VIBRATE;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "control")
                .setSmallIcon(R.drawable.ic_action_bar)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(defaults)
                .setContentIntent(pending);
        if (prefs.getBoolean(PreferenceUtils.PREF_NOTIFICATION_PULSE)) {
            builder.setLights(ledColor(prefs.getString(PreferenceUtils.PREF_NOTIFICATION_LED_COLOR)), 500, 2000);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel that exists.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("control", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(NotificationCounters.getId(), builder.build());
    }

    private static int ledColor(String name) {
        try {
            return Color.parseColor(name.toLowerCase());
        } catch (IllegalArgumentException e) {
            return Color.BLUE;
        }
    }
}
