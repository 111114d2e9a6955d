/*
 * Shows a progress notification for one upload, with a bar running from 0 to the number of photo
 * files in the track or POI being uploaded. The owning FlickrUploadTask is passed to the dismiss
 * intent along with this notification's id. onNotifyFinish drops that id from
 * FlickrUploadNotificationTasksHolder.
 */
package valnovex.phototracker.flickr;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.notification.BaseNotification;
import valnovex.phototracker.notification.NotificationDescriptor;

public class FlickrUploadNotification extends BaseNotification {

    /**
     * The photo count is read once, in the constructor, so later changes to the list do not move
     * the maximum.
     */
    private int mMaxProgressValue;
    FlickrUploadTask mFlickrUploadTask = null;

    public FlickrUploadNotification(UploadTrackPhotoSupport uploadTrackPhotoSupport, FlickrUploadTask flickrUploadTask, Context context) {
        super(context, new NotificationDescriptor(NotificationDescriptor.FLICKR_UPLOAD_TEMPLATE), R.string.flickr,
              R.string.flickr, R.mipmap.ic_flickr, android.R.drawable.stat_sys_upload);

        mMaxProgressValue = uploadTrackPhotoSupport.getPhotoFiles().size();
        mFlickrUploadTask = flickrUploadTask;
        buildNotification();
    }

    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    @Override
    protected void assignDismissIntent() {
        getStubNotificationBuilder().setDeleteIntent(FlickrNotificationUploadDismissReceiver.createPendingIntent(getContext(), getNotificationDescriptor().getId(), mFlickrUploadTask));
    }

    public void notify(int progressValue) {
        if( !isNotificationVisible() )
            return;

        // Determinate bar: with 5 photos and a progressValue of 2 it shows 2 of 5, and the text is
        // formatted with (2, 5).
        getStubNotificationBuilder().setProgress(mMaxProgressValue, progressValue, false);

        setNotification(getContext().getResources().getString(R.string.flickr_upload_process, progressValue, mMaxProgressValue) );
    }

    @Override
    protected void onClear() {
    }

    @Override
    protected void onNotifyFinish() {
        FlickrUploadNotificationTasksHolder.get().remove(getNotificationDescriptor().getId());
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }
}
