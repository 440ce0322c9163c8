// Stand-in for LineDataSet of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no
// registry serves: one line's entries and the looks the play screens give it. Circles, values,
// highlights and the bezier mode are kept as set but the stand-in chart draws a plain polyline.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a line's entries and looks; the chart draws a plain polyline whatever the circles, values,
 * highlights or mode say.
 */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = Color.rgb(140, 234, 255);
    /**
     * The real class defaults to 2.5 and converts to pixels; this stub keeps 1 in dp.
     */
    private float mLineWidth = 1f;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    private boolean mDrawFilled = false;
    private boolean mDrawHighlightIndicators = true;
    private int mHighLightColor = Color.rgb(255, 187, 115);
    private int mFillColor = Color.rgb(140, 234, 255);
    private int mFillAlpha = 85;
    private Drawable mFillDrawable;
    private Mode mMode = Mode.LINEAR;

    /**
     * The real enum also has STEPPED and CUBIC_BEZIER; this stub has only these two.
     */
    public enum Mode {
        LINEAR, HORIZONTAL_BEZIER
    }

    /** entries may be null for an empty set. */
    public LineDataSet(List<Entry> entries, String label) {
        mEntries = new ArrayList<>();
        mLabel = label;
        if (entries != null) {
            for (Entry entry : entries) {
                addEntry(entry);
            }
        }
    }

    public String getLabel() {
        return mLabel;
    }

    @Override
    public int getEntryCount() {
        return mEntries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    /**
     * The real DataSet.addEntry appends at the end; this stub walks back past larger x and inserts
     * there, so entries at x 1, 3 given x 2 become 1, 2, 3.
     */
    @Override
    public void addEntry(Entry entry) {
        int i = mEntries.size();
        while (i > 0 && mEntries.get(i - 1).getX() > entry.getX()) {
            i--;
        }
        mEntries.add(i, entry);
    }

    @Override
    public boolean removeFirst() {
        if (mEntries.isEmpty()) return false;
        mEntries.remove(0);
        return true;
    }

    @Override
    public void clear() {
        mEntries.clear();
    }

    @Override
    public float getXMin() {
        return mEntries.isEmpty() ? Float.MAX_VALUE : mEntries.get(0).getX();
    }

    @Override
    public float getXMax() {
        return mEntries.isEmpty() ? -Float.MAX_VALUE : mEntries.get(mEntries.size() - 1).getX();
    }

    public void setColor(int color) {
        mColor = color;
    }

    @Override
    public int getColor() {
        return mColor;
    }

    /** In dp. */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return mDrawFilled;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setDrawHighlightIndicators(boolean enabled) {
        mDrawHighlightIndicators = enabled;
    }

    public void setHighLightColor(int color) {
        mHighLightColor = color;
    }

    /** The area below the line is drawn with this drawable instead of the fill colour. */
    public void setFillDrawable(Drawable drawable) {
        mFillDrawable = drawable;
    }

    @Override
    public Drawable getFillDrawable() {
        return mFillDrawable;
    }

    /** Replaces any fill drawable. */
    public void setFillColor(int color) {
        mFillColor = color;
        mFillDrawable = null;
    }

    @Override
    public int getFillColor() {
        return mFillColor;
    }

    /** 0 to 255. */
    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }
}
