/*
 * Puts plain text on the system clipboard, either a given string or a TextView's current text. The
 * TextView overload converts the text and passes it to the string overload.
 */
package valnovex.phototracker.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.TextView;

/**
 * Copies text to the system clipboard. Does nothing without a context or text.
 */
public class ClipboardUtils {

    public static void copy(String text, Context context) {
        if (Utils.isNullVarArgs(text, context)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (Utils.isNull(clipboard)) {
            return;
        }
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    public static void copy(TextView textView, Context context) {
        if (Utils.isNull(textView)) {
            return;
        }
        // toString drops any spans in the view's text, so only the plain characters are copied.
        copy(textView.getText().toString(), context);
    }
}
