// Stand-in for MPAndroidChart 3.0.x (not served by any registry): only the members the app uses.
package com.github.mikephil.charting.components;

/**
 * What every chart component has: an on/off switch and a text colour.
 */
public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected int mTextColor = 0xFF000000;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }
}
