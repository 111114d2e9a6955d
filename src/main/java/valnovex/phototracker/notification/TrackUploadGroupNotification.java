/*
 * Keeps one lazily created notification that adds up uploaded tracks across calls and shows the
 * running total. notify adds to mTracksCount and publishes the formatted message again, and
 * onClear resets the sum. When the upload-finished push setting is off, notify returns before
 * counting. getIntents returns null.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;

public class TrackUploadGroupNotification extends BaseNotification {

    private static TrackUploadGroupNotification mTrackUploadGroupNotification;
    /**
     * Running total shared by every notify call until onClear sets it to zero.
     */
    private int mTracksCount;

    private TrackUploadGroupNotification(Context context) {
        super(context, NotificationDescriptor.UPLOAD_TRACK_GROUP, R.string.backend_upload_group_finished,
            R.string.backend_upload_title, R.mipmap.ic_launcher_notification, R.mipmap.ic_cloud_upload);
    }

    public static TrackUploadGroupNotification get(Context context) {

        // The first caller's context is kept for the life of the instance.
        if (mTrackUploadGroupNotification == null) {
            mTrackUploadGroupNotification = new TrackUploadGroupNotification(context);
        }
        return mTrackUploadGroupNotification;
    }

    @Override
    protected List<Intent> getIntents() {
        return null;
    }

    @Override
    protected boolean isNotificationVisible() {
        return Settings.get(getContext()).isUploadFinishedPushNotification();
    }

    @Override
    protected void onNotifyFinish() {
    }

    @Override
    protected void onClear() {
        mTracksCount = 0;
    }

    /**
     * Example: notify(2) and then notify(3) display 5 tracks until onClear runs.
     */
    public void notify(int tracksCount) {
        if (!isNotificationVisible()) {
            return;
        }
        mTracksCount += tracksCount;
        setNotification(String.format(getContext().getResources().getString(R.string.backend_upload_group_finished), mTracksCount));
    }

}
