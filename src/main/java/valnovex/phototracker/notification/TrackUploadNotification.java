/*
 * Progress notification shown while tracks are uploaded, held as one shared instance per process.
 * The base class gets the upload descriptor, text and title resources, app icon and system upload
 * icon. It has no tap intents, is always visible, and does nothing on clear or finish.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;

public class TrackUploadNotification extends BaseNotification {

    private static TrackUploadNotification mTrackUploadNotification;

    private TrackUploadNotification(Context context) {
        super(context
            , NotificationDescriptor.UPLOAD_TRACK
            , R.string.backend_track_upload_process
            , R.string.backend_track_upload_process_title
            , R.mipmap.ic_launcher_notification
            , android.R.drawable.stat_sys_upload
        );
    }

    /**
     * Creates the instance lazily on the first call; the context passed then is the one kept, and
     * later calls ignore their argument.
     */
    public static TrackUploadNotification get(Context context) {
        if( mTrackUploadNotification == null ) {
            mTrackUploadNotification = new TrackUploadNotification(context);
        }
        return mTrackUploadNotification;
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
    protected void onClear() {
    }

    @Override
    protected void onNotifyFinish() {
    }

}
