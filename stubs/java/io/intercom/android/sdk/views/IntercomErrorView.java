package io.intercom.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import io.intercom.android.sdk.R;

/** Stand-in for Intercom's IntercomErrorView (not served): inflates the layout a subclass names. */
public class IntercomErrorView extends FrameLayout {

	public IntercomErrorView(Context context) {
		this(context, null);
	}

	public IntercomErrorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(getLayoutRes(), this, true);
	}

	public int getLayoutRes() {
		return R.layout.intercom_error_conversation;
	}
}
