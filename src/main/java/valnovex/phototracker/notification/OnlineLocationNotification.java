/*
 * Sets up the ongoing notification for the location-sharing service. It reuses the shared
 * GPS_CURRENT_LOCATION_SERVICE_LIVE descriptor and supplies a start screen intent for taps. It is
 * always reported visible and has no clear or finish work.
 */
package valnovex.phototracker.notification;

import android.app.Service;
import android.content.Intent;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;

/**
 * Ongoing notification of the service sharing the user's location; a tap opens the start screen.
 */
public class OnlineLocationNotification extends BaseNotification {

    /**
     * The shared static descriptor is passed itself, not a copy, so every instance is posted with
     * id 7 on the service channel.
     */
    public OnlineLocationNotification(Service service) {
        super(service
            , NotificationDescriptor.GPS_CURRENT_LOCATION_SERVICE_LIVE
            , StringUtils.EMPTY_STRING
            , service.getString(R.string.app_name)
            , R.mipmap.ic_launcher_notification
            , R.drawable.ic_start_online_location
            , true);
    }

    @Override
    protected List<Intent> getIntents() {
        // The single intent is built from getContext() each time the list is requested.
        return ListUtils.createSingeObjectList(StartScreenActivity.newIntent(getContext()));
    }

    /**
     * Visibility is an unconditional true, because this service notification keeps no state that
     * could hide it.
     */
    @Override
    protected boolean isNotificationVisible() {
        return true;
    }

    /**
     * Both hooks are empty because the class holds no fields of its own, so there is nothing to
     * reset on clear or after notify.
     */
    @Override
    protected void onClear() {
    }

    @Override
    protected void onNotifyFinish() {
    }
}
