package io.intercom.android.sdk;

import android.util.Log;

/** Stand-in for the Intercom client (no matching SDK is served): the composer opens nothing. */
public class Intercom {
	private static final Intercom client = new Intercom();
	private int composerRequests;

	public static Intercom client() {
		return client;
	}

	public void displayMessageComposer() {
		composerRequests++;
		Log.i("Intercom", "message composer requested");
	}

	public int getComposerRequests() {
		return composerRequests;
	}
}
