/*
 * Progress notification for one Google Photos upload, tied to the GooglePhotosUploadTask that
 * drives it. The bar's maximum is the photo count at construction, and notify advances the bar and
 * formats text with the current and maximum values. Dismissing the notification fires a pending
 * intent that carries the notification id and the task. onNotifyFinish removes the task's entry
 * from GooglePhotosUploadNotificationTasksHolder, and onClear routes through notifyFinish.
 */
package valnovex.phototracker.googlephotos;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class GooglePhotosUploadNotification extends BaseNotification {
    private int mMaxProgressValue;
    GooglePhotosUploadTask mUploadTask;

    public GooglePhotosUploadNotification(UploadTrackPhotoSupport obj, GooglePhotosUploadTask task, Context context) {
        super(context, new NotificationDescriptor(NotificationDescriptor.GOOGLE_PHOTOS_UPLOAD_TEMPLATE),
                R.string.google_photos, R.string.google_photos, R.mipmap.ic_google_photos, android.R.drawable.stat_sys_upload);
        // Fixed here, so photos added later do not raise the maximum; for example, 5 files give a
        // bar from 0 to 5.
        this.mMaxProgressValue = obj.getPhotoFiles().size();
        this.mUploadTask = task;

        // Built only after both fields are set, since this class's overrides read them.
        buildNotification();
    }

    @Override
    protected void assignDismissIntent() {
        getStubNotificationBuilder().setDeleteIntent(
                GooglePhotosNotificationUploadDismissReceiver.createPendingIntent(getContext(), getNotificationDescriptor().getId(), mUploadTask));
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    public void notify(int currentValue) {
        if (!isNotificationVisible())
            return;
        getStubNotificationBuilder().setProgress(mMaxProgressValue, currentValue, false);
        setNotification(getContext().getResources().getString(R.string.flickr_upload_process, currentValue, mMaxProgressValue));
    }

    @Override
    protected void onClear() {
        notifyFinish();
    }

    @Override
    protected void onNotifyFinish() {
        GooglePhotosUploadNotificationTasksHolder.get().remove(getNotificationDescriptor().getId());
    }
}
