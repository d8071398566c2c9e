package co.obvolio.reskin.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import co.obvolio.R;
import co.obvolio.utils.CurrencyService;

import java.util.ArrayList;

/**
 * Revenue chart drawn on the canvas: one column per value (COLUMN) or a line through the values
 * (LINE), with the labels underneath. Values are amounts in cents. Touching the chart selects the
 * nearest value, shows it with the currency above the chart and tells the listener.
 */
public class ChartView extends View {

    public enum Type {
        COLUMN,
        LINE
    }

    public interface ChartViewListener {
        void onTouchTrigged();
    }

    private ArrayList<Integer> mValues = new ArrayList<>();
    private ArrayList<String> mLabels = new ArrayList<>();
    private Type mType = Type.COLUMN;
    private String mCurrency = "USD";
    private ChartViewListener mListener;
    private int mSelected = -1;

    private final Paint mChartPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mChartPaint.setColor(getResources().getColor(R.color.control_regular_blue));
        mChartPaint.setStrokeWidth(2 * mDensity);
        mSelectedPaint.setColor(getResources().getColor(R.color.brand_darkblue));
        mSelectedPaint.setStrokeWidth(2 * mDensity);
        mLabelPaint.setColor(getResources().getColor(R.color.control_grey));
        mLabelPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setColor(getResources().getColor(R.color.brand_darkblue));
        mValuePaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(ArrayList<Integer> values, ArrayList<String> labels, Type type) {
        mValues = values;
        mLabels = labels;
        mType = type;
        mSelected = -1;
        invalidate();
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public void setChartViewListener(ChartViewListener listener) {
        mListener = listener;
    }

    /** Clears the touch selection. */
    public void reset() {
        if (mSelected != -1) {
            mSelected = -1;
            invalidate();
        }
    }

    private float slotWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) mValues.size();
    }

    private float valueY(int index, float top, float bottom, int max) {
        Integer value = mValues.get(index);
        int v = value == null || value < 0 ? 0 : value;
        return bottom - (bottom - top) * v / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mValues.size();
        if (count == 0) {
            return;
        }
        int max = 1;
        for (Integer v : mValues) {
            if (v != null && v > max) {
                max = v;
            }
        }
        float slot = slotWidth();
        float top = getPaddingTop() + mValuePaint.getTextSize() * 1.5f;
        float bottom = getHeight() - getPaddingBottom() - mLabelPaint.getTextSize() * 1.5f;

        Path line = new Path();
        for (int i = 0; i < count; i++) {
            float x = getPaddingLeft() + (i + 0.5f) * slot;
            float y = valueY(i, top, bottom, max);
            Paint paint = i == mSelected ? mSelectedPaint : mChartPaint;
            if (mType == Type.COLUMN) {
                canvas.drawRect(x - slot * 0.3f, y, x + slot * 0.3f, bottom, paint);
            } else {
                if (i == 0) {
                    line.moveTo(x, y);
                } else {
                    line.lineTo(x, y);
                }
                canvas.drawCircle(x, y, (i == mSelected ? 4 : 2) * mDensity, paint);
            }
        }
        if (mType == Type.LINE) {
            mChartPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(line, mChartPaint);
            mChartPaint.setStyle(Paint.Style.FILL);
        }

        // Only every step-th label is drawn when they would overlap.
        float widest = 1;
        for (String label : mLabels) {
            widest = Math.max(widest, mLabelPaint.measureText(label == null ? "" : label));
        }
        int step = (int) Math.ceil((widest + 4 * mDensity) / slot);
        for (int i = 0; i < Math.min(count, mLabels.size()); i += Math.max(step, 1)) {
            if (mLabels.get(i) != null) {
                canvas.drawText(mLabels.get(i), getPaddingLeft() + (i + 0.5f) * slot,
                        getHeight() - getPaddingBottom() - mLabelPaint.descent(), mLabelPaint);
            }
        }

        if (mSelected >= 0 && mSelected < count) {
            Integer value = mValues.get(mSelected);
            String text = CurrencyService.formatValueWithCentsWithCurrency(value == null ? 0 : value, mCurrency);
            if (mSelected < mLabels.size() && mLabels.get(mSelected) != null) {
                text = mLabels.get(mSelected) + ": " + text;
            }
            float half = mValuePaint.measureText(text) / 2;
            float x = getPaddingLeft() + (mSelected + 0.5f) * slot;
            x = Math.max(getPaddingLeft() + half, Math.min(getWidth() - getPaddingRight() - half, x));
            canvas.drawText(text, x, getPaddingTop() + mValuePaint.getTextSize(), mValuePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mValues.isEmpty()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Keeps the scroll view or swipe layout from taking over a horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            int index = (int) ((event.getX() - getPaddingLeft()) / slotWidth());
            index = Math.max(0, Math.min(mValues.size() - 1, index));
            if (action == MotionEvent.ACTION_DOWN && mListener != null) {
                mListener.onTouchTrigged();
            }
            if (index != mSelected) {
                mSelected = index;
                invalidate();
            }
        }
        return true;
    }
}
