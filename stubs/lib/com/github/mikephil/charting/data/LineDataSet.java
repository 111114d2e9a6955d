// Stand-in for MPAndroidChart 3.0.x (not served by any registry): only the members the app uses.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled list of entries and the way its line is drawn.
 */
public class LineDataSet implements ILineDataSet {

    public enum Mode {
        HORIZONTAL_BEZIER
    }

    private final List<Entry> mEntries;
    private final String mLabel;
    private int mColor = 0xFF8CEAFF;
    private int mFillColor = 0xFF8CEAFF;
    private boolean mDrawCircles = true;
    private boolean mDrawFilled = false;
    private boolean mDrawValues = true;
    private Mode mMode = Mode.HORIZONTAL_BEZIER;
    private float mCubicIntensity = 0.2f;

    public LineDataSet(List<Entry> entries, String label) {
        mEntries = entries == null ? new ArrayList<>() : entries;
        mLabel = label;
    }

    @Override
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

    @Override
    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    /**
     * Fill, circle, value-label, mode and cubic-intensity settings are only stored and never read,
     * while MPAndroidChart draws curves, fills, circles and labels from them.
     */
    public void setFillColor(int color) {
        mFillColor = color;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setDrawFilled(boolean enabled) {
        mDrawFilled = enabled;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setCubicIntensity(float intensity) {
        mCubicIntensity = intensity;
    }
}
