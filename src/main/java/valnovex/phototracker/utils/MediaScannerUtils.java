package valnovex.phototracker.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media scanner about a new file so gallery apps show it.
 */
public class MediaScannerUtils {

    public static void scanFileMedia(String path, Context context) {
        if (StringUtils.isNullOrBlank(path) || Utils.isNull(context)) return;
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
