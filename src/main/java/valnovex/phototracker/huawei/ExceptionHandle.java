package valnovex.phototracker.huawei;

import android.app.Activity;
import android.util.Log;

import com.huawei.hms.iap.IapApiException;

import valnovex.phototracker.utils.ToastUtils;

/**
 * Turns a failed in-app purchase request into its store status code (0 when nothing is left to do).
 */
public class ExceptionHandle {
    private static final String TAG = "ExceptionHandle";

    /** Not an in-app purchase error. */
    public static final int UNKNOWN_ERROR = -1;

    public static int handle(Activity activity, Exception e) {
        if (!(e instanceof IapApiException)) {
            Log.e(TAG, "handle: " + (e == null ? null : e.getMessage()));
            return UNKNOWN_ERROR;
        }
        int statusCode = ((IapApiException) e).getStatusCode();
        Log.e(TAG, "handle: IAP status " + statusCode);
        if (activity != null && !activity.isFinishing()) {
            ToastUtils.showToastShort(e.getMessage(), activity);
        }
        return statusCode;
    }
}
