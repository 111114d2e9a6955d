/*
 * Keeps the current user's location updated on the server while running. A start command first
 * clears the stored server location, then starts a timer. The timer puts the service in the
 * foreground and, one second later and then every configured interval, asks the GPS provider for
 * one fix and uploads it. uploadMyUserLocation allows at most one upload per interval, using
 * mLastUploadTimeStamp shared by the timer path and locationChanged. Stopping cancels the timer
 * and clears the server location; onDestroy also turns the GPS provider off.
 */
package valnovex.phototracker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.UserLocationStopTask;
import valnovex.phototracker.backend.UserLocationUploadTask;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.notification.NotificationDescriptor;
import valnovex.phototracker.notification.OnlineLocationNotification;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.Utils;

public class MyOnlineLocationService extends Service {

    private final static String TAG = "MyOnlineLocationService";
    /**
     * Built in onCreate from the current settings, so a change of provider setting takes effect
     * only when the service is recreated.
     */
    private GPSBaseProvider mGPSProvider;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Read only by the deprecated averaging method.
     */
    private final static int GET_LOCATION_COUNT = 3;
    private Timer mTimer;
    private TimerTask mTimerTask;

    /**
     * Set when an upload is started, before the result is known, so a failed upload still blocks
     * the next one for a full interval.
     */
    private Date mLastUploadTimeStamp;
    /**
     * Set only from the upload success callback.
     */
    private TrackLocation mLastUploadTrackLocation;
    private OnlineLocationNotification mOnlineLocationNotification;

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, MyOnlineLocationService.class);
    }

    public MyOnlineLocationService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public MyOnlineLocationService getService() {
            return MyOnlineLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mGPSProvider = GPSBaseProvider.buildGPSProvider(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Passes no callback, so clearing here never restarts the timer.
        clearUserLocation(null);
        if (!Utils.isNull(mTimer))
            mTimer.cancel();
        mGPSProvider.turnOffGPSLocation();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            // The server-side location is cleared first, and the timer starts after that
            // finishes, whether or not clearing worked: the first upload replaces the old
            // location anyway. With no current user the timer never starts.
            clearUserLocation(new UserLocationStopTask.OnFinished() {
                @Override
                public void onCompleted() {
                    startTimer();
                }

                @Override
                public void onFailed(String error) {
                    startTimer();
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "onStartCommand: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        // START_STICKY lets the system recreate the service after it is killed. Each new start
        // command clears the server location again and restarts the timer.
        return START_STICKY;
    }

    /**
     * Leaves the GPS provider running; it is turned off only in onDestroy.
     */
    public void stopService() {
        preStopService();
        stopSelf();
    }

    private void preStopService(){
        if (!Utils.isNull(mTimer)) {
            mTimer.cancel();
        }
        clearUserLocation(null);
    }

    /**
     * The callback may be null, as it is from onDestroy and preStopService. Without a current user
     * no request is sent and the callback is never invoked.
     */
    private void clearUserLocation(UserLocationStopTask.OnFinished onFinished) {
        CurrentUser currentUserHelper = CurrentUser.get(getApplicationContext());
        if (Utils.isNull(currentUserHelper.getCurrentUser()))
            return;

        new UserLocationStopTask(getApplicationContext(), onFinished).executeAsync();
    }

    // interval setting is in minutes
    private long getUploadLocationTimerInterval() {
        // Example: a setting of 0.5 gives 30000 ms, and 2 gives 120000 ms.
        return (long) (Settings.get(getApplicationContext()).getOnlineUserLocationUploadInterval() * 60000.0);
    }

    /**
     * Cancelling the old timer first keeps repeated start commands from running two upload loops.
     * Timer.schedule runs the task first after 1000 ms, then with fixed delay. An interval of 0
     * makes schedule throw IllegalArgumentException.
     */
    private void startTimer() {
        if (!Utils.isNull(mTimer))
            mTimer.cancel();
        mTimer = new Timer();
        initializeTimerTask();
        mTimer.schedule(mTimerTask, 1000, getUploadLocationTimerInterval());
    }

    private void initLiveNotification() {
        mOnlineLocationNotification = new OnlineLocationNotification(this);
        updateLiveNotification();
    }

    /**
     * Builds the notification and enters the foreground once per timer start, not on each tick.
     * The task body runs on the Timer thread, and the location callback runs on whatever thread
     * the provider delivers on.
     */
    private void initializeTimerTask() {
        initLiveNotification();
        ServiceUtils.startForegroundLocation(this, NotificationDescriptor.GPS_CURRENT_LOCATION_SERVICE_LIVE.getId(),
                mOnlineLocationNotification.getStubNotification());
        mTimerTask = new TimerTask() {
            public void run() {
                retrieveLocation(new TrackLocation.TrackLocationListener() {
                    @Override
                    public void onLocationChanged(TrackLocation trackLocation) {
                        try {
                            if (Utils.isNull(trackLocation))
                                return;
                            uploadMyUserLocation(trackLocation);
                        } catch (Exception e) {
                            Log.e(TAG, "TimerTask: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                            Settings.get(getApplicationContext()).setLastErrorException(
                                    ExceptionHelper.getBackendException("Online location error:\n", e));
                        }
                        // Refreshed after every fix, including when the upload was skipped by the
                        // throttle or threw.
                        updateLiveNotification();
                    }
                });
            }
        };
    }

    @Deprecated
    private void retrieveAverageLocation(TrackLocation.TrackLocationListener listener) {
        final double[] longitude = {0};
        final double[] latitude = {0};
        final double[] altitude = {0};
        final AtomicInteger counter = new AtomicInteger(GET_LOCATION_COUNT);
        for (int i = 0; i < GET_LOCATION_COUNT; i++) {
            mGPSProvider.retrieveCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (Utils.isNull(location))
                        return;
                    longitude[0] = longitude[0] + location.getLongitude();
                    latitude[0] = latitude[0] + location.getLatitude();
                    altitude[0] = altitude[0] + location.getAltitude();
                    locationChanged(location);
                    int currentCount = counter.decrementAndGet();
                    if (currentCount == 0) {
                        longitude[0] = longitude[0] / GET_LOCATION_COUNT;
                        latitude[0] = latitude[0] / GET_LOCATION_COUNT;
                        altitude[0] = altitude[0] / GET_LOCATION_COUNT;
                        TrackLocation trackLocation = new TrackLocation(
                                longitude[0], latitude[0], altitude[0],
                                0.0, Calendar.getInstance().getTime());
                        listener.onLocationChanged(trackLocation);
                    }
                }
            });
        }
    }

    /**
     * Each fix first goes through locationChanged, which may upload it if that setting is on. The
     * listener's own upload then usually hits the throttle, since the timestamp was just set, so
     * one fix yields at most one upload.
     */
    private void retrieveLocation(TrackLocation.TrackLocationListener listener) {
        mGPSProvider.retrieveCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (Utils.isNull(location))
                    return;
                locationChanged(location);
                // Stamped with the current time rather than the fix's own time.
                TrackLocation trackLocation = new TrackLocation(
                        location.getLongitude(), location.getLatitude(), location.getAltitude(),
                        location.getAccuracy(), Calendar.getInstance().getTime());
                listener.onLocationChanged(trackLocation);
            }
        });
    }

    /**
     * Uploads only when the on-location-changed setting is enabled, and then still subject to the
     * same throttle as the timer path.
     */
    public void locationChanged(Location location) {
        try {
            if (Utils.isNull(location))
                return;
            if (!Settings.get(getApplicationContext()).isOnLocationChanged())
                return;

            TrackLocation trackLocation = new TrackLocation(location, Calendar.getInstance().getTime());

            uploadMyUserLocation(trackLocation);
        } catch (Exception e) {
            Log.e(TAG, "onLocationChanged: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Example with a 60000 ms interval and the last upload at 100000: a call at 150000 gives 50000
     * < 60000 and returns, while a call at 170000 proceeds. The first upload after the service is
     * created has no timestamp and always proceeds if a user is logged in.
     */
    private void uploadMyUserLocation(TrackLocation trackLocation) {
        if (Utils.isNull(trackLocation))
            return;

        Date curTimeStamp = Calendar.getInstance().getTime();
        // skip upload if the previous one was less than an interval ago
        if (!Utils.isNull(getLastUploadTimeStamp())) {
            if ((curTimeStamp.getTime() - getLastUploadTimeStamp().getTime()) <
                    getUploadLocationTimerInterval()) {
                return;
            }
        }

        CurrentUser currentUserHelper = CurrentUser.get(getApplicationContext());
        User user = currentUserHelper.getCurrentUser();
        if (Utils.isNull(user))
            return;

        // Set only once a user exists, so a missing user does not start a throttle window.
        setLastUploadTimeStamp(curTimeStamp);

        UserLocation userLocation = trackLocation.toUserLocation(user.getUUID());

        new UserLocationUploadTask(userLocation, getApplicationContext(), new UserLocationUploadTask.OnFinished() {
            @Override
            public void onCompleted(UserLocation userLocation) {
                // onFailed is empty, so a failed upload is retried only when the next fix arrives
                // after the interval has passed.
                mLastUploadTrackLocation = trackLocation.clone();
            }

            @Override
            public void onFailed(String error) {

            }
        }).executeAsync();
    }

    public Date getLastUploadTimeStamp() {
        return mLastUploadTimeStamp;
    }

    public void setLastUploadTimeStamp(Date lastUploadTimeStamp) {
        mLastUploadTimeStamp = lastUploadTimeStamp;
    }

    /**
     * Does nothing until initLiveNotification has run, which happens only when the timer starts.
     */
    private void updateLiveNotification() {
        if (Utils.isNull(mOnlineLocationNotification))
            return;

        mOnlineLocationNotification.notify(getApplicationContext().getResources()
                .getString(R.string.online_location_process_title_text));
    }

}
