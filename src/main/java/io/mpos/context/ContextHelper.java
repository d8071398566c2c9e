/*
 * Swaps an Activity for its application context; any other context, or null, is returned
 * unchanged.
 */
package io.mpos.context;

import android.app.Activity;
import android.content.Context;

public class ContextHelper {
    public static Context toApplicationContext(Context context) {
        if (context instanceof Activity) {
            return context.getApplicationContext();
        } else {
            return context;
        }
    }
}
