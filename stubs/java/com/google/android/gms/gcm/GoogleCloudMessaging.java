package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;

/** Stand-in for Play services' GoogleCloudMessaging (not served): registers through GCMRegistrar. */
public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Never throws IOException in this stub, unlike Play services.
	 */
	public String register(String... senderIds) throws IOException {
		if (!GCMRegistrar.isRegistered(context)) {
			GCMRegistrar.register(context, senderIds);
		}
		return GCMRegistrar.getRegistrationId(context);
	}
}
