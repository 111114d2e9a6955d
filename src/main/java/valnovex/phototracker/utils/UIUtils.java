/*
 * Sets state on views, menu items, preferences and dialogs and reads a few screen facts, most
 * helpers checking their targets for null first so callers can pass views missing from the current
 * layout. Several view setters only forward to ControlsUIUtils. The progress dialog pair serves
 * SpinnerProgress: showProgressDialog returns the dialog that dismissProgressDialog later closes.
 * The startActivity overloads share one path that adds the new-task flag when the context needs
 * it.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.text.method.MovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.jaredrummler.android.colorpicker.ColorPreferenceCompat;

/**
 * Null-safe view, preference and dialog helpers. Every helper ignores a null target.
 */
public class UIUtils {

    /**
     * Milliseconds the posted focus request waits on the view's queue.
     */
    private static final long FOCUS_DELAY_MS = 200;

    public static void setVisibility(View view, boolean visible) {
        ControlsUIUtils.setVisibility(view, visible);
    }

    public static void setVisibility(MenuItem item, boolean visible) {
        if (!Utils.isNull(item)) {
            item.setVisible(visible);
        }
    }

    public static void setEnabled(View view, boolean enabled) {
        ControlsUIUtils.setEnabled(view, enabled);
    }

    public static void setEnabled(Preference preference, boolean enabled) {
        if (!Utils.isNull(preference)) {
            preference.setEnabled(enabled);
        }
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        ControlsUIUtils.setOnClickListener(view, listener);
    }

    public static void setOnLongClickListener(View view, View.OnLongClickListener listener) {
        ControlsUIUtils.setOnLongClickListener(view, listener);
    }

    /**
     * A null text is passed on unchanged; TextView shows it as empty.
     */
    public static void setText(TextView textView, CharSequence text) {
        if (!Utils.isNull(textView)) {
            textView.setText(text);
        }
    }

    /**
     * resId must name a string resource; an unknown id throws from the TextView and is not caught
     * here.
     */
    public static void setText(TextView textView, int resId) {
        if (!Utils.isNull(textView)) {
            textView.setText(resId);
        }
    }

    public static void setTextColor(TextView textView, int color) {
        if (!Utils.isNull(textView)) {
            textView.setTextColor(color);
        }
    }

    public static void setTextColorRes(TextView textView, int colorRes, Context context) {
        // The colour resource is resolved through the context, so the context's theme decides the
        // value, which is why both arguments must be present.
        if (!Utils.isNullVarArgs(textView, context)) {
            textView.setTextColor(ContextCompat.getColor(context, colorRes));
        }
    }

    public static void setTextIsSelectable(TextView textView, boolean selectable) {
        if (!Utils.isNull(textView)) {
            textView.setTextIsSelectable(selectable);
        }
    }

    public static void setMovementMethod(TextView textView, MovementMethod movementMethod) {
        if (!Utils.isNull(textView)) {
            textView.setMovementMethod(movementMethod);
        }
    }

    /**
     * setChecked still fires the button's change listener when the state actually changes.
     */
    public static void setChecked(CompoundButton button, boolean checked) {
        if (!Utils.isNull(button)) {
            button.setChecked(checked);
        }
    }

    public static void setImageResource(ImageView imageView, int resId) {
        if (!Utils.isNull(imageView)) {
            imageView.setImageResource(resId);
        }
    }

    public static void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (!Utils.isNull(imageView)) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /** Draws the image in grey (true) or in its own colours (false). */
    public static void setImageViewGrayed(ImageView imageView, boolean grayed) {
        if (Utils.isNull(imageView)) {
            return;
        }
        if (grayed) {
            // Saturation 0 reduces each pixel to its brightness, so colours turn grey while
            // transparency stays; clearing the filter brings back the image's own colours.
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            imageView.clearColorFilter();
        }
    }

    public static void setTitle(Preference preference, int resId) {
        if (!Utils.isNull(preference)) {
            preference.setTitle(resId);
        }
    }

    public static void setTitle(Preference preference, String title) {
        if (!Utils.isNull(preference)) {
            preference.setTitle(title);
        }
    }

    public static void setSummary(Preference preference, CharSequence summary) {
        if (!Utils.isNull(preference)) {
            preference.setSummary(summary);
        }
    }

    public static void setIcon(Preference preference, int resId) {
        if (!Utils.isNull(preference)) {
            preference.setIcon(resId);
        }
    }

    public static void setOnPreferenceChangeListener(Preference preference, Preference.OnPreferenceChangeListener listener) {
        if (!Utils.isNull(preference)) {
            preference.setOnPreferenceChangeListener(listener);
        }
    }

    public static void setOnPreferenceClickListener(Preference preference, Preference.OnPreferenceClickListener listener) {
        if (!Utils.isNull(preference)) {
            preference.setOnPreferenceClickListener(listener);
        }
    }

    public static void setPresets(ColorPreferenceCompat preference, int[] presets) {
        if (!Utils.isNull(preference)) {
            preference.setPresets(presets);
        }
    }

