/*
 * Shows tutorial tooltips one after another. Callers register descriptors with add and then call
 * showNext. showNext picks the first descriptor whose Settings key still says show and displays a
 * SimpleTooltip anchored to its view. When the tooltip is dismissed, its key is set to false and a
 * shared counter goes up. The next tooltip is chained only while the counter is below the cap and
 * the user tapped inside the tooltip. The counter is kept across showNext calls until
 * clearTooltipsCounter resets it.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.simpletooltip.SimpleTooltip;
import valnovex.phototracker.utils.Utils;

public class ShowcaseHelper {
    /**
     * Caps how many tooltips chain from dismissals before clearTooltipsCounter is called. After
     * the third dismissal the counter is 3, and no further tooltip is opened automatically.
     */
    private static final int TOOLTIPS_MAX_COUNT = 3;
    private List<ShowcaseDescriptor> mTutorialList = new ArrayList<>();
    private Activity mActivity;
    private int mCounter;
    /**
     * Only the latest tooltip is kept. It is dismissed before a new one replaces it.
     */
    private SimpleTooltip mSimpleTooltip;

    public ShowcaseHelper(Activity activity) {
        mActivity = activity;
    }

    private void dismissTooltip() {
        if (Utils.isNull(mSimpleTooltip))
            return;
        try {
            // Any exception from dismissing the tooltip is swallowed, so closing it can never
            // break showing the next one.
            mSimpleTooltip.dismiss();
        } catch (Exception e) {
        }
    }

    // Toolbar navigation button is the image button child without an id
    public static View findMainMenuButton(Toolbar toolbar) {
        View mainMenuButton = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View childView = toolbar.getChildAt(i);
            if (childView instanceof AppCompatImageButton) {
                final AppCompatImageButton childButton = (AppCompatImageButton) childView;
                final int contentDescriptionId = childButton.getId();
                if (contentDescriptionId == -1) {
                    mainMenuButton = childButton;
                    break;
                }
            }
        }
        return mainMenuButton;
    }

    public void add(View view, int titleResId, String prefSettings) {
        add(view, titleResId, prefSettings, Gravity.TOP);
    }

    public void add(View view, int titleResId, String prefSettings, int gravity) {

        // Null views are skipped, so callers can pass views that may be missing from the current
        // layout.
        if (Utils.isNull(view))
            return;

        mTutorialList.add(new ShowcaseDescriptor(view, titleResId, prefSettings, gravity));
    }

    public void clearTooltipsCounter() {
        mCounter = 0;
    }

    public void showNext() {
        // mTutorialList is initialised at its declaration and never reassigned, so this check does
        // not trigger.
        if (Utils.isNull(mTutorialList))
            return;
        if (Utils.isNull(mActivity))
            return;
        if (mActivity.isFinishing())
            return;
        // The global tutorial switch in Settings. When it is off, nothing is shown.
        if (Settings.get(mActivity).isTutorial()) {
            for (final ShowcaseDescriptor showcaseDescriptor : mTutorialList) {
                // Picks the first descriptor whose key is still true. The dismiss handler writes
                // false, so a later call moves on to the next one. Descriptors that share one key
                // are all skipped once any of them is dismissed.
                if (Settings.get(mActivity).isTutorialShow(showcaseDescriptor.getPrefSetting())) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Closes any tooltip still open, so only one is on screen at a time.
                            dismissTooltip();

                            mSimpleTooltip = new SimpleTooltip.Builder(mActivity)
                                    .anchorView(showcaseDescriptor.getTargetView())
                                    .text(showcaseDescriptor.getTitleResId())
                                    .textColor(R.color.dark_gray) // text color
                                    .backgroundColor(ContextCompat.getColor(mActivity, R.color.white_smoke)) // tooltip background color
                                    .arrowColor(ContextCompat.getColor(mActivity, R.color.white_smoke)) // tooltip arrow color
                                    .gravity(showcaseDescriptor.getGravity())
                                    .animated(android.os.Build.VERSION.SDK_INT != Build.VERSION_CODES.N) // no animation on Android 7.0
                                    .animationDuration(800)
                                    .transparentOverlay(false)
                                    .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                        @Override
                                        public void onDismiss(SimpleTooltip tooltip) {
                                            // The key is cleared however the tooltip was
                                            // dismissed, so that tooltip is not shown again.
                                            Settings.get(mActivity).setTutorialShow(showcaseDescriptor.getPrefSetting(), false);
                                            ShowcaseHelper.this.mCounter++; // simple fire counter
                                            if (ShowcaseHelper.this.mCounter < TOOLTIPS_MAX_COUNT) {
                                                // Only a tap inside the tooltip moves the tutorial
                                                // forward. Other dismissals stop the chain until
                                                // showNext is called again.
                                                if (tooltip.isPressedInside())
                                                    showNext();
                                            }
                                        }
                                    })
                                    .build();
                            mSimpleTooltip.show();
                        }
                    });
                    // At most one tooltip is scheduled per call.
                    break;
                }
            }
        }
    }
}
