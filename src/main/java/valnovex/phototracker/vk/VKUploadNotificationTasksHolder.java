/*
 * Process-wide map from a notification id to the upload helper behind it. Entries are removed by
 * VKUploadNotification when it finishes.
 */
package valnovex.phototracker.vk;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

public class VKUploadNotificationTasksHolder {

    private static VKUploadNotificationTasksHolder mHolder;

    /**
     * A HashMap, so put with an existing id replaces the earlier helper, and get on an unknown id
     * returns null.
     */
    private Map<Integer, VKUploadPhotosHelper> mTasks;

    private VKUploadNotificationTasksHolder() {
        mTasks = new HashMap<Integer, VKUploadPhotosHelper>();
    }

    public static VKUploadNotificationTasksHolder get() {
        if (Utils.isNull(mHolder)) {
            mHolder = new VKUploadNotificationTasksHolder();
        }
        return mHolder;
    }

    public VKUploadPhotosHelper get(Integer key) {
        return mTasks.get(key);
    }

    public void put(Integer key, VKUploadPhotosHelper task) {
        mTasks.put(key, task);
    }

    public void remove(Integer key) {
        mTasks.remove(key);
    }

}
