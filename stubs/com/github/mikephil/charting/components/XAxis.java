// Stand-in for XAxis of MPAndroidChart (com.github.PhilJay:MPAndroidChart), which no registry
// serves: the horizontal axis, with its labels at the top unless set to the bottom.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    private XAxisPosition mPosition = XAxisPosition.TOP;

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}
