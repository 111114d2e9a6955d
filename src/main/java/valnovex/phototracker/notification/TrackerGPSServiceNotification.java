/*
 * Sets up the ongoing notification of the recording service using the shared GPS_SERVICE
 * descriptor. A tap opens TrackRunningPagerActivity; visibility is always true and the clear and
 * finish hooks do nothing.
 */
package valnovex.phototracker.notification;

import android.app.Service;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;

/**
 * Ongoing notification of the recording service; a tap opens the running track.
 */
public class TrackerGPSServiceNotification extends BaseNotification {

    public TrackerGPSServiceNotification(Service service) {
        // The shared descriptor is passed directly, so every instance posts with id 6, unlike the
        // live notification's fresh copy.
        super(service
            , NotificationDescriptor.GPS_SERVICE
            , StringUtils.EMPTY_STRING
            , service.getString(R.string.app_name)
            , R.mipmap.ic_launcher_notification
            , R.mipmap.ic_notification
            , true);
    }

    @Override
    protected List<Intent> getIntents() {
        // The intent is built anew from getContext() on each call.
        return ListUtils.createSingeObjectList(TrackRunningPagerActivity.newIntent(getContext()));
    }

    @Override
    protected boolean isNotificationVisible() {
        // Visibility is an unconditional true; no state hides it.
        return true;
    }

    @Override
    protected void onClear() {
    }

    @Override
    protected void onNotifyFinish() {
    }
}
