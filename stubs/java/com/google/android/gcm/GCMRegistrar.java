package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for GCM's client helper (gcm.jar is not served). Registration makes an id on the
 * device, stores it, and hands it to the app's GCMIntentService as GCM's REGISTRATION broadcast
 * would.
 */
public final class GCMRegistrar {
	static final String PREFERENCES = "com.google.android.gcm";
	static final String PROPERTY_REG_ID = "regId";
	public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	private GCMRegistrar() {
	}

	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	public static void register(Context context, String... senderIds) {
		// senderIds are ignored; GCMRegistrar asks GCM for an id with them, answered by broadcast.
		String regId = "gcm-" + UUID.randomUUID();
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
		context.startService(serviceIntent(context, INTENT_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	/** Hands a push message to the app's GCMIntentService, as GCM's RECEIVE broadcast would. */
	public static void deliver(Context context, Intent message) {
		context.startService(serviceIntent(context, INTENT_MESSAGE).putExtras(message));
	}

	static Intent serviceIntent(Context context, String action) {
		return new Intent(action).setClassName(context, context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
