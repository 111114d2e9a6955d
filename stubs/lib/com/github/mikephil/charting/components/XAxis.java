// Stand-in for MPAndroidChart 3.0.x (not served by any registry): only the members the app uses.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }
}
