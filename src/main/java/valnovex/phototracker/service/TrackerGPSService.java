/*
 * Records a GPS track as an Android service and keeps the stored and uploaded copies of that track
 * up to date. onStartCommand resumes a track from the database or creates a new one. startTimer
 * then schedules a TimerTask that asks the GPS provider for one fix per interval and runs
 * processTrackLocation on it. Each tick also refreshes the notifications and advances two
 * counters: one starts a retried database save, and for online tracks the other starts a server
 * upload plus a photo-cloud upload. The current track, those counters, the upload flag and the
 * upload task references are shared by the timer thread, the GPS callbacks, the upload callbacks
 * and bound clients, which reach the public methods through LocalBinder. The track must be set
 * before startTimer, because initializeTimerTask reads it.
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
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncDownloadLiveTrackTask;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.TrackUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrUploadTask;
import valnovex.phototracker.googlephotos.GooglePhotosHelper;
import valnovex.phototracker.googlephotos.GooglePhotosUploadTask;
import valnovex.phototracker.mailru.MailRUHelper;
import valnovex.phototracker.mailru.MailRUUploadTask;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationDescriptor;
import valnovex.phototracker.notification.TrackerGPSServiceLiveNotification;
import valnovex.phototracker.notification.TrackerGPSServiceNotification;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.ExceptionHelper;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKHelper;
import valnovex.phototracker.vk.VKUploadPhotosHelper;

/**
 * Foreground location service that owns one current Track at a time; clients may start it with an
 * intent from one of the newIntent factories or bind to it for direct calls.
 */
@SuppressWarnings("WeakerAccess")
public class TrackerGPSService extends Service {
    private static final String TAG = "TrackerGPSService";

    /**
     * Set under the service monitor in uploadCurrentTrack and cleared from upload callbacks on
     * other threads, so it is volatile for the timer thread that reads it before each save.
     */
    volatile boolean mUploadCurrentTrackToTravelTrackerInProcess;

    /**
     * Created again on each initializeTimerTask call; updateNotification writes the running
     * duration, distance and altitude into it on every tick.
     */
    TrackerGPSServiceNotification mTrackerGPSServiceNotification;
    /**
     * Exists only while the track is online: created by initLiveNotification and cancelled and set
     * to null by switchToOfflineMode.
     */
    TrackerGPSServiceLiveNotification mTrackerGPSServiceLiveNotification;

    /**
     * Serializable UUID extra; when present, onStartCommand resumes that stored track instead of
     * creating one.
     */
    private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
    /**
     * Serializable Track.TrackTypes extra, applied by updateTrackType to both resumed and new
     * tracks.
     */
    private static final String EXTRA_TRACK_TYPE = "phototracker.track_type";

    /**
     * Replaced on every startTimer call; cancelled in onDestroy and preStopService so no tick runs
     * after the service stops.
     */
    private Timer mTimer;

    private Track mCurrentTrack;
    /**
     * Last point of the track as the server returned it, set after each successful
     * upload-then-download round.
     */
    private TrackLocation mLastTrackLocationSynced;

    private TimerTask mTimerTask;

    /**
     * Each photo-cloud task reference is non-null from its start until its finish callback clears
     * it, and the matching isUpload...InProcess method relies on that.
     */
    private FlickrUploadTask mFlickrUploadTask;
    private MailRUUploadTask mMailRUUploadTask;
    private VKUploadPhotosHelper mVKUploadTask;
    private GooglePhotosUploadTask mGooglePhotosUploadTask;

    /**
     * Built in onCreate and switched off in onDestroy and preStopService; every location request
     * in this class goes through it.
     */
    private GPSBaseProvider mGPSProvider;

    // flag for GPS status
    private boolean isGPSEnabled = false;

    // flag for network status
    private boolean isNetworkEnabled = false;

    // flag for location availability
    private boolean canGetLocation = false;

    /**
     * Target time between regular database saves, in milliseconds; getUpdateDbIntervalCounter
     * turns it into a number of timer ticks.
     */
    private static final int UPDATE_DB_INTERVAL = 60 * 1000;
    /**
     * Delay before the first timer tick, in milliseconds.
     */
    private static final int DELAY_INTERVAL = 3000;
    /**
     * With the 500 ms wait below, a save that fails every attempt holds the timer thread for up to
     * 5 × 500 = 2500 ms.
     */
    private static final int ATTEMPT_UPDATE_DB_COUNT = 5;
    private static final int ATTEMPT_UPDATE_DB_WAIT_INTERVAL = 500;
    /**
     * Number of fixes averaged by retrieveAverageLocation.
     */
    @Deprecated
    private static final int GET_LOCATION_NUMBERS = 3;

