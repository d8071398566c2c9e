/*
 * Draws one dot per adapter page of an attached ViewPager, centred horizontally, with
 * mCurrentPage's dot filled and the others outlined. The indicator registers itself as the pager's
 * page-change listener, forwards all three callbacks to an optional second listener, and updates
 * mCurrentPage on selection. setViewPager must be called first. Until then, or while the pager has
 * no adapter, the count is 0, so nothing is drawn and touches are refused.
 */
package co.obvolio.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Row of dots under a ViewPager, the current page's dot filled. It listens to the pager and passes
 * page changes on to the listener set with setOnPageChangeListener. While paging is enabled, a tap
 * left or right of the current dot moves one page that way.
 */
public class DashboardCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private boolean mPagingEnabled = true;

    public DashboardCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Dots have a 4 dp radius and sit 3 radii apart, centre to centre. At density 2 that is 8
        // px and 24 px, with a 2 px outline.
        mRadius = 4 * getResources().getDisplayMetrics().density;
        mPaintFill.setColor(Color.GRAY);
        mPaintStroke.setColor(Color.GRAY);
        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setStrokeWidth(mRadius / 4);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setPagingEnabled(boolean enabled) {
        mPagingEnabled = enabled;
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height fits one dot plus its outline, plus padding and one extra pixel; at density 2 the
        // dot part is 2 × 8 + 2 = 18 px.
        int height = (int) (2 * mRadius + mPaintStroke.getStrokeWidth()) + getPaddingTop() + getPaddingBottom() + 1;
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float spacing = mRadius * 3;
        // The first dot's centre places the row in the middle. With width 200, three dots and
        // spacing 24, x = (200 − 48) / 2 = 76, so the dots sit at 76, 100 and 124.
        float x = (getWidth() - (count - 1) * spacing) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * spacing, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintStroke);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mPagingEnabled || getCount() == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float spacing = mRadius * 3;
            // This repeats onDraw's layout, so current is the selected dot's centre. On page 1 of
            // the example it is 100: a tap below 92 goes to page 0, a tap above 108 to page 2, and
            // a tap between changes nothing.
            float current = (getWidth() - (getCount() - 1) * spacing) / 2 + mCurrentPage * spacing;
            if (event.getX() < current - mRadius && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > current + mRadius && mCurrentPage < getCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            }
        }
        // Consuming ACTION_DOWN is what lets the later ACTION_UP reach this view, so every event
        // is claimed while paging is on.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // mCurrentPage already holds the new page when the outside listener is called.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
