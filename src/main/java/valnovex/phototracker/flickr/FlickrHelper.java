package valnovex.phototracker.flickr;

import android.content.Context;

import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class FlickrHelper {

    /**
     * Starts uploading the photos of a track or POI to Flickr; the callback may be null.
     */
    public static FlickrUploadTask startUpload(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        FlickrUploadTask task = new FlickrUploadTask(obj, context, callback);
        task.executeAsync();
        return task;
    }

    /**
     * The original-size link when the setting asks for it, else the large one; each falls back on the other.
     */
    public static String getPhotoUrl(FlickrPhoto photo, Context context) {
        if (Utils.isNullVarArgs(photo, context)) return null;
        if (Settings.get(context).isFlickrOriginalPhotoSize())
            return StringUtils.coalesce(photo.getUrlOriginal(), photo.getUrlLarge());
        return StringUtils.coalesce(photo.getUrlLarge(), photo.getUrlOriginal());
    }
}
