package valnovex.phototracker.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.UUID;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Static class to help start {@link TrackerGPSService}
 */
public class TrackerGPSServiceHelper {

    /**
     * start {@link MyOnlineLocationService}
     */
    public static void startOnlineLocationService(Activity activity) {

        // A null activity makes this a silent no-op, with no dialog and no service start.
        if (Utils.isNull(activity)) {
            return;
        }

        // Passing false lets this call show the location settings dialog when both GPS and network
        // providers are off; the service is then not started.
        if (!TrackerLocationServicesHelper.checkLocationServices(activity, false)) {
            return;
        }

        /** if already started, do nothing **/
        if (ServiceUtils.isServiceRunning(activity, MyOnlineLocationService.class)) {
            return;
        }

        final User currentUser = CurrentUser.get(activity).getCurrentUser();

        /** do nothing if lack of internet connection or currentUser is null or access denied, do nothing **/
        if (!ConnectivityStatus.isConnected(activity) ||
            Utils.isNull(currentUser) ||
            Settings.get(activity).isAccessDenied()) {
            return;
        }

        /** do not show track activity **/
        startService(MyOnlineLocationService.newIntent(activity), activity, false);
    }

    /**
     * start {@link TrackerGPSService} depending on service maybe {@link TrackerGPSService#newIntent(UUID, Context)}, {@link TrackerGPSService#newIntent(Track.TrackTypes, Context)} or {@link MyOnlineLocationService#newIntent(Context)}
     *
     * @param serviceIntent service intent
     * @param activity activity
     * @param startTrack whether show track activity
     */
    private static void startService(Intent serviceIntent, Activity activity, boolean startTrack) {
        // From Android 8.0 (API 26) on, this is the required way to start a service that must run
        // in the foreground; the started service then has to call startForeground shortly
        // afterwards or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.startForegroundService(serviceIntent);
        } else {
            activity.startService(serviceIntent);
        }

        // The track screen is opened right after the start request is handed off, without waiting
        // for the service to be up.
        if (startTrack) {
            startTrackActivity(activity);
        }
    }

    /**
     * start {@link TrackerGPSService}
     *
     * @param trackId track id
     * @param activity activity
     */
    public static void startService(UUID trackId, Activity activity) {
        // Defaults to opening the track screen.
        startService(trackId, activity, true);
    }

    /**
     * start {@link TrackerGPSService}
     *
     * @param trackId track id
     * @param activity activity
     * @param startTrack should track activity be shown
     */
    public static void startService(UUID trackId, Activity activity, boolean startTrack) {
        startService(TrackerGPSService.newIntent(trackId, activity), activity, startTrack);
    }

    /**
     * start {@link TrackerGPSService}
     *
     * @param trackType track type
     * @param activity activity
     */
    public static void startService(final Track.TrackTypes trackType, Activity activity) {
        // Always opens the track screen.
        startService(TrackerGPSService.newIntent(trackType, activity), activity, true);
    }

    /**
     * start {@link SyncService}
     *
     * @param activity activity
     */
    public static void startSyncService(Activity activity) {
        startSyncService(false, activity);
    }

    /**
     * start {@link SyncService}
     * @param forceReload force reload
     * @param activity activity
     */
    public static void startSyncService(boolean forceReload, Activity activity) {
        if (Utils.isNull(activity)) {
            return;
        }

        /** if already started, do nothing **/
        if (ServiceUtils.isServiceRunning(activity, SyncService.class)) {
            return;
        }

        final User currentUser = CurrentUser.get(activity).getCurrentUser();

        /** do nothing if lack of internet connection or currentUser is null or access denied, do nothing **/
        if (!ConnectivityStatus.isConnected(activity) ||
            Utils.isNull(currentUser) ||
            Settings.get(activity).isAccessDenied()) {
            return;
        }

        Intent intent = SyncService.newIntent(activity);
        // Plain string key; whatever reads this extra must use the same literal.
        intent.putExtra("EXTRA_FORCE_RELOAD", forceReload);

        startService(intent, activity, false);
    }

    /** start {@link valnovex.phototracker.activity.TrackRunningPagerActivity} **/
    public static void startTrackActivity(Activity activity) {
        if (Utils.isNull(activity)) {
            return;
        }
        activity.startActivity(TrackRunningPagerActivity.newIntent(activity));
    }

    /** start {@link valnovex.phototracker.activity.TrackRunningPagerActivity} for result **/
    public static void startTrackActivityForResult(Activity activity, int requestCode) {
        if (Utils.isNull(activity)) {
            return;
        }
        activity.startActivityForResult(TrackRunningPagerActivity.newIntent(activity), requestCode);
    }
}
