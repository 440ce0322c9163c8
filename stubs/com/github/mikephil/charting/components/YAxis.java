// Stand-in for YAxis of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry
// serves: a vertical axis, with room left above the highest value.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /** Percent of the value range left free above the highest value. */
    private float mSpaceTop = 10f;

    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }
}
