/*
 * Keeps one lazily created map from notification id to MailRUUploadTask, shared by every caller of
 * get(); MailRUUploadNotification removes its own entry in onNotifyFinish.
 */
package valnovex.phototracker.mailru;

import java.util.HashMap;
import java.util.Map;

import valnovex.phototracker.utils.Utils;

/*
 *
 * holder to find which task assigned with notifications
 *
 * */
public class MailRUUploadNotificationTasksHolder {

    private static MailRUUploadNotificationTasksHolder mHolder;
    private Map<Integer, MailRUUploadTask> mMailRUTasks;

    public static MailRUUploadNotificationTasksHolder get() {
        if (Utils.isNull(mHolder)) {
            mHolder = new MailRUUploadNotificationTasksHolder();
        }
        return mHolder;
    }

    private MailRUUploadNotificationTasksHolder() {
        mMailRUTasks = new HashMap<>();
    }

    /**
     * Returns null for an id that was never put or was already removed; put with an existing id
     * replaces the earlier task.
     */
    public MailRUUploadTask get(Integer notificationId) {
        return mMailRUTasks.get(notificationId);
    }

    public void put(Integer notificationId, MailRUUploadTask mailRUUploadTask) {
        mMailRUTasks.put(notificationId, mailRUUploadTask);
    }

    public void remove(Integer notificationId) {
        mMailRUTasks.remove(notificationId);
    }

}
