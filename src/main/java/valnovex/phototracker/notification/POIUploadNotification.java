/*
 * Progress notification shown while POIs are uploaded, held as one shared instance per process.
 * The base class gets the upload descriptor, text and title resources, app icon and system upload
 * icon. It has no tap intents, is always visible, and does nothing on clear or finish.
 */
package valnovex.phototracker.notification;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.Utils;

public class POIUploadNotification extends BaseNotification {

    private static POIUploadNotification mPOIUploadNotification;

    private POIUploadNotification(Context context) {
        super(context
            , NotificationDescriptor.UPLOAD_POI
            , R.string.backend_poi_upload_process
            , R.string.backend_track_upload_process_title
            , R.mipmap.ic_launcher_notification
            , android.R.drawable.stat_sys_upload);
    }

    /**
     * Creates the instance lazily on the first call; the context passed then is the one kept, and
     * later calls ignore their argument.
     */
    public static POIUploadNotification get(Context context) {
        if( Utils.isNull(mPOIUploadNotification)) {
            mPOIUploadNotification = new POIUploadNotification(context);
        }
        return mPOIUploadNotification;
    }

    @Override
    protected List<Intent> getIntents() {
        // Null means no intents are supplied for opening activities from this notification.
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
