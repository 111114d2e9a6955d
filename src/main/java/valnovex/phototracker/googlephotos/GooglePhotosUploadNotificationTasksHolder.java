/*
 * Process-wide, lazily created map from a notification id to the upload task behind it, so code
 * that has only the id can reach the task. The static get() returns the holder, and get(Integer)
 * returns the task, or null when none is stored for that id.
 */
package valnovex.phototracker.googlephotos;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

public class GooglePhotosUploadNotificationTasksHolder {
    private static GooglePhotosUploadNotificationTasksHolder mHolder;
    private Map<Integer, GooglePhotosUploadTask> mTasks = new HashMap<>();

    private GooglePhotosUploadNotificationTasksHolder(){
    }

    public static GooglePhotosUploadNotificationTasksHolder get(){
        if(Utils.isNull(mHolder))
            mHolder = new GooglePhotosUploadNotificationTasksHolder();
        return mHolder;
    }

    public GooglePhotosUploadTask get(Integer notificationId){
        return mTasks.get(notificationId);
    }

    public void put(Integer notificationId, GooglePhotosUploadTask task){
        mTasks.put(notificationId, task);
    }

    public void remove(Integer notificationId){
        mTasks.remove(notificationId);
    }
}
