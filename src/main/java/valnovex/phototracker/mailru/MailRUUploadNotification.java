/*
 * Shows a per-upload progress notification for one MailRUUploadTask, using the photo count of the
 * uploaded object as its maximum. The task calls notify with the number of photos processed so far
 * and notifyFinish when it is done. Swiping the notification away fires a delete intent built by
 * MailRUNotificationUploadDismissReceiver for this task and this notification's id.
 */
package valnovex.phototracker.mailru;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class MailRUUploadNotification extends BaseNotification {

    MailRUUploadTask mMailRUUploadTask;

    private int mMaxProgressValue;

    public MailRUUploadNotification(UploadTrackPhotoSupport obj, MailRUUploadTask mailRUUploadTask, Context context) {
        // The descriptor is built from the upload template for this instance; its id keys both the
        // dismiss intent and the holder entry removed in onNotifyFinish.
        super(context, new NotificationDescriptor(NotificationDescriptor.MAILRU_UPLOAD_TEMPLATE),
                R.string.mailru,
                R.string.mailru,
                R.mipmap.ic_mailru,
                android.R.drawable.stat_sys_upload);
        mMaxProgressValue = obj.getPhotoFiles().size();
        mMailRUUploadTask = mailRUUploadTask;
        // Runs only after both fields are assigned, so overridden hooks that read them, such as
        // assignDismissIntent, see values that are already set.
        buildNotification(); // deferred build
    }

    @Override
    protected void assignDismissIntent() {
        PendingIntent deleteIntent = MailRUNotificationUploadDismissReceiver
                .createPendingIntent(getContext(), getNotificationDescriptor().getId(), mMailRUUploadTask);
        getStubNotificationBuilder().setDeleteIntent(deleteIntent);
    }

    @Override
    protected List<Intent> getIntents() {
        return null; // no intent - no action on touch
    }

    private int getMaxProgressValue() {
        return mMaxProgressValue;
    }

    @Override
    protected void onNotifyFinish() {
        // remove from holder
        MailRUUploadNotificationTasksHolder.get().remove(getNotificationDescriptor().getId());
    }

    @Override
    protected void onClear() {
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    /**
     * With 5 photos, notify(2) sets a determinate bar at 2 of 5 and a caption formatted with 2 and
     * 5.
     */
    public void notify(int progress) {
        if (!isNotificationVisible()) return;
        getStubNotificationBuilder().setProgress(getMaxProgressValue(), progress, false);
        // no re-assign intent due to holds same notification ID
        setNotification(getContext().getResources().getString(R.string.flickr_upload_process, progress, getMaxProgressValue())); // caption update
    }


}
