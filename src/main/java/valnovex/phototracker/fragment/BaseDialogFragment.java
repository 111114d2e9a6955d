/*
 * Base for dialog fragments that defers work needing an activity until the fragment is attached,
 * removes the title bar from the dialog window, and forwards OK results to the target fragment set
 * by the caller. getAvailableActivity either runs a listener right away or parks it in aeListener;
 * the onAttach overrides then run it and clear it.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.utils.Utils;

/**
 * Fragment with common methods of dialog fragments
 */

public class BaseDialogFragment extends DialogFragment {
    // right when fragment just created and not attached to activity
    protected ActivityEnabledListener aeListener;

    /**
     * Only one listener can wait at a time: a second call before attach replaces the first, which
     * then never runs.
     */
    protected void getAvailableActivity(ActivityEnabledListener aeListener) {
        if (Utils.isNull(getActivity())) {
            this.aeListener = aeListener;
        } else {
            aeListener.onActivityEnabled(getActivity());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Clearing after the call means the pending listener runs once, even though both onAttach
        // overloads check it.
        if (!Utils.isNull(aeListener)) {
            aeListener.onActivityEnabled((FragmentActivity) activity);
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
        Dialog dialog =   super.onCreateDialog(savedInstanceState);
        if (!Utils.isNull(dialog.getWindow())) {
            // Requested before the dialog gets any content, as Window.requestFeature requires.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected void setActivityResultOK() {
        setActivityResultOK(new Intent());
    }

    protected void setActivityResultOK(Intent data) {
        // Without a target fragment the result is dropped silently.
        if (!Utils.isNull(getTargetFragment())) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        }
    }

    /**
     * This method should be run from other fragments
     * clients of current fragment
     * */
    public void setActivityResultOKAndClose() {
        setActivityResultOK();
        dismiss();
    }

    protected void setActivityResultOKAndClose(Intent data) {
        setActivityResultOK(data);
        dismiss();
    }

    public void updateUI(){

    }
}
