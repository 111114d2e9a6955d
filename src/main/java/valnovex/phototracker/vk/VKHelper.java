package valnovex.phototracker.vk;

import android.content.Context;

import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;

public class VKHelper {

    /**
     * Starts uploading the photos of a track or POI to VK; the callback may be null.
     */
    public static VKUploadPhotosHelper startUpload(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        VKUploadPhotosHelper helper = new VKUploadPhotosHelper(obj, context, callback);
        helper.start();
        return helper;
    }
}
