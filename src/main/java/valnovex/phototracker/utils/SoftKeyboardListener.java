package valnovex.phototracker.utils;

import android.app.Activity;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Tells a listener when the soft keyboard of an activity opens or closes.
 */
public class SoftKeyboardListener {

    public interface OnKeyboardChanged {
        void onKeyboardChanged(boolean isOpen);
    }

    /**
     * Watches the window insets of the activity's content view; the listener hears each change of
     * the keyboard's visibility once.
     */
    public static void setKeyboardListener(Activity activity, final OnKeyboardChanged listener) {
        if (Utils.isNullVarArgs(activity, listener)) {
            return;
        }
        final View root = activity.findViewById(android.R.id.content);
        if (Utils.isNull(root)) {
            return;
        }
        final boolean[] wasOpen = { false };
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            boolean isOpen = insets.isVisible(WindowInsetsCompat.Type.ime());
            if (isOpen != wasOpen[0]) {
                wasOpen[0] = isOpen;
                listener.onKeyboardChanged(isOpen);
            }
            return ViewCompat.onApplyWindowInsets(view, insets);
        });
    }
}
