// Stand-in for LineChart of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry
// serves. No renderer is rebuilt: it keeps the data, axes and limit lines the play screens give
// and draws them plainly in onDraw (a polyline per data set, optionally filled below, a line per
// limit line, and the axis labels). It has no touch gestures, description or legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

public class LineChart extends View {
    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    /**
     * Kept for its settings but never drawn, unlike the library, which shows a right axis unless
     * it is disabled.
     */
    private final YAxis mAxisRight = new YAxis();
    private LineData mData;
    /** NaN: every x is shown. */
    private float mVisibleXRangeMaximum = Float.NaN;
    /** The x asked for the left edge; NaN: the first x. */
    private float mViewX = Float.NaN;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private final RectF mContent = new RectF();
    private final float mDensity;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** The stand-in has no gestures. */
    public void setTouchEnabled(boolean enabled) {
    }

    /** The stand-in has no gestures. */
    public void setDragEnabled(boolean enabled) {
    }

    /** The stand-in has no gestures. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** The stand-in has no gestures. */
    public void setPinchZoom(boolean enabled) {
    }

    /** The stand-in draws no grid background. */
    public void setDrawGridBackground(boolean enabled) {
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** At most this much of x is shown; moveViewToX picks which part. */
    public void setVisibleXRangeMaximum(float range) {
        mVisibleXRangeMaximum = range;
        invalidate();
    }

    /** Puts x at the left edge, as far as the data reaches: the window never passes the last x. */
    public void moveViewToX(float x) {
        mViewX = x;
        invalidate();
    }

    /** Removes every data set. */
    public void clearValues() {
        if (mData != null) mData.clearValues();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data the view stays blank, whereas the library draws its no-data text.
        if (mData == null) return;

        // The x window.
        float xMin = Float.MAX_VALUE;
        float xMax = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            xMin = Math.min(xMin, set.getXMin());
            xMax = Math.max(xMax, set.getXMax());
        }
        if (xMin > xMax) return;
        float from = xMin;
        float to = xMax;
        // The window is worked out at each draw, so setVisibleXRangeMaximum may come before
        // setData here; the library expects it after the data is set.
        if (!Float.isNaN(mVisibleXRangeMaximum) && xMax - xMin > mVisibleXRangeMaximum) {
            from = Float.isNaN(mViewX) ? xMin : mViewX;
            from = Math.max(xMin, Math.min(from, xMax - mVisibleXRangeMaximum));
            to = from + mVisibleXRangeMaximum;
        }
        if (from == to) {
            from -= 1;
            to += 1;
        }

        // The y range: the visible entries and the y limit lines.
        float yMin = Float.MAX_VALUE;
        float yMax = -Float.MAX_VALUE;
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                if (e.getX() >= from && e.getX() <= to) {
                    yMin = Math.min(yMin, e.getY());
                    yMax = Math.max(yMax, e.getY());
                }
            }
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            yMin = Math.min(yMin, line.getLimit());
            yMax = Math.max(yMax, line.getLimit());
        }
        if (yMin > yMax) return;
        if (yMin == yMax) {
            yMin -= 1;
            yMax += 1;
        }
        // Space is added only above; the library also adds space below the lowest value by its
        // bottom-space percentage.
        yMax += (yMax - yMin) * mAxisLeft.getSpaceTop() / 100f;

        // The drawing area, leaving room for the labels.
        float pad = 4 * mDensity;
        mContent.set(pad, pad, getWidth() - pad, getHeight() - pad);
        if (mXAxis.isEnabled()) {
            float labelHeight = mXAxis.getTextSize() * mDensity + pad;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                mContent.bottom -= labelHeight;
            } else {
                mContent.top += labelHeight;
            }
        }
        if (mAxisLeft.isEnabled()) {
            mPaint.setTextSize(mAxisLeft.getTextSize() * mDensity);
            float widest = Math.max(mPaint.measureText(mAxisLeft.getFormattedLabel(yMin)),
                    mPaint.measureText(mAxisLeft.getFormattedLabel(yMax)));
            mContent.left += widest + pad;
        }
        if (mContent.width() <= 0 || mContent.height() <= 0) return;

        drawXAxis(canvas, from, to);
        drawLeftAxis(canvas, yMin, yMax);

        // The lines, each optionally filled down to 0 (or the nearest edge).
        float fillY = py(Math.max(yMin, Math.min(0f, yMax)), yMin, yMax);
        canvas.save();
        canvas.clipRect(mContent);
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            ILineDataSet set = mData.getDataSetByIndex(i);
            if (set.getEntryCount() == 0) continue;
            mPath.reset();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float x = px(e.getX(), from, to);
                float y = py(e.getY(), yMin, yMax);
                if (j == 0) mPath.moveTo(x, y);
                else mPath.lineTo(x, y);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(mPath);
                fill.lineTo(px(set.getXMax(), from, to), fillY);
                fill.lineTo(px(set.getXMin(), from, to), fillY);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) mContent.left, (int) mContent.top, (int) mContent.right, (int) mContent.bottom);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getFillColor());
                    mPaint.setAlpha(set.getFillAlpha());
                    canvas.drawPath(fill, mPaint);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
            canvas.drawPath(mPath, mPaint);
        }
        canvas.restore();

        // The limit lines: vertical ones for x, horizontal ones for y.
        for (LimitLine line : mXAxis.getLimitLines()) {
            if (line.getLimit() < from || line.getLimit() > to) continue;
            float x = px(line.getLimit(), from, to);
            drawLine(canvas, line, x, mContent.top, x, mContent.bottom);
            drawLabel(canvas, line, x + pad, mContent.top + line.getTextSize() * mDensity, Paint.Align.LEFT);
        }
        for (LimitLine line : mAxisLeft.getLimitLines()) {
            float y = py(line.getLimit(), yMin, yMax);
            drawLine(canvas, line, mContent.left, y, mContent.right, y);
            if (line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP) {
                drawLabel(canvas, line, mContent.left + pad, y - pad, Paint.Align.LEFT);
            } else {
                drawLabel(canvas, line, mContent.right - pad, y - pad, Paint.Align.RIGHT);
            }
        }
    }

    private float px(float x, float from, float to) {
        return mContent.left + (x - from) / (to - from) * mContent.width();
    }

    private float py(float y, float yMin, float yMax) {
        return mContent.bottom - (y - yMin) / (yMax - yMin) * mContent.height();
    }

    private void drawXAxis(Canvas canvas, float from, float to) {
        if (!mXAxis.isEnabled()) return;
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float axisY = bottom ? mContent.bottom : mContent.top;
        mPaint.setStrokeWidth(mDensity);
        if (mXAxis.isDrawAxisLineEnabled()) {
            // Axis and grid lines are always gray here, whereas the library takes their colours
            // from the axis settings.
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(mContent.left, axisY, mContent.right, axisY, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mXAxis.getTextSize() * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The labels always sit at equal steps across the window, as if force were set; without
        // force the library picks rounded steps instead.
        int count = mXAxis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = from + (to - from) * i / (count - 1);
            float x = px(value, from, to);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.GRAY);
                canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
            }
            String label = mXAxis.getFormattedLabel(value);
            float half = mPaint.measureText(label) / 2;
            x = Math.max(half, Math.min(x, getWidth() - half));
            float y = bottom ? mContent.bottom + mPaint.getTextSize() + 2 * mDensity : mContent.top - 4 * mDensity;
            mPaint.setColor(mXAxis.getTextColor());
            canvas.drawText(label, x, y, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLeftAxis(Canvas canvas, float yMin, float yMax) {
        if (!mAxisLeft.isEnabled()) return;
        mPaint.setStrokeWidth(mDensity);
        if (mAxisLeft.isDrawAxisLineEnabled()) {
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(mContent.left, mContent.top, mContent.left, mContent.bottom, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(mAxisLeft.getTextSize() * mDensity);
        mPaint.setTextAlign(Paint.Align.RIGHT);
        int count = mAxisLeft.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = py(value, yMin, yMax);
            if (mAxisLeft.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.GRAY);
                canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            }
            mPaint.setColor(mAxisLeft.getTextColor());
            canvas.drawText(mAxisLeft.getFormattedLabel(value), mContent.left - 2 * mDensity, y + mPaint.getTextSize() / 3, mPaint);
        }
        mPaint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawLine(Canvas canvas, LimitLine line, float x0, float y0, float x1, float y1) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(line.getLineColor());
        mPaint.setStrokeWidth(line.getLineWidth() * mDensity);
        canvas.drawLine(x0, y0, x1, y1, mPaint);
    }

    private void drawLabel(Canvas canvas, LimitLine line, float x, float y, Paint.Align align) {
        if (line.getLabel() == null) return;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(line.getTextColor());
        mPaint.setTextSize(line.getTextSize() * mDensity);
        mPaint.setTextAlign(align);
        canvas.drawText(line.getLabel(), x, y, mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }
}
