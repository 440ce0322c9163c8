// Stand-in for LineData of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry
// serves: the data sets one chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets = new ArrayList<>();

    public LineData() {
    }

    /** null past the last set. */
    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= mDataSets.size()) return null;
        return mDataSets.get(index);
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public void addDataSet(ILineDataSet dataSet) {
        if (dataSet != null) mDataSets.add(dataSet);
    }

    /** Adds to the set at dataSetIndex; nothing happens when there is none. */
    public void addEntry(Entry entry, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        if (set != null) set.addEntry(entry);
    }

    /** Nothing is cached, so there is nothing to recompute. */
    public void notifyDataChanged() {
    }

    /** Removes every data set. */
    public void clearValues() {
        mDataSets.clear();
    }
}
