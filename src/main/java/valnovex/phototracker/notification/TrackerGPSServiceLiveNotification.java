/*
 * Sets up the ongoing notification for live uploading of the running track; a tap leads to
 * TrackRunningPagerActivity. It differs from TrackerGPSServiceNotification mainly by taking a
 * fresh copy of GPS_SERVICE, so it never shares that notification's id.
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
 * Ongoing notification shown while the running track is uploaded live; a tap opens it.
 */
public class TrackerGPSServiceLiveNotification extends BaseNotification {

    /**
     * Each instance copies GPS_SERVICE, getting a new id from 1000 upward on the service channel
     * instead of id 6, which the recording notification uses. Two instances therefore also get
     * different ids.
     */
    public TrackerGPSServiceLiveNotification(Service service) {
        super(service
            , new NotificationDescriptor(NotificationDescriptor.GPS_SERVICE)
            , StringUtils.EMPTY_STRING
            , service.getString(R.string.app_name)
            , R.mipmap.ic_launcher_notification
            , R.mipmap.ic_start_online
            , true);
    }

    @Override
    protected List<Intent> getIntents() {
        // The tap target is the same running-track screen the recording notification opens.
        return ListUtils.createSingeObjectList(TrackRunningPagerActivity.newIntent(getContext()));
    }

    @Override
    protected boolean isNotificationVisible() {
        // Visibility is an unconditional true; nothing here hides the notification.
        return true;
    }

    /**
     * Both hooks are empty since the class keeps no state to reset.
     */
    @Override
    protected void onClear() {
    }

    @Override
    protected void onNotifyFinish() {
    }
}
