package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Fabric (not served): keeps the kits it was started with; sends nothing. */
public class Fabric {
	private static final List<Kit> kits = new ArrayList<>();

	public static Fabric with(Context context, Kit... started) {
		kits.addAll(Arrays.asList(started));
		return new Fabric();
	}
}