    private final IBinder mBinder = new LocalBinder();

    /**
     * Timer ticks since the last database save, or since the last save made by forceWriteToDb or a
     * live upload.
     */
    private int mUpdateDbCounter = 0;
    /**
     * Timer ticks since the last live upload, counted even while the track is offline.
     */
    private int mLiveUploadCurrentCounter = 0;
    /**
     * Written only by setAccuracy, which retrieveAverageLocation calls with the mean accuracy of
     * its fixes.
     */
    private double mAccuracy = 0;

    /**
     * Returns the tick period in milliseconds. It starts from the walk setting and uses the
     * setting for the current track's type when a track exists. A type that has no case keeps the
     * walk value. The settings are in seconds, so a value of 10 gives 10000 ms. The value must be
     * positive, because it is used as a Timer period and as a divisor.
     */
    private long getUpdateInterval() {
        long timerInterval = Settings.get(getApplicationContext()).getWalkTimerInterval();
        if( !Utils.isNull(getCurrentTrack()) ) {
            switch (getCurrentTrack().getTrackType()) {
                case WALK_TRACK_TYPE:
                    timerInterval = Settings.get(getApplicationContext()).getWalkTimerInterval();
                    break;
                case BIKE_TRACK_TYPE:
                    timerInterval = Settings.get(getApplicationContext()).getBikeTimerInterval();
                    break;
                case RUN_TRACK_TYPE:
                    timerInterval = Settings.get(getApplicationContext()).getRunTimerInterval();
                    break;
                case SKI_TRACK_TYPE:
                    timerInterval = Settings.get(getApplicationContext()).getSkiTimerInterval();
                    break;
                case CAR_TRACK_TYPE:
                    timerInterval = Settings.get(getApplicationContext()).getCarTimerInterval();
                    break;
                case TRAIN_TRACK_TYPE:
                    timerInterval = Settings.get(getApplicationContext()).getTrainTimerInterval();
                    break;
                case OTHER_TRACK_TYPE:
                    timerInterval = Settings.get(getApplicationContext()).getOtherTimerInterval();
                    break;
            }
        }
        return timerInterval * 1000;
    }

    private void incrementUpdateDbCounter() {
        mUpdateDbCounter++;
    }

    private void clearUpdateDbCounter() {
        mUpdateDbCounter = 0;
    }

    private void incrementLiveUploadCurrentCounter() {
        mLiveUploadCurrentCounter++;
    }

    private void clearLiveUploadCurrentCounter() {
        mLiveUploadCurrentCounter = 0;
    }

    private long getLiveUploadIntervalCounter() {
        // Turns the live-upload interval from minutes into ticks with integer division. For
        // example, 5 minutes with a 10 s tick gives 300000 / 10000 = 30, so an upload starts on
        // the 31st tick.
        return (long)(Settings.get(getApplicationContext()).getUploadOnlineInterval() * 1000d * 60) / getUpdateInterval();
    }

    private long getUpdateDbIntervalCounter() {
        // Example: a 10 s tick gives 60000 / 10000 = 6, so a save happens on the 7th tick. A tick
        // longer than 60 s gives 0, so a save happens on every tick.
        return UPDATE_DB_INTERVAL / getUpdateInterval();
    }

