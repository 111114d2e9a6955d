/*
 * Shows the privacy policy and terms of service dialogs until the user accepts them, and stores
 * the answer in Settings. The two methods follow the same path. Each one stops when the activity
 * is null, the matching flag is already approved, or there is no network. Otherwise it posts a
 * web-content dialog to the UI thread. The OK and Cancel handlers write the approval flag and then
 * pass the event on to the optional caller listener. The boolean result only says whether the
 * dialog was posted, not whether the user accepted.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.RuStoreUtils;
import valnovex.phototracker.utils.Utils;

public class PrivacyPolicyHelperUI {
    private static final String TAG = "PrivacyPolicyHelperUI";

    /**
     * Returns false without showing anything when the activity is null, the policy is already
     * approved, or the device is offline. silentMode chooses the plain connectivity check over
     * isConnectedWithMessage.
     */
    public static boolean showPrivacyPolicyDialog(final boolean silentMode, final Activity activity, final MessageUtils.onDialogFinished onDialogFinished) {
        if (Utils.isNull(activity))
            return false;
        if (Settings.get(activity).isPrivacyPolicyApproved())
            return false;
        if (silentMode) {
            if (!ConnectivityStatus.isConnected(activity))
                return false;
        } else {
            if (!ConnectivityStatus.isConnectedWithMessage(activity)) {
                return false;
            }
        }
        try {
            // Posting to the UI thread lets callers use this method from a background thread.
            // Activity.runOnUiThread runs the code at once when already on the UI thread.
            // Otherwise it queues the code, and true is returned before the dialog appears.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // RuStore builds load the policy from a separate link resource.
                        int linkId = RuStoreUtils.isRuStoreBuild() ? R.string.privacy_policy_pro_rustore_link : R.string.privacy_policy_pro_link;
                        // The literal 200 and the background colour are passed straight to
                        // showMessageBoxWeb.
                        MessageUtils.showMessageBoxWeb(R.string.privacy_policy_title,
                                linkId,
                                R.string.privacy_policy_ok,
                                R.string.dialog_button_cancel,
                                200,
                                R.color.background_color,
                                activity,
                                new MessageUtils.onDialogFinished() {
                                    @Override
                                    public void onCancelPressed() {
                                        // Declining stores false, so the next call shows the
                                        // dialog again.
                                        Settings.get(activity).setPrivacyPolicyApproved(false);
                                        if (!Utils.isNull(onDialogFinished))
                                            onDialogFinished.onCancelPressed();

                                    }

                                    @Override
                                    public void onOKPressed(String param) {
                                        // Stores approval before notifying the caller, so the
                                        // listener already sees isPrivacyPolicyApproved as true.
                                        Settings.get(activity).setPrivacyPolicyApproved(true);
                                        if (!Utils.isNull(onDialogFinished))
                                            onDialogFinished.onOKPressed(param);
                                    }
                                });
                    } catch (Exception e) {
                        // Failures while building the dialog are only logged. If the runnable was
                        // queued, the method has already returned true.
                        Log.e(TAG, "showPrivacyPolicyDialog.run: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    }
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while posting the runnable lead to a false result.
            Log.e(TAG, "showPrivacyPolicyDialog: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Follows the same flow as showPrivacyPolicyDialog, with its own approval flag and title. The
     * OK button reuses the privacy_policy_ok label.
     */
    public static boolean showTermsOfServiceDialog(final boolean silentMode, final Activity activity, final MessageUtils.onDialogFinished onDialogFinished) {
        if (Utils.isNull(activity))
            return false;
        if (Settings.get(activity).isTermsOfServiceApproved())
            return false;
        if (silentMode) {
            if (!ConnectivityStatus.isConnected(activity))
                return false;
        } else {
            if (!ConnectivityStatus.isConnectedWithMessage(activity)) {
                return false;
            }
        }
        try {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // RuStore builds use a separate terms link resource.
                        int linkId = RuStoreUtils.isRuStoreBuild() ? R.string.terms_of_service_rustore_link : R.string.terms_of_service_link;
                        MessageUtils.showMessageBoxWeb(R.string.terms_of_service_title,
                                linkId,
                                R.string.privacy_policy_ok,
                                R.string.dialog_button_cancel,
                                200,
                                R.color.background_color,
                                activity,
                                new MessageUtils.onDialogFinished() {
                                    @Override
                                    public void onCancelPressed() {
                                        // Declining stores false, so the terms dialog appears
                                        // again on the next call.
                                        Settings.get(activity).setTermsOfServiceApproved(false);
                                        if (!Utils.isNull(onDialogFinished))
                                            onDialogFinished.onCancelPressed();
                                    }

                                    @Override
                                    public void onOKPressed(String param) {
                                        // The flag is written before the caller's onOKPressed
                                        // runs.
                                        Settings.get(activity).setTermsOfServiceApproved(true);
                                        if (!Utils.isNull(onDialogFinished))
                                            onDialogFinished.onOKPressed(param);
                                    }
                                });
                    } catch (Exception e) {
                        Log.e(TAG, "showTermsOfServiceDialog.run: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "showTermsOfServiceDialog: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return false;
        }
        return true;
    }
}