    public static void showDialog(Dialog dialog) {
        if (!Utils.isNull(dialog)) {
            dialog.show();
        }
    }

    public static void showDialog(DialogFragment dialogFragment, FragmentManager fragmentManager, String tag) {
        // The fragment and the manager are both required; the tag may be null and only names the
        // fragment for a later lookup.
        if (!Utils.isNullVarArgs(dialogFragment, fragmentManager)) {
            dialogFragment.show(fragmentManager, tag);
        }
    }

    public static void setDialogBackground(Dialog dialog, int colorRes) {
        // The window is checked as well, since getWindow may return null; the colour is looked up
        // with the dialog's own context.
        if (!Utils.isNull(dialog) && !Utils.isNull(dialog.getWindow())) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(dialog.getContext(), colorRes)));
        }
    }

    public static ProgressDialog showProgressDialog(int msgRes, Context context) {
        if (Utils.isNull(context)) {
            return null;
        }
        // The dialog cannot be cancelled by back or by touching outside, so it stays until
        // dismissProgressDialog closes it; msgRes must be a string id.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(msgRes));
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    public static void dismissProgressDialog(ProgressDialog dialog) {
        try {
            // Checking isShowing first makes repeated calls harmless, which SpinnerProgress relies
            // on when stop runs twice.
            if (!Utils.isNull(dialog) && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (IllegalArgumentException ignored) {
            // the window is already gone with its activity
        }
    }

    public static void showPopup(MenuPopupHelper popupHelper) {
        if (!Utils.isNull(popupHelper)) {
            popupHelper.show();
        }
    }

    public static void bringToFront(View view) {
        if (!Utils.isNull(view)) {
            view.bringToFront();
            // The parent is invalidated too so it redraws with the new child order.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).invalidate();
            }
        }
    }

    /** A short fade in and out that draws the eye to the view. */
    public static void blink(View view) {
        if (Utils.isNull(view)) {
            return;
        }
        // Fades from invisible to fully opaque in 300 ms; with REVERSE and 3 repeats it runs four
        // times, in, out, in, out, about 1.2 s in all, and the view then draws normally again.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(300);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(3);
        view.startAnimation(animation);
    }

    public static void requestFocusDelayed(final View view) {
        if (!Utils.isNull(view)) {
            // Posted rather than called, so the request runs FOCUS_DELAY_MS later on the view's UI
            // thread, not during this call.
            view.postDelayed(view::requestFocus, FOCUS_DELAY_MS);
        }
    }

    /**
     * Changing the state this way only shows or hides the spinner; it does not call the layout's
     * refresh listener.
     */
    public static void setRefreshing(SwipeRefreshLayout layout, boolean refreshing) {
        if (!Utils.isNull(layout)) {
            layout.setRefreshing(refreshing);
        }
    }

    public static void registerOnPageChangeCallback(ViewPager2 viewPager, ViewPager2.OnPageChangeCallback callback) {
        // Each call adds one more callback; the pager keeps it until the caller unregisters it, so
        // registering twice means two calls per page change.
        if (!Utils.isNullVarArgs(viewPager, callback)) {
            viewPager.registerOnPageChangeCallback(callback);
        }
    }

    /** The page fragment a FragmentStateAdapter shows: it tags each page "f" + its item id. */
    public static Fragment getCurrentFragmentFromViewPager2(ViewPager2 viewPager, FragmentManager fragmentManager) {
        if (Utils.isNullVarArgs(viewPager, fragmentManager)) {
            return null;
        }
        // Example: on page 2 the lookup uses tag "f2". This works only while the adapter's item id
        // equals the position, and gives null before that page's fragment exists.
        return fragmentManager.findFragmentByTag("f" + viewPager.getCurrentItem());
    }

    public static boolean isLandscapeScreenOrientation(Activity activity) {
        // A null activity reads as not landscape.
        return !Utils.isNull(activity)
                && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenHeight(Activity activity) {
        if (Utils.isNull(activity)) {
            return 0;
        }
        // The current display height in pixels, which changes with orientation; a null activity
        // gives 0.
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    /** The view's top on the screen, in pixels. */
    public static int getViewYPos(View view) {
        if (Utils.isNull(view)) {
            return 0;
        }
        // getLocationOnScreen fills x then y in screen coordinates; only y is returned, and a null
        // view also gives 0.
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location[1];
    }

    /** The theme's primary text colour. */
    public static int getDefaultTextColor(Context context) {
        // The attribute is resolved from the context's theme, with opaque black used when the
        // theme gives no colour; the array is recycled in finally so it is returned even if
        // reading fails.
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, 0xFF000000);
        } finally {
            array.recycle();
        }
    }

    public static void startActivity(Intent intent, Context context) {
        startActivity(intent, false, context);
    }

    public static void startActivity(Intent intent, boolean newTask, Context context) {
        if (Utils.isNullVarArgs(intent, context)) {
            return;
        }
        // A context that is not an activity, such as the application or a service, needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is added there even when newTask is false; it stays
        // on the caller's intent object.
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivityNewTask(Intent intent, Context context) {
        startActivity(intent, true, context);
    }
}
