// Stand-in for ILineDataSet of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no
// registry serves: what the play screens and the stand-in LineChart read from a line.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    /** Keeps the entries in x order. */
    void addEntry(Entry entry);

    boolean removeFirst();

    void clear();

    /** Float.MAX_VALUE when empty. */
    float getXMin();

    /** -Float.MAX_VALUE when empty, so below any x. */
    float getXMax();

    int getColor();

    /** In dp. */
    float getLineWidth();

    boolean isDrawFilledEnabled();

    int getFillColor();

    int getFillAlpha();

    Drawable getFillDrawable();
}
