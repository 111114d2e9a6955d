package valnovex.phototracker.utils;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class KeyboardUtils {

    /**
     * Returns silently when the view is null or has no insets controller.
     */
    public static void hideKeyboard(View view) {
        if (Utils.isNull(view)) {
            return;
        }
        final WindowInsetsControllerCompat windowInsetsController = ViewCompat.getWindowInsetsController(view);
        if (Utils.isNull(windowInsetsController)) {
            return;
        }
        windowInsetsController.hide(WindowInsetsCompat.Type.ime());
    }

    @Deprecated
    public static void hideKeyboard(Activity activity) {
        // The activity must be non-null; there is no null check here.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard, so calling this while it is shown hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

}
