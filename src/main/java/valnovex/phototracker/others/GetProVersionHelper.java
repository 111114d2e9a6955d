/*
 * Inflates the pro-version layout into an AlertDialog with a title and a Cancel button. It wires
 * the layout's buy button to close the dialog and, when the context is an Activity, open the pro
 * version.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import valnovex.phototracker.R;
import valnovex.phototracker.TravelTrackerHelper;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * "Only in the pro version" dialog, shown when a pro feature is refused. Its button leads to the
 * pro version (the body of GetProVersionFragment).
 */
public class GetProVersionHelper {

    public static void showDialog(Context context) {
        // With a null context the method returns silently and no dialog is shown.
        if (Utils.isNull(context)) {
            return;
        }
        // The view is inflated with no parent, so the root's layout params from the XML are not
        // applied.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_get_pro_version, null);
        // The dialog is built before the listener so the lambda can capture this final reference
        // and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.get_pro_version_title)
                .setView(view)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .create();
        UIUtils.setOnClickListener(view.findViewById(R.id.buy_pro_button), v -> {
            dialog.dismiss();
            // Opening the pro version needs an Activity; from any other context the button only
            // closes the dialog.
            if (context instanceof Activity) {
                TravelTrackerHelper.goToProVersion((Activity) context);
            }
        });
        UIUtils.showDialog(dialog);
    }
}
