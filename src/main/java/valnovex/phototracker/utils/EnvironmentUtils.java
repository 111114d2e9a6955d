/*
 * Returns the app's version name and picks a directory on external storage for saving files,
 * choosing by Android release. On Android 10 (Q) and later it resolves the app-specific external
 * files directory at "type/subDir". Before Q it uses the shared public directory for that type,
 * with subDir as a child. The two-argument overload fixes the type to the documents directory.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.sanselan.util.Debug;

public class EnvironmentUtils {

    private static final String TAG = "EnvironmentUtils";

    /**
     * Yields the empty string both for a null context and when the package lookup throws, so
     * callers cannot tell these cases from a blank version.
     */
    public static String getAppVersion(Context context) {

        if (Utils.isNull(context)){
            return StringUtils.EMPTY_STRING;
        }

        String version = StringUtils.EMPTY_STRING;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getAppVersion: " + e.getMessage() + "\n"+ Debug.getStackTrace(e));
        }

        return version;
    }

    private static File getExternalFilesDir(String type, String subDir, Context context) {

        // The type and sub-directory are joined with "/" into one relative path, so "Documents"
        // and "tracks" give the "Documents/tracks" folder inside the app's external files area.
        return context.getExternalFilesDir(type + "/" + subDir);

    }

    public static File getExternalStorageDirectory(String subDir, Context context) {

        return getExternalStorageDirectory(Environment.DIRECTORY_DOCUMENTS, subDir, context);

    }

    public static File getExternalStorageDirectory(String type, String subDir, Context context) {

        File externalFileDir = null;
        // The version check picks the path: on a Q device the app-specific folder is used, and on
        // an older device the public shared folder is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            externalFileDir = EnvironmentUtils.getExternalFilesDir(type, subDir, context);
        } else {
            externalFileDir = EnvironmentUtils.getExternalStoragePublicDirectoryBeforeQ(type, subDir);
        }

        return externalFileDir;

    }

    private static File getExternalStoragePublicDirectoryBeforeQ(String type, String subDir) {

        // Only a path is built here; constructing a File does not create the directory on disk.
        return new File(Environment.getExternalStoragePublicDirectory(type), subDir);

    }
}
