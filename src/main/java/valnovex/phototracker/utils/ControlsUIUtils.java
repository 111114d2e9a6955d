/*
 * Null-tolerant view helpers: each method returns silently on a null view, otherwise sets enabled
 * state with matching alpha, a click or long-click listener, or visibility.
 */
package valnovex.phototracker.utils;

import android.view.View;

public class ControlsUIUtils {

    public static final float ALPHA_LEVEL_ENABLED_DEFAULT = 1.0f;
    /**
     * Disabled views are drawn at 40% opacity so they read as inactive, while enabled ones use
     * full opacity.
     */
    public static final float ALPHA_LEVEL_DISABLED_DEFAULT = 0.4f;

    public static void setEnabled(final View view, final boolean isEnabled) {
        setEnabled(view, isEnabled, ALPHA_LEVEL_ENABLED_DEFAULT, ALPHA_LEVEL_DISABLED_DEFAULT);
    }

    public static void setEnabled(final View view, final boolean isEnabled, float enabledAlpha, float disabledAlpha) {

        if (Utils.isNull(view))
            return;

        view.setEnabled(isEnabled);

        // Alpha is set together with the enabled flag so the look always matches the state.
        view.setAlpha(isEnabled ? enabledAlpha : disabledAlpha);
    }

    public static void setOnClickListener(final View view, final View.OnClickListener onClickListener) {
        if (Utils.isNull(view))
            return;
        view.setOnClickListener(onClickListener);
    }

    public static void setOnLongClickListener(final View view, final View.OnLongClickListener onLongClickListener) {
        if (Utils.isNull(view))
            return;
        view.setOnLongClickListener(onLongClickListener);
    }

    public static void setVisibility(final View view, final boolean value) {
        if (Utils.isNull(view))
            return;
        // False maps to GONE rather than INVISIBLE, so the view also gives up its layout space.
        view.setVisibility(value ? View.VISIBLE : View.GONE);
    }
}
