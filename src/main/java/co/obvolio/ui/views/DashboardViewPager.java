/*
 * Lets the dashboard pager's swipe paging be turned off: while setPagingEnabled(false) holds, both
 * touch hooks return false without ever reaching ViewPager.
 */
package co.obvolio.ui.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched off (dashboard pages locked for freemium users).
 */
public class DashboardViewPager extends ViewPager {

    private boolean mPagingEnabled = true;

    public DashboardViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The short-circuit keeps the event from ViewPager entirely, so a disabled pager neither
        // scrolls nor consumes the touch.
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
