/*
 * Holds the data for one tutorial tooltip: the view it points at, the title string resource, the
 * Settings key that records whether it still needs showing, and its gravity. ShowcaseHelper
 * creates these and reads them back. No setters exist, so each value is fixed at construction.
 */
package valnovex.phototracker.others;

import android.view.View;

public class ShowcaseDescriptor {
    private int mTitleResId;
    private String mPrefSetting;
    private View mTargetView;
    private int mGravity;

    public ShowcaseDescriptor(View targetView, int titleResId, String prefSetting, int gravity) {
        mTitleResId = titleResId;
        mTargetView = targetView;
        mPrefSetting = prefSetting;
        mGravity = gravity;
    }

    public int getGravity() {
        return mGravity;
    }

    public String getPrefSetting() {
        return mPrefSetting;
    }

    public View getTargetView() {
        return mTargetView;
    }

    public int getTitleResId() {
        return mTitleResId;
    }
}
