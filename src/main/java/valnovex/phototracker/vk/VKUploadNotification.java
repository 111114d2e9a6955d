/*
 * Shows the progress notification for one VK photo upload. The maximum is the number of photo
 * files in the item being uploaded. notify(progress) moves the bar and the "n of max" text. The
 * dismiss intent is built from this notification's id and the owning upload helper. When the
 * notification finishes, the helper's entry under that id is removed from
 * VKUploadNotificationTasksHolder.
 */
package valnovex.phototracker.vk;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class VKUploadNotification extends BaseNotification {

    /**
     * Fixed at construction from the photo list size. Photos added later do not change the bar's
     * maximum.
     */
    private int mMaxProgressValue;
    VKUploadPhotosHelper mUploadTask;

    public VKUploadNotification(UploadTrackPhotoSupport upd, VKUploadPhotosHelper uploadTask, Context context) {
        super(context
                , new NotificationDescriptor(NotificationDescriptor.MAILRU_UPLOAD_TEMPLATE)
                , R.string.vk
                , R.string.vk
                , R.mipmap.ic_vk
                , android.R.drawable.stat_sys_upload);
        mMaxProgressValue = upd.getPhotoFiles().size();
        mUploadTask = uploadTask;
        buildNotification();
    }

    @Override
    protected void assignDismissIntent() {
        // The delete intent carries the descriptor id and the helper, so dismissing the
        // notification goes to VKNotificationUploadDismissReceiver with both.
        getStubNotificationBuilder()
                .setDeleteIntent(VKNotificationUploadDismissReceiver
                        .createPendingIntent(
                                getContext(),
                                getNotificationDescriptor().getId(),
                                mUploadTask
                        ));
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void onNotifyFinish() {
        // Drops the holder entry under this notification's id, so the holder stops referencing the
        // finished helper.
        VKUploadNotificationTasksHolder.get().remove(getNotificationDescriptor().getId());
    }

    @Override
    protected void onClear() {
    }

    /**
     * Determinate bar. For example, notify(3) with 5 photos sets the bar to 3 of 5 and fills the
     * text with 3 and 5.
     */
    public void notify(int progress) {

        if (!isNotificationVisible()) {
            return;
        }

        getStubNotificationBuilder().setProgress(mMaxProgressValue, progress, false);

        setNotification(getContext().getResources().getString(
                R.string.flickr_upload_process,
                progress,
                mMaxProgressValue));
    }

}
