/*
 * Holds one app-wide partial wake lock, created from the PowerManager on the first acquire and
 * reused afterwards. acquire always passes a timeout, and release frees the lock early only if it
 * is still held. accountLimit and dataLimit are 60- and 300-second timeouts in milliseconds.
 */
package co.obvolio.utils;

import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtils {

  public static String TAG = "WakeLockUtils";

  private static PowerManager.WakeLock wakeLock = null;

  public static long accountLimit = 60L * 1000;
  public static long dataLimit = 300L * 1000;

  public static void acquire(Context context, long ms) {
    if (wakeLock == null)
      makeWakeLock(context);

    // Without reference counting, one release undoes any number of acquires.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire(ms);

    AppLog.d(TAG, "acquire", "WakeLock acquired.");
  }

  public static void release() {
    if (wakeLock != null) {
      if (wakeLock.isHeld()) {
        wakeLock.release();
        AppLog.d(TAG, "acquire", "WakeLock released before timeout");
      } else
        AppLog.d(TAG, "acquire", "WakeLock released by timeout");
    }
  }

  private static void makeWakeLock(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
            PowerManager.ACQUIRE_CAUSES_WAKEUP |
            PowerManager.ON_AFTER_RELEASE, "sleeplock");
  }

}
