/*
 * Toast helpers offering short or long duration, a string or a string resource, and optional
 * centred text. Each public overload funnels into the private String version of showToast; the
 * resource version looks up the string first. A null context shows nothing.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.sanselan.util.Debug;

public class ToastUtils {
    private final static String TAG = "ToastUtils";

    public static void showToastShort(String message, final Context context) {
        showToast(message, Toast.LENGTH_SHORT, false, context);
    }

    public static void showToastShort(String message, boolean centered, final Context context) {
        showToast(message, Toast.LENGTH_SHORT, centered, context);
    }

    public static void showToastShort(Integer resourceMessage, final Context context) {
        showToast(resourceMessage, Toast.LENGTH_SHORT, false, context);
    }

    public static void showToastShort(Integer resourceMessage, boolean centered, final Context context) {
        showToast(resourceMessage, Toast.LENGTH_SHORT, centered, context);
    }

    public static void showToastLong(String message, final Context context) {
        showToast(message, Toast.LENGTH_LONG, false, context);
    }

    public static void showToastLong(String message, boolean centered, final Context context) {
        showToast(message, Toast.LENGTH_LONG, centered, context);
    }

    public static void showToastLong(Integer resourceMessage, final Context context) {
        showToast(resourceMessage, Toast.LENGTH_LONG, false, context);
    }

    public static void showToastLong(Integer resourceMessage, boolean centered, final Context context) {
        showToast(resourceMessage, Toast.LENGTH_LONG, centered, context);
    }

    private static void showToast(Integer resourceMessage, int duration, boolean centered, final Context context) {
        if (Utils.isNull(context)) {
            return;
        }
        showToast(context.getString(resourceMessage), duration, centered, context);
    }

    private static void showToast(String message, int duration, boolean centered, final Context context) {
        if (Utils.isNull(context)) {
            return;
        }
        try {
            Toast toast = Toast.makeText(context, message, duration);
            // Centring works only when the toast has a view containing android.R.id.message.
            // getView() can return null, and then the toast is shown with default alignment.
            if (centered && !Utils.isNull(toast.getView())) {
                TextView messageTextView = toast.getView().findViewById(android.R.id.message);
                if (!Utils.isNull(messageTextView)) {
                    messageTextView.setGravity(Gravity.CENTER);
                }
            }
            toast.show();
        }
        catch(Exception e) {
            Log.e(TAG,e.getMessage()+"\n"+Debug.getStackTrace(e));
        }
    }
}
