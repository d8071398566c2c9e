/*
 * Inbox view that only supplies R.layout.intercom_empty_conversations as its layout to the
 * IntercomErrorView base, which receives both constructors' arguments unchanged.
 */
package io.intercom.android.sdk.views;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;

import io.intercom.android.sdk.R;

public class InboxErrorView extends IntercomErrorView {

    public InboxErrorView(Context context) {
        super(context);
    }

    public InboxErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @LayoutRes
    @Override
    public int getLayoutRes() {
        return R.layout.intercom_empty_conversations;
    }
}
