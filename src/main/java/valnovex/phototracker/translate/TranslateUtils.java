/*
 * Starts a translation only after three checks pass: the context is non-null, the device is
 * connected, and the app is a licensed pro version. If a check fails, the user sees a
 * no-connection message box or the pro-version dialog, and the completion callback is never
 * called. Otherwise a TranslateTask receives the text, both language codes and the callback, and
 * runs asynchronously.
 */
package valnovex.phototracker.translate;

import android.content.Context;

import java.util.Locale;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.Utils;

public class TranslateUtils {

    public static void translate(String source, String sourceLang, String targetLang, Context context,
                                 OnTranslateCompleted completed) {
        if (Utils.isNull(context)) {
            return;
        }
        if (!ConnectivityStatus.isConnected(context)) {
            MessageUtils.showMessageBox(R.string.no_connection_title, R.string.no_connection_message, context);
            return;
        }
        if (!ProtectUtils.isProLegalVersion(context)) {
            GetProVersionHelper.showDialog(context);
            return;
        }
        TranslateTask translateTask = new TranslateTask(source, sourceLang, targetLang, completed);
        translateTask.executeAsync();
    }

    public static void translate(String source, Locale sourceLang, Locale targetLang, Context context,
                                 OnTranslateCompleted completed) {
        // Only the language part of each locale is passed on, so a locale such as Locale.US
        // becomes the code "en" and its country is dropped.
        translate(source, sourceLang.getLanguage(), targetLang.getLanguage(), context, completed);
    }

}