    /**
     * Binder giving clients access to the service
     */
    public class LocalBinder extends Binder {
        /**
         * Same-process clients cast the IBinder returned by onBind to this class and call this
         * method to reach stopTrackService, the online/offline switches and the force methods.
         */
        public TrackerGPSService getService() {
            return TrackerGPSService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Intent that resumes the stored track with this UUID.
     */
    public static Intent newIntent(UUID uuid, Context context) {
        Intent intent = new Intent(context, TrackerGPSService.class);
        intent.putExtra(EXTRA_TRACK_UUID, uuid);
        return intent;
    }

    /**
     * Intent with no extras: onStartCommand resumes the database's not-ended track if there is
     * one, and otherwise creates a new track.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, TrackerGPSService.class);
    }

    /**
     * Intent that starts a new track, or resumes a not-ended one, and gives it this type.
     */
    public static Intent newIntent(Track.TrackTypes trackTypes, Context context) {
        Intent intent = new Intent(context, TrackerGPSService.class);
        intent.putExtra(EXTRA_TRACK_TYPE, trackTypes);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here and not in onStartCommand, because onStartCommand can run many times on one
        // instance while onCreate runs once.
        mGPSProvider = GPSBaseProvider.buildGPSProvider(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // Stops the ticks and the GPS. The track's end time is written only by preStopService, not
        // here.
        if( !Utils.isNull(mTimer) ) {
            mTimer.cancel();
        }
        mGPSProvider.turnOffGPSLocation();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // The track UUID comes from the intent first, then from the database's not-ended track,
        // and if neither exists a new track is created below.
        UUID uuid = null;

        if( !Utils.isNull(intent) ) {
            uuid = (UUID)intent.getSerializableExtra(EXTRA_TRACK_UUID);
            if( !Utils.isNull(uuid) ) {
                Log.i(TAG, "Resuming track recording by user: " + uuid.toString());
            }
        }
        // With START_STICKY the system may recreate the service with a null intent, so this
        // fallback is what lets recording continue after the process is killed.
        if( Utils.isNull(uuid) ) {
            // in case system restores the service after service crash
            Track track = TrackDbHelper.get(getApplicationContext()).getNotEndedTrack();
            if( !Utils.isNull(track) ) {
                uuid = track.getUUID();
                if( !Utils.isNull(uuid) ) {
                    Log.i(TAG, "Resuming track recording after service crash: " + uuid.toString());
                }
            }
        }
        try {
            if (!Utils.isNull(uuid)) {
                setCurrentTrack(TrackDbHelper.get(getApplicationContext()).getTrack(uuid));
                // Clears the end time and marks the track as not synced, so the resumed track is
                // open again and will be sent to the server again.
                getCurrentTrack().setEndTime(null);
                getCurrentTrack().setSync(DbSchema.NOT_SYNC);
                // Tracks stored without an owner take the signed-in user's UUID, when a user
                // exists.
                if( Utils.isNull(getCurrentTrack().getUserUUID()) ) {
                    User currentUser = CurrentUser.get(getApplicationContext()).getCurrentUser();
                    if (!Utils.isNull(currentUser)) {
                        getCurrentTrack().setUserUUID(currentUser.getUUID());
                    }
                }
                // The type is applied before the save so that a type passed with the intent is
                // stored, and so that getUpdateInterval in startTimer uses it.
                updateTrackType(intent);
                updateCurrentTrack();
            } else {
                // A new track starts now in the device's time zone, open, active, offline and
                // unsynced, with the default access type from settings, and is inserted before the
                // timer starts.
                Track track = new Track();
                track.setStartTime(Calendar.getInstance().getTime());
                track.setEndTime(null);
                track.setActive(DbSchema.ACTIVE);
                track.setTimeZone(TimeZone.getDefault().getID());
                track.setSync(DbSchema.NOT_SYNC);
                track.setOnline(DbSchema.OFFLINE);
                track.setAccessType(Settings.get(getApplicationContext()).getTrackAccessTypeDefault());
                User currentUser = CurrentUser.get(getApplicationContext()).getCurrentUser();
                if( !Utils.isNull(currentUser) ) {
                    track.setUserUUID(currentUser.getUUID());
                }
                setCurrentTrack(track);
                updateTrackType(intent);
                TrackDbHelper.get(getApplicationContext()).insert(getCurrentTrack());
            }

            // Any exception above, including one thrown while loading or saving the track, is only
            // logged, and the timer is then not started.
            startTimer();
        } catch(Exception e) {
            Log.e(TAG, "onStartCommand: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return START_STICKY;
    }

    private void startTimer() {
        // A cancelled java.util.Timer cannot be scheduled again, so any earlier timer is cancelled
        // and a new one is made.
        if( !Utils.isNull(mTimer) ) {
            mTimer.cancel();
        }
        // set a new Timer
        mTimer = new Timer();
        initializeTimerTask();
        // The period is read once here, so a later change to the interval setting or to the track
        // type affects the ticks only after startTimer runs again.
        mTimer.schedule(mTimerTask, DELAY_INTERVAL, getUpdateInterval());
    }

    // stops the timer, running uploads and GPS, then saves the track end time
    private void preStopService() {
        // The timer is cancelled first so that no tick can add a point after the end time is
        // written below.
        if( !Utils.isNull(mTimer) ) {
            mTimer.cancel();
        }
        if( isUploadCurrentTrackToFlickrInProcess() ) {
            mFlickrUploadTask.cancel(true);
        }
        if( isUploadCurrentTrackToMailRUInProcess() ) {
            mMailRUUploadTask.cancel(true);
        }
        mGPSProvider.turnOffGPSLocation();
        // save end time of the track
        getCurrentTrack().setEndTime(Calendar.getInstance().getTime());
        // This save is not retried and not wrapped, so a database exception reaches the caller of
        // stopTrackService before stopSelf runs.
        updateCurrentTrack();
    }

    public void stopTrackService() {
        preStopService();
        stopSelf();
    }

    private void updateCurrentTrackWithAttempts() {
        // Regular saves are skipped while the server upload or the Flickr upload is running; the
        // tick counter is still cleared afterwards, so the save waits for the next full interval.
        if(isUploadCurrentTrackInProcess() ) {
            return; // skip regular saving to db while upload is in process
        }
        // Tries up to ATTEMPT_UPDATE_DB_COUNT times and stops at the first success. Only the
        // retries that succeed are logged as successes.
        for(int i=1; i<=ATTEMPT_UPDATE_DB_COUNT; i++) {
            try {
                updateCurrentTrack();
                if( i>1 ) Log.i(TAG, "Update db attempt: " + i + ": Success");
                break;
            } catch(Exception e) {
                Log.e(TAG, "Update db attempt: " + i + ":\n" + e.getMessage() + "\n" + Debug.getStackTrace(e));
                try {
                    // Object.wait needs the monitor. Waiting releases it, so uploadCurrentTrack's
                    // synchronized block can still run during the pause.
                    synchronized (this) {
                        this.wait(ATTEMPT_UPDATE_DB_WAIT_INTERVAL);
                    }
                } catch (InterruptedException ie) {
                    // An interrupted wait just moves on to the next attempt.
                    continue;
                }
                continue;
            }
        }
    }

    private void updateCurrentTrack() {
        // The in-memory points are marked saved only when the update reports success. Exceptions
        // are not caught here, and callers decide whether to retry or log.
        if(TrackDbHelper.get(getApplicationContext()).update(getCurrentTrack(), false) ) {
            // mark all track locations as saved
            for (TrackLocation trackLoc : getCurrentTrack().getTrackData()) {
                if( !trackLoc.isSaved() ) {
                    trackLoc.setSaved(true);
                }
            }
        }
    }

    @Deprecated public double getAccuracy() {
        return mAccuracy;
    }

    @Deprecated public void setAccuracy(double accuracy) {
        mAccuracy = accuracy;
    }

    private void initializeTimerTask() {
        // The live notification is created only for a track that is already online;
        // switchToOnlineMode creates it later otherwise.
        if( getCurrentTrack().isOnline() ) {
            initLiveNotification();
        }
        initNotification();

        // Runs the service in the foreground under the GPS_SERVICE notification id with the stub
        // notification, before the first tick.
        ServiceUtils.startForegroundLocation(TrackerGPSService.this, NotificationDescriptor.GPS_SERVICE.getId(), mTrackerGPSServiceNotification.getStubNotification());

        // Restarts the save count so that the first periodic save comes a full interval after the
        // timer starts.
        clearUpdateDbCounter();

        mTimerTask =  new TimerTask() {
            @Override
            public void run() {
                // Each tick asks for one fix, and all the work below runs in the location
                // callback, not on the timer thread itself.
                retrieveLocation(new TrackLocation.TrackLocationListener() {
                    @Override
                    public void onLocationChanged(TrackLocation trackLocation) {
                        try {
                            // A tick that finds no current track, or one that is not running,
                            // stops the service instead of adding points.
                            if (Utils.isNull(getCurrentTrack()) || !getCurrentTrack().isRunning()) {
                                // no running track - stop the service
                                stopSelf();
                                return;
                            }
                            // retrieveLocation has already passed this same fix to
                            // locationChanged, so when that path is enabled, the second call here
                            // sees unchanged coordinates and only refreshes the last point's time.
                            processTrackLocation(trackLocation);
                        } catch (Exception e) {
                            Log.e(TAG, "TimerTask.run: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                        }
                        // The notification, counter and save steps run even after a processing
                        // error, because that error is caught above.
                        updateNotification();
                        updateLiveNotification();
                        incrementUpdateDbCounter();
                        if (mUpdateDbCounter > getUpdateDbIntervalCounter()) {
                            updateCurrentTrackWithAttempts();
                            clearUpdateDbCounter();
                        }
                        // This counter rises on every tick, even offline. After switchToOnlineMode
                        // it may already be past its limit, so the first upload can start on the
                        // next tick.
                        incrementLiveUploadCurrentCounter();
                        if (!Utils.isNull(getCurrentTrack())) {
                            if (getCurrentTrack().isOnline()) {
                                if (mLiveUploadCurrentCounter > getLiveUploadIntervalCounter()) {
                                    try {
                                        // Saves before uploading, because uploadCurrentTrack reads
                                        // the track back from the database and would otherwise
                                        // miss points not yet written.
                                        updateCurrentTrackWithAttempts();
                                        clearUpdateDbCounter();
                                        uploadCurrentTrack();
                                        clearLiveUploadCurrentCounter();
                                    } catch (Exception e) {
                                        // Upload errors are stored in settings as the last error.
                                        // The counter is not cleared in that case, so the next
                                        // tick tries again.
                                        Settings.get(getApplicationContext()).setLastErrorException(ExceptionHelper.getBackendException("Live track uploading error:\n", e));
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    private void updateTrackType(Intent intent) {
        if( !Utils.isNull(intent) ) {
            // A missing or null extra leaves the track's current type unchanged.
            Track.TrackTypes trackTypes = (Track.TrackTypes) intent.getSerializableExtra(EXTRA_TRACK_TYPE);
            if( !Utils.isNull(trackTypes) ) {
                getCurrentTrack().setTrackType(trackTypes);
            }
        }
    }

    @Deprecated
    private void retrieveAverageLocation(final TrackLocation.TrackLocationListener listener) {
        // One-element arrays act as mutable sums that the anonymous listener can change, since
        // Java lets it capture only effectively final locals.
        final double[] longitude = {0};
        final double[] latitude = {0};
        final double[] altitude = {0};
        final double[] accuracy = {0};
        // Counts down the fixes still needed. The atomic decrement lets exactly one callback reach
        // zero and report the average, even if callbacks arrive on different threads.
        final AtomicInteger counter = new AtomicInteger(GET_LOCATION_NUMBERS);

        for( int i=0; i<GET_LOCATION_NUMBERS; i++ ) {
            GPSBaseProvider.LocationListener locationListener;
            mGPSProvider.retrieveCurrentGPSLocation( locationListener = new GPSBaseProvider.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // A null fix neither adds to the sums nor counts down, so the listener fires
                    // only after three non-null fixes.
                    if (Utils.isNull(location)) {
                        return;
                    }
                    longitude[0] += location.getLongitude();
                    latitude[0] += location.getLatitude();
                    altitude[0] += location.getAltitude();
                    accuracy[0] += location.getAccuracy();

                    // Each raw fix is also passed to locationChanged, so it may be added as a
                    // point before the average is reported.
                    locationChanged(location);

                    if (counter.decrementAndGet() == 0) {
                        // Every component is a plain mean. For example, latitudes 10.0, 11.0 and
                        // 12.0 give 11.0, and accuracies 6, 9 and 12 give 9.
                        TrackLocation trackLocation = new TrackLocation(longitude[0] /GET_LOCATION_NUMBERS , latitude[0]/GET_LOCATION_NUMBERS, altitude[0]/GET_LOCATION_NUMBERS, accuracy[0]/GET_LOCATION_NUMBERS, Calendar.getInstance().getTime());
                        setAccuracy(accuracy[0] / GET_LOCATION_NUMBERS);
                        listener.onLocationChanged(trackLocation);
                    }
                }
            });
        }
    }

    private void retrieveLocation(final TrackLocation.TrackLocationListener listener) {
        mGPSProvider.retrieveCurrentGPSLocation(new GPSBaseProvider.LocationListener(){

            @Override
            public void onLocationChanged(Location location) {
                if( Utils.isNull(location) ) {
                    return;
                }

                locationChanged(location);
                // The point's time is taken when the callback runs, not from the fix.
                TrackLocation trackLocation = new TrackLocation(location.getLongitude(), location.getLatitude(), location.getAltitude(), location.getAccuracy(), Calendar.getInstance().getTime());
                listener.onLocationChanged(trackLocation);
            }
        });
    }

    private void processTrackLocation(TrackLocation trackLocation) {
        if (!Utils.isNull(getCurrentTrack()) && getCurrentTrack().isRunning() && !Utils.isNull(trackLocation) ) {
            // Fixes flagged as errors are dropped without changing the track.
            if (trackLocation.isErrorLocation()) {
                return;
            }
            // The first point of a track is always stored. Later points are compared with the last
            // stored point.
            TrackLocation oldTrackLocation = getCurrentTrack().getLastTrackItem();

            if( Utils.isNull(oldTrackLocation) ) {
                trackLocation.setSaved(false);
                getCurrentTrack().addTrackItem(trackLocation);
                getCurrentTrack().recalculateTotals();
            } else {
                // An altitude of exactly 0 after a non-zero one keeps the previous altitude. A
                // track whose first altitude is 0 keeps reading 0.
                if( trackLocation.getAltitude() == 0 && oldTrackLocation.getAltitude() != 0 ) {
                    // seems like altitude cannot be calculated
                    trackLocation.setAltitude(oldTrackLocation.getAltitude());
                }
                // Points older than the last stored point are dropped, so the track stays in time
                // order.
                if( trackLocation.getOriginalTime() < oldTrackLocation.getOriginalTime()) {
                    return;
                }
                // same position or moved less than twice the accuracy - only refresh the time of the last point
                if( (oldTrackLocation.getLatitude() == trackLocation.getLatitude() && oldTrackLocation.getLongitude() == trackLocation.getLongitude()) ||
                        !(DistanceUtils.distanceBetween(oldTrackLocation, trackLocation) >= trackLocation.getAccuracy() * 2.0) ) {
                    // The last point stays where it is and only takes the new time, so staying
                    // still makes no new points. Because the test uses a negation, a NaN distance
                    // also takes this branch.
                    oldTrackLocation.setTimeStamp(trackLocation.getTimeStamp());
                } else {
                    // Example: with accuracy 15 m, a move of 20 m is below 30 m and only refreshes
                    // the time, while a move of 35 m adds a point here. The point is marked
                    // unsaved, so the next successful database update marks it saved.
                    trackLocation.setSaved(false);
                    getCurrentTrack().addTrackItem(trackLocation);
                    getCurrentTrack().recalculateTotals();
                }
            }
        }
    }

    public void locationChanged(Location location) {
        try {
            if (Utils.isNull(location) || Utils.isNull(getCurrentTrack())) {
                return;
            }
            // Raw fixes are added to the track only when this setting is on; otherwise the timer
            // tick alone adds points.
            if (!Settings.get(getApplicationContext()).isOnLocationChanged()) {
                return;
            }
            // Wraps the fix with the current time and runs the same filters as the timer path.
            // Exceptions are logged so the GPS callback never throws.
            TrackLocation trackLocation = new TrackLocation(location, Calendar.getInstance().getTime());
            processTrackLocation(trackLocation);
        } catch(Exception e) {
            Log.e(TAG, "locationChanged: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    public Track getCurrentTrack() {
        return mCurrentTrack;
    }

    private void setCurrentTrack(Track currentTrack) {
        mCurrentTrack = currentTrack;
    }

    public boolean isUploadCurrentTrackInProcess() {
        // Only the server upload and the Flickr upload count here. This result is what makes
        // updateCurrentTrackWithAttempts skip the regular save.
        return isUploadCurrentTrackToTravelTrackerInProcess() || isUploadCurrentTrackToFlickrInProcess();
    }

    public void forceUploadCurrentTrack() {
        // Starts an upload at once, whether the track is online or not. Like any upload, it is
        // dropped if a server upload is already running.
        uploadCurrentTrack();
    }

    public void forceWriteToDb() {
        // A single save with no retries, so exceptions reach the caller. Clearing the counter
        // delays the next periodic save by a full interval.
        updateCurrentTrack();
        clearUpdateDbCounter();
    }

    public TrackLocation getLastTrackLocationSynced() {
        return mLastTrackLocationSynced;
    }

    public void switchToOnlineMode() {
        // Saves the flag straight away. Live uploads start when the tick counter next passes
        // getLiveUploadIntervalCounter.
        getCurrentTrack().setOnline(DbSchema.ONLINE);
        updateCurrentTrack();
        initLiveNotification();
    }

    public void switchToOfflineMode(boolean uploadCurrentTrack) {
        getCurrentTrack().setOnline(DbSchema.OFFLINE);
        updateCurrentTrack();
        // Cancels the live notification and drops the reference, so updateLiveNotification does
        // nothing until the track goes online again.
        if( !Utils.isNull(mTrackerGPSServiceLiveNotification) ) {
            mTrackerGPSServiceLiveNotification.cancelNotification();
            mTrackerGPSServiceLiveNotification = null;
        }
        // An optional final upload sends the points that were recorded before going offline.
        if( uploadCurrentTrack ) {
            uploadCurrentTrack();
        }
        // Cleared so that a later switch back online waits a full upload interval.
        clearLiveUploadCurrentCounter();
    }

    private void updateNotification() {
        if( !Utils.isNull(getCurrentTrack()) && getCurrentTrack().isRunning() ) {
            // change default notification
            if( !Utils.isNull(mTrackerGPSServiceNotification) ) {
                try {

                    TrackLocation lastTrackLocation = getCurrentTrack().getLastTrackItem();
                    TrackLocation previousTrackItem = getCurrentTrack().getPrevLastTrackItem();

                    // The text holds duration, distance, current altitude, an up or down arrow and
                    // the maximum climb. The arrow points up when the last altitude is greater
                    // than or equal to the previous one, for example 120 after 118. The altitude
                    // and arrow are empty when there are too few points.
                    mTrackerGPSServiceNotification.notify(
                        getApplicationContext().getResources().getString(
                            R.string.photo_tracker_process_text,
                            getCurrentTrack().getDurationTimeStillRunningFormatted(),
                            TrackUtils.getDistanceShortFormatted(getCurrentTrack(), getApplicationContext()),
                            MetricsUtils.getStringMetrics(
                                R.string.distance_miles,
                                R.string.distance_metrics,
                                getApplicationContext()),
                                (!Utils.isNull(lastTrackLocation)) ? StringUtils.getAltitudeFormatted(lastTrackLocation.getAltitude()) : StringUtils.EMPTY_STRING,
                                MetricsUtils.getStringMetrics(
                                R.string.altitude_miles,
                                R.string.altitude_metrics,
                                getApplicationContext()),
                                (!Utils.isNull(lastTrackLocation) && !Utils.isNull(previousTrackItem)) ? getApplicationContext().getResources().
                                        getString(lastTrackLocation.getAltitude() >= previousTrackItem.getAltitude() ? R.string.arrow_up : R.string.arrow_down) : StringUtils.EMPTY_STRING,
                                StringUtils.getAltitudeFormatted(getCurrentTrack().getMaxClimb()),
                                MetricsUtils.getStringMetrics(
                                R.string.altitude_miles,
                                R.string.altitude_metrics,
                                getApplicationContext())
                        )
                    );
                } catch(Exception e) {
                    // Formatting errors are only logged, so a bad notification never stops the
                    // tick's save or upload steps.
                    Log.e(TAG, "updateNotification: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            }
        }
    }

    private void initNotification() {
        // Replaces any earlier notification object each time the timer is initialized, then fills
        // it in straight away.
        mTrackerGPSServiceNotification = new TrackerGPSServiceNotification(this);

        updateNotification();
    }

    private void updateLiveNotification() {
        if( !Utils.isNull(getCurrentTrack()) && getCurrentTrack().isRunning() ) {
            // change live notification
            if( !Utils.isNull(mTrackerGPSServiceLiveNotification) ) {
                // The live text is fixed, so this only re-posts it while the track is online.
                if (getCurrentTrack().isOnline()) {
                    mTrackerGPSServiceLiveNotification.notify(getApplicationContext().getResources().getString(R.string.live_process_title_text));
                }
            }
        }
    }

    private void initLiveNotification() {
        mTrackerGPSServiceLiveNotification = new TrackerGPSServiceLiveNotification(this);

        updateLiveNotification();
    }

    private void uploadCurrentTrack() {
        // The check and the flag are set together under the monitor, so the tick,
        // forceUploadCurrentTrack and switchToOfflineMode cannot start two server uploads at once.
        synchronized (this) {
            if( Utils.isNull(getCurrentTrack()) || isUploadCurrentTrackToTravelTrackerInProcess() ) {
                return;
            }
            setUploadCurrentTrackToTravelTrackerInProcess(true);
        }
        // Uploads a fresh copy read from the database, not the in-memory track, so only points
        // already saved are sent.
        Track track = TrackDbHelper.get(getApplicationContext()).getTrack(getCurrentTrack().getUUID());
        // The photo upload starts first, but its tasks run on their own and it does not wait for
        // them, so the server upload does not wait either.
        uploadTrackToPhotoCloud(track);
        uploadTrackData(track);
    }

    private void uploadTrackData(Track track) {
        TrackUploadTask trackUploadTask = new TrackUploadTask(track, getApplicationContext(), new TrackUploadTask.OnFinished() {
            @Override
            public void onCompleted(Track uploadedTrack) {
                // The flag is cleared before the follow-up download starts, so a new upload may
                // begin while that download is still running.
                setUploadCurrentTrackToTravelTrackerInProcess(false);
                SyncDownloadLiveTrackTask downloadTrackTask = new SyncDownloadLiveTrackTask(uploadedTrack.getUUID(), getApplicationContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(Track downloadedTrack) {
                        if( Utils.isNull(downloadedTrack) ) {
                            return;
                        }
                        // Writes the server's extra track information to the database, then reads
                        // it back into the in-memory track, so both copies match.
                        TrackDbHelper.get(getApplicationContext()).updateTrackAdditionalInfo(downloadedTrack);
                        TrackDbHelper.get(getApplicationContext()).readAdditionalInfo(getCurrentTrack());
                        setLastTrackLocationSynced(downloadedTrack.getLastTrackItem());
                        // The current track is marked synced only after the whole round trip, and
                        // only when the download returned a track.
                        TrackDbHelper.get(getApplicationContext()).updateSynced(getCurrentTrack());
                    }

                    @Override
                    public void onTaskFailed(String error) {
                    }
                });
                downloadTrackTask.executeAsync();
            }

            @Override
            public void onFailed(String error) {
                // Clearing the flag on failure lets the next tick or the next forced upload try
                // again.
                setUploadCurrentTrackToTravelTrackerInProcess(false);
            }
        });
        trackUploadTask.executeAsync();
    }

    private void uploadTrackToPhotoCloud(Track track) {
        // Photo upload needs both this setting and a signed-in user. A cloud type without a case
        // below uploads nothing.
        if( Settings.get(getApplicationContext()).isLivePhotosUpload() == true ) {
            User user = CurrentUser.get(getApplicationContext()).getCurrentUser();
            if (Utils.isNull(user)) {
                return;
            }
            switch (user.getPhotoCloudType()) {
                case FLICKR:
                    // Each cloud skips a new upload while its own task is running, so repeated
                    // ticks do not stack uploads to the same service.
                    if( !isUploadCurrentTrackToFlickrInProcess() ) {
                        mFlickrUploadTask = FlickrHelper.startUpload(track, getApplicationContext(), new SyncUploadTask.OnFinished() {
                            @Override
                            public void onCompleted(UploadTrackPhotoSupport uploadedTrack) {
                                // Results are written to the in-memory current track and not to
                                // the copy passed in, so they go to the database with the next
                                // save.
                                getCurrentTrack().updatePhotoCloudFields(uploadedTrack.getPhotoFiles());
                                mFlickrUploadTask = null;
                            }

                            @Override
                            public void onFailed(String error) {
                                // A failed upload only clears the reference, so the next live
                                // upload will try again.
                                mFlickrUploadTask = null;
                            }
                        });
                    }
                    break;
                case MAIL_RU:
                    if( !isUploadCurrentTrackToMailRUInProcess() ) {
                        mMailRUUploadTask = MailRUHelper.startUpload(track, getApplicationContext(), new SyncUploadTask.OnFinished() {
                            @Override
                            public void onCompleted(UploadTrackPhotoSupport uploadedTrack) {
                                getCurrentTrack().updatePhotoCloudFields(uploadedTrack.getPhotoFiles());
                                mMailRUUploadTask = null;
                            }

                            @Override
                            public void onFailed(String error) {
                                mMailRUUploadTask = null;
                            }
                        });
                    }
                    break;
                case VK:
                    if( !isUploadCurrentTrackToVKInProcess() ) {
                        mVKUploadTask = VKHelper.startUpload(track, getApplicationContext(), new SyncUploadTask.OnFinished() {
                            @Override
                            public void onCompleted(UploadTrackPhotoSupport uploadedTrack) {
                                getCurrentTrack().updatePhotoCloudFields(uploadedTrack.getPhotoFiles());
                                mVKUploadTask = null;
                            }

                            @Override
                            public void onFailed(String error) {
                                mVKUploadTask = null;
                            }
                        });
                    }
                    break;
                case GOOGLE_PHOTOS:
                    if( !isUploadCurrentTrackToGooglePhotosInProcess() ) {
                        mGooglePhotosUploadTask = GooglePhotosHelper.startUpload(track, getApplicationContext(), new SyncUploadTask.OnFinished() {
                            @Override
                            public void onCompleted(UploadTrackPhotoSupport uploadedTrack) {
                                getCurrentTrack().updatePhotoCloudFields(uploadedTrack.getPhotoFiles());
                                mGooglePhotosUploadTask = null;
                            }

                            @Override
                            public void onFailed(String error) {
                                mGooglePhotosUploadTask = null;
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * True from the moment uploadCurrentTrack claims the upload until TrackUploadTask reports
     * success or failure.
     */
    public boolean isUploadCurrentTrackToTravelTrackerInProcess() {
        return mUploadCurrentTrackToTravelTrackerInProcess;
    }

    private void setUploadCurrentTrackToTravelTrackerInProcess(boolean uploadCurrentTrackToTravelTrackerInProcess) {
        mUploadCurrentTrackToTravelTrackerInProcess = uploadCurrentTrackToTravelTrackerInProcess;
    }

    public boolean isUploadCurrentTrackToFlickrInProcess() {
        // True while a task is held and not cancelled. After preStopService cancels it, this
        // reports false even before the callback clears the reference.
        return !Utils.isNull(mFlickrUploadTask) && !mFlickrUploadTask.isCancelled();
    }

    public boolean isUploadCurrentTrackToMailRUInProcess() {
        return !Utils.isNull(mMailRUUploadTask) && !mMailRUUploadTask.isCancelled();
    }

    public boolean isUploadCurrentTrackToVKInProcess() {
        return !Utils.isNull(mVKUploadTask) && !mVKUploadTask.isCancelled();
    }

    public boolean isUploadCurrentTrackToGooglePhotosInProcess() {
        return !Utils.isNull(mGooglePhotosUploadTask) && !mGooglePhotosUploadTask.isCancelled();
    }

    /**
     * Written from the download callback, which can run on a different thread from the clients
     * that read getLastTrackLocationSynced.
     */
    private void setLastTrackLocationSynced(TrackLocation lastTrackLocationSynced) {
        mLastTrackLocationSynced = lastTrackLocationSynced;
    }

}
