/*
 * Opens the system document picker so the user can pick one or more files of a given MIME type,
 * and the picked files come back to the calling activity's onActivityResult under the supplied
 * request code. Each public browse method fixes a MIME type and hands off to one private routine.
 * That routine stops early when the activity is null or the storage permission check fails, and
 * otherwise builds and starts an ACTION_OPEN_DOCUMENT intent.
 */
package valnovex.phototracker.others;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.Utils;

public class AttachmentsHelper {
    private static final String TAG = "AttachmentsHelper";
    /**
     * Request codes the caller matches in onActivityResult; REQUEST_BROWSE_BACKUP is the one
     * BackupUtilsTrackHelper.restoreDb passes when the user browses for a backup.
     */
    public final static int REQUEST_PHOTO = 100;
    public final static int REQUEST_ATTACH_PHOTO = 101;
    public final static int REQUEST_BROWSE_BACKUP = 102;

    public static void browseAllFiles(Activity activity, int requestCode, boolean selectMultiple) {
        browseFiles(activity, requestCode, selectMultiple, "*/*");
    }

    private static void browseFiles(Activity activity, int requestCode, boolean selectMultiple, String mime) {
        if( Utils.isNull(activity) )
            return;

        // If the permission check fails, no picker is started and the caller gets no result.
        if( !PermissionsHelper.checkStoragePermissions(activity)  )
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // With selectMultiple true the picker may return several documents instead of one.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, selectMultiple);
            intent.setType(mime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // no resolveActivity check on Android 11 and later
                activity.startActivityForResult(intent, requestCode);
            } else {
                // On releases before Android 11 the intent is first matched against installed
                // apps, so a device with no document picker shows a message box instead of failing
                // to start the activity.
                if (!Utils.isNull(intent.resolveActivity(activity.getPackageManager()))) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    MessageUtils.showMessageBox(R.string.no_file_explorer_title,
                            R.string.no_file_explorer_message, R.mipmap.ic_attach, activity);
                }
            }

        } catch ( Exception e ) {
            // Any exception while building or starting the intent is only logged, so the caller
            // sees neither a result nor an error.
            Log.e( TAG, e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
    }

    public static void browseImageFiles(Activity activity, int requestCode, boolean selectMultiple) {
        browseFiles(activity, requestCode, selectMultiple, "image/*");
    }

    public static void browseZIPFiles(Activity activity, int requestCode, boolean selectMultiple) {
        browseFiles(activity, requestCode, selectMultiple, "application/zip");
    }

    public static void browseGPXFiles(Activity activity, int requestCode, boolean selectMultiple) {
        browseFiles(activity, requestCode, selectMultiple, "application/gpx+xml");
    }
}
