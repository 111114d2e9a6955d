package valnovex.phototracker.googlephotos;

import android.content.Context;

import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class GooglePhotosHelper {

    /**
     * Starts uploading the photos of a track or POI to Google Photos; the callback may be null.
     */
    public static GooglePhotosUploadTask startUpload(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        GooglePhotosUploadTask task = new GooglePhotosUploadTask(obj, context, callback);
        task.executeAsync();
        return task;
    }
}
