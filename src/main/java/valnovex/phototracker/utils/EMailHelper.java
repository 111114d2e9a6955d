/*
 * Opens the device's mail chooser with a feedback message addressed to the app's feedback address.
 * The overloads chain together: the context-only form builds the body from the EMailUtils suffix,
 * the two-argument form picks a subject tag from the app's pro status, and the three-argument form
 * builds and launches the intent.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;

public class EMailHelper {

    private static final String TAG = "EMailHelper";

    public static void sendEMail(Context context) {
        sendEMail("\n\n" + EMailUtils.getEMailSuffix(context), context);
    }

    public static void sendEMail(String eMailSuffix, Context context) {
        if (Utils.isNull(context)) return;

        Integer suffix;
        String suffixLabel;
        // The checks run in order: a legal pro build gets the pro tag, any other pro build gets
        // the other tag, and the free build formats an empty tag into the title.
        if (ProtectUtils.isProLegalVersion(context)) {
            suffix = R.string.pro_suffix;
            suffixLabel = context.getString(suffix);
        } else if (ProtectUtils.isProVersion()) {
            suffix = R.string.pro_illegal_suffix;
            suffixLabel = context.getString(suffix);
        } else {
            suffixLabel = StringUtils.EMPTY_STRING;
        }
        String title = context.getString(R.string.email_title, suffixLabel);

        sendEMail(title, eMailSuffix, context);
    }

    public static void sendEMail(String title, String eMailSuffix, Context context) {
        try {
            if (Utils.isNull(context)) return;
            String[] emailKey = {context.getString(R.string.app_feedback_email_text)};
            // ACTION_SENDTO with a bare mailto: URI limits the chooser to apps that handle email,
            // and the recipient array comes from a string resource. A failure to start the
            // activity is only logged.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, emailKey);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TEXT, eMailSuffix);
            context.startActivity(Intent.createChooser(intent, StringUtils.EMPTY_STRING));
        } catch (Exception ex) {
            Log.e(TAG, "sendEMail: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

}
