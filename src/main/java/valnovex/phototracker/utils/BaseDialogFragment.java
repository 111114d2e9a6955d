/*
 * Dialog fragment base that hides the dialog title bar. It lets subclasses run code against the
 * host activity even before the fragment is attached, by keeping one pending listener until
 * onAttach and then running it.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.fragment.ActivityEnabledListener;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Holds at most one pending listener; a second call before attachment replaces the first.
     */
    protected ActivityEnabledListener aeListener;

    protected void getAvailableActivity(ActivityEnabledListener listener) {
        if (Utils.isNull(getActivity())) {
            // wait until attach...
            this.aeListener = listener;
        } else {
            listener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        if (!Utils.isNull(aeListener)) {
            aeListener.onActivityEnabled((FragmentActivity)activity);
            // In androidx, super.onAttach(Context) calls this overload, so clearing the listener
            // here keeps it from running twice.
            aeListener = null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (aeListener != null) {
            aeListener.onActivityEnabled((FragmentActivity) context);
            aeListener = null;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // dialog without a title bar
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!Utils.isNull(dialog.getWindow())) {
            // Window features must be requested before content is added, which is why this is done
            // right after the dialog is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    protected void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    protected void setActivityResultOK(Intent data) {
        // If the fragment is not attached yet, the result is set once it attaches.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity fragmentActivity) {
                fragmentActivity.setResult(Activity.RESULT_OK, data);
            }
        });
    }
}
