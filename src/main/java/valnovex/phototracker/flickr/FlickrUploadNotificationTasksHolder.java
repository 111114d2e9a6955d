/*
 * Process-wide map from a notification id to its FlickrUploadTask, reached through a single
 * instance created on first use. FlickrUploadNotification removes its entry when it finishes. get
 * returns null for an unknown id.
 */
package valnovex.phototracker.flickr;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

public class FlickrUploadNotificationTasksHolder {
    private static FlickrUploadNotificationTasksHolder mHolder = null;

    /**
     * A HashMap, so putting the same id again replaces the earlier task.
     */
    private Map<Integer, FlickrUploadTask> mFlickrTasks = new HashMap<>();

    private FlickrUploadNotificationTasksHolder() {
    }

    public static FlickrUploadNotificationTasksHolder get() {
        if(Utils.isNull(mHolder)) {
            mHolder = new FlickrUploadNotificationTasksHolder();
        }
        return mHolder;
    }

    public FlickrUploadTask get(Integer notificationId) {
        return mFlickrTasks.get(notificationId);
    }

    public void put(Integer notificationId, FlickrUploadTask flickrUploadTask) {
        mFlickrTasks.put(notificationId, flickrUploadTask);
    }

    public void remove(Integer notificationId) {
        mFlickrTasks.remove(notificationId);
    }
}
