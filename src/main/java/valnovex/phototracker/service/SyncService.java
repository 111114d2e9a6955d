/*
 * Runs one full sync download as a foreground service and stops itself when the download finishes
 * or fails. onStartCommand builds the progress notification and enters the foreground. It then
 * starts a FULL SyncDownloadTask, with the force-reload flag read from the intent. Both the task's
 * completion and failure callbacks call stopService, which cancels the task if it is still live
 * and calls stopSelf.
 */
package valnovex.phototracker.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.notification.NotificationDescriptor;
import valnovex.phototracker.notification.SyncNotification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.Utils;

public class SyncService extends Service {

    private final static String TAG = "SyncService";
    private SyncDownloadTask mSyncDownloadTask;

    private final IBinder mBinder = new LocalBinder();
    /**
     * Boolean extra read in onStartCommand; a missing extra, or a null intent after a sticky
     * restart, means no force reload.
     */
    public static final String EXTRA_FORCE_RELOAD = "EXTRA_FORCE_RELOAD";

    private SyncNotification mSyncNotification;

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, SyncService.class);
    }

    public SyncService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class LocalBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        try {
            initNotification();
            startSync(intent != null && intent.getBooleanExtra(EXTRA_FORCE_RELOAD, false));
        } catch (Exception e) {
            Log.e(TAG, "onStartCommand: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            // Setup errors stop the service at once; preStopService cancels the task only if one
            // was already created.
            stopService();
        }

        // After the system kills and restarts the service, the intent is null, so the restarted
        // sync runs without force reload.
        return START_STICKY;
    }

    public void stopService(){
        preStopService();
        stopSelf();
    }

    /**
     * Cancels with interruption allowed, and only if not already cancelled. Before the first task
     * is created there is nothing to cancel.
     */
    private void preStopService() {
        if (Utils.isNull(mSyncDownloadTask))
            return;
        if (!mSyncDownloadTask.isCancelled())
            mSyncDownloadTask.cancel(true);
    }

    private void initNotification() {
        mSyncNotification = new SyncNotification(this);
        updateNotification();
    }

    /**
     * Relies on initNotification having set mSyncNotification first, as onStartCommand guarantees.
     */
    private void startSync(boolean isForceReload) {
        ServiceUtils.startForegroundDataSync(this, NotificationDescriptor.SYNC_SERVICE.getId(),
                mSyncNotification.getStubNotification());
        // Each start replaces the field with a new task, so preStopService can reach only the most
        // recent one.
        mSyncDownloadTask = new SyncDownloadTask(
                SyncDownloadTask.DownloadTypes.FULL,
                null,
                null,
                isForceReload, mSyncNotification,
                getApplicationContext(), new OnTaskFinished() {
            // Only completion and failure matter to the service's lifecycle; the like and comment
            // callbacks below are left empty.
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport trackImage) {
                stopService();
            }

            @Override
            public void onTaskFailed(String error) {
                stopService();
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> likes) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {

            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> comments) {

            }
        });
        mSyncDownloadTask.executeAsync();
    }

    /**
     * Does nothing until initNotification has created the notification.
     */
    private void updateNotification() {
        if (Utils.isNull(mSyncNotification))
            return;

        mSyncNotification.notify(getApplicationContext().getResources()
                .getString(R.string.sync_service_progress));
    }

}
