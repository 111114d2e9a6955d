/*
 * Wraps one progress dialog per instance. The factory shows it at once, and either stop form
 * dismisses it and clears the reference, so calling stop again does nothing.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import valnovex.phototracker.R;

/**
 * A modal "please wait" spinner around a backend call. stop(message) closes it and shows the message.
 */
public class SpinnerProgress {
    private static final String TAG = "SpinnerProgress";

    private final Activity mActivity;
    private ProgressDialog mDialog;

    private SpinnerProgress(Activity activity) {
        mActivity = activity;
    }

    public static SpinnerProgress newInstanceAndStart(int messageResId, Activity activity) {
        SpinnerProgress spinnerProgress = new SpinnerProgress(activity);
        spinnerProgress.start(messageResId);
        return spinnerProgress;
    }

    /** Null-safe stop. */
    public static void stopSpinner(SpinnerProgress spinnerProgress) {
        if (!Utils.isNull(spinnerProgress)) {
            spinnerProgress.stop();
        }
    }

    private void start(int messageResId) {
        // A missing or finishing activity gets no dialog and mDialog stays null; stop still works
        // then because dismissProgressDialog skips null.
        if (Utils.isNull(mActivity) || mActivity.isFinishing()) {
            return;
        }
        mDialog = UIUtils.showProgressDialog(messageResId, mActivity);
    }

    public void stop() {
        UIUtils.dismissProgressDialog(mDialog);
        mDialog = null;
    }

    public void stop(String message) {
        stop();
        // Without a message or a live activity the text only goes to the log; otherwise it opens
        // in a message box under the app's error title.
        if (StringUtils.isNullOrBlank(message) || Utils.isNull(mActivity) || mActivity.isFinishing()) {
            Log.w(TAG, "stop: " + message);
            return;
        }
        MessageUtils.showMessageBox(mActivity.getString(R.string.app_error_title), message, mActivity);
    }
}
