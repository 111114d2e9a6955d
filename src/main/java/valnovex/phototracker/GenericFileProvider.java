/*
 * FileProvider subclass whose helper turns a File into a content URI under this app's provider
 * authority, returning null after logging when that fails.
 */
package valnovex.phototracker;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.Utils;

public class GenericFileProvider extends FileProvider {
    private static final String TAG = "GenericFileProvider";

    public static final String PROVIDER_SUFFIX = ".valnovex.phototracker.provider";

    public static Uri getUriForFile( Context context, File file) {
        Uri result;
        String authority = "";
        try {
            // The authority must equal the one declared for this provider in the manifest, or
            // FileProvider rejects it.
            authority = context.getPackageName() + PROVIDER_SUFFIX;
            // Resolves to FileProvider's three-argument overload, not a recursive call.
            result = getUriForFile(context, authority, file);
            if( Utils.isNull(result) ) {
                Log.e(TAG, "takePhoto: Uri is null.\nauthority: " + authority + "\n" );
            }
        }
        catch (Exception e) {
            Log.e(TAG, "takePhoto: " + e.getMessage() + "\n" + Debug.getStackTrace(e) );
            result = null;
        }
        return result;
    }
}
