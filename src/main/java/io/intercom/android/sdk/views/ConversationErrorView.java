/*
 * Error view for the conversation screen that only supplies its layout resource,
 * R.layout.intercom_error_conversation, to the IntercomErrorView base, which receives both
 * constructors' arguments unchanged.
 */
package io.intercom.android.sdk.views;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;

import io.intercom.android.sdk.R;

public class ConversationErrorView extends IntercomErrorView {

    public ConversationErrorView(Context context) {
        super(context);
    }

    public ConversationErrorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @LayoutRes
    @Override
    public int getLayoutRes() {
        return R.layout.intercom_error_conversation;
    }
}
