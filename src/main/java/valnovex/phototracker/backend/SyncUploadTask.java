/*
 * Pushes the logged-in user's unsynced data to the backend, then starts the sync service to
 * download. upload sends the user record and comments, gathers unsynced tracks and POIs, and sends
 * each either straight to the server or first through the user's photo cloud helper. That helper's
 * onFinished callback then passes the object to TrackUploadTask or POIUploadTask.
 * mSyncObjectsRestCounter counts the objects still pending; each successful server upload lowers
 * it, and reaching zero finishes the upload notifications and calls startDownloadTask. The
 * mDownloadStarted flag lets startDownloadTask start the service only once per run. A progress
 * dialog is shown in onPreExecute and dismissed in onPostExecute.
 */
package valnovex.phototracker.backend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.googlephotos.GooglePhotosHelper;
import valnovex.phototracker.mailru.MailRUHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.POIUploadNotification;
import valnovex.phototracker.notification.TrackUploadNotification;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.service.TrackerGPSServiceHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKHelper;

public class SyncUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "SyncUploadTask";

    private ProgressDialog mSpinner;

    OnTaskFinished mCallback;

    private Context mContext;

    /**
     * Passed on to the sync service started after uploading.
     */
    private boolean mForceReload;

    /**
     * Cleared by doWork and set under the task's lock in startDownloadTask, so decrements that go
     * below zero, or a second caller, do not start the service again.
     */
    boolean mDownloadStarted;

    /**
     * Tracks and POIs not yet confirmed uploaded to the server. It is decremented by completion
     * callbacks coming from separate upload tasks.
     */
    AtomicInteger mSyncObjectsRestCounter;

    public SyncUploadTask(boolean forceReload, Context context, OnTaskFinished callback) {
        mForceReload = forceReload;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        mSpinner = UIUtils.showProgressDialog(R.string.sync_upload_progress_message, getContext());
    }

    @Override
    protected Void doInBackground(Void... params) {
        doWork();
        return null;
    }

    @Override
    protected void onPostExecute() {
        UIUtils.dismissProgressDialog(mSpinner);
    }

    private void doWork() {
        mDownloadStarted = false;
        upload();
    }

    private void upload() {
        try {
            User user = CurrentUser.get(getContext()).getCurrentUser();
            // Without a logged-in user, nothing is uploaded and no download is started.
            if (Utils.isNull(user)) {
                return;
            }
            // The user record goes first. Comment uploads are started without waiting for them and
            // do not count toward mSyncObjectsRestCounter.
            CurrentUser.get(getContext()).uploadCurrentUser();
            uploadComments();
            // Tracks and POIs share one UploadTrackPhotoSupport list, so one loop and one counter
            // handle both; a null or empty query result adds nothing.
            List<UploadTrackPhotoSupport> notUploadObjects = new ArrayList<>();
            List<Track> notUploadTracks = TrackDbHelper.get(getContext()).getNotSyncTracks();
            if (!ListUtils.isEmpty(notUploadTracks)) {
                notUploadObjects.addAll(notUploadTracks);
            }
            List<POI> notUploadPOIs = POIDbHelper.get(getContext()).getNotSyncPOIs();
            if (!ListUtils.isEmpty(notUploadPOIs)) {
                notUploadObjects.addAll(notUploadPOIs);
            }
            // Set before any upload starts, so no completion callback can decrement an unset
            // counter. Example: two unsynced tracks and one POI give 3; the third successful
            // upload brings it to 0 and starts the download.
            mSyncObjectsRestCounter = new AtomicInteger(ListUtils.size(notUploadObjects));
            for (UploadTrackPhotoSupport obj : notUploadObjects) {
                // With no photo cloud, the object goes straight to the server; otherwise the cloud
                // helper handles its photos first and onFinished forwards it to the server upload.
                switch (user.getPhotoCloudType()) {
                    case NONE:
                        startUploadObjectToServer(obj);
                        break;
                    case VK:
                        VKHelper.startUpload(obj, getContext(), onFinished);
                        break;
                    case FLICKR:
                        FlickrHelper.startUpload(obj, getContext(), onFinished);
                        break;
                    case GOOGLE_PHOTOS:
                        GooglePhotosHelper.startUpload(obj, getContext(), onFinished);
                        break;
                    case MAIL_RU:
                        MailRUHelper.startUpload(obj, getContext(), onFinished);
                        break;
                }
            }
            // With nothing to upload, the counter starts at 0 and the download begins at once.
            if (mSyncObjectsRestCounter.get() <= 0) {
                startDownloadTask();
            }
        } catch (Exception e) {
            // A failure here is only logged; this catch does not start the download.
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Runs after each successful track or POI server upload. The decrement that brings the count
     * to zero or below finishes both upload notifications and starts the download.
     */
    private void checkForEndUploading() {
        int restCounter = mSyncObjectsRestCounter.addAndGet(-1);
        if (restCounter <= 0) {
            TrackUploadNotification.get(getContext()).notifyFinish();
            POIUploadNotification.get(getContext()).notifyFinish();
            startDownloadTask();
        }
    }

    private void uploadComments() {
        List<TrackComment> comments = CommentDbHelper.get(getContext()).getNotSyncTrackComments();
        // Only a null list returns early; an empty list is still passed to the helper.
        if (Utils.isNull(comments)) {
            return;
        }
        SyncUploadHelper.startUploadCommentsToTravelTracker(comments, getContext(), null);
    }

    /**
     * Objects that are neither a Track nor a POI are ignored.
     */
    private void startUploadObjectToServer(UploadTrackPhotoSupport obj) {
        if (obj instanceof Track) {
            startUploadTrackToServer((Track) obj);
        } else
        if (obj instanceof POI) {
            startUploadPOIToServer((POI) obj);
        }
    }

    private void startUploadTrackToServer(final Track track) {
        // Without a backend access token, the track is not sent.
        if (StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoTrackerAccessToken())) {
            return;
        }

        TrackUploadTask trackUploadTask = new TrackUploadTask(track, getContext(),
                new TrackUploadTask.OnFinished() {
                    @Override
                    public void onCompleted(Track uploadedTrack) {
                        // Marks the track synced locally, reports it to mCallback, then counts it
                        // as done.
                        TrackDbHelper.get(getContext()).updateSynced(uploadedTrack);
                        if (!Utils.isNull(mCallback)) {
                            mCallback.onTaskCompleted(uploadedTrack);
                        }
                        checkForEndUploading();
                    }
                    @Override
                    public void onFailed(String message) {
                        // nothing to do. Error processing inside a task
                    }
                }
        );

        trackUploadTask.executeAsync();
    }

    private void startUploadPOIToServer(final POI poi) {
        // Without a backend access token, the POI is not sent.
        if (StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoTrackerAccessToken())) {
            return;
        }

        POIUploadTask poiUploadTask = new POIUploadTask(poi, getContext(),
                new POIUploadTask.OnFinished() {
                    @Override
                    public void onCompleted(POI uploadedPOI) {
                        // Marks the POI synced locally, reports it to mCallback, then counts it as
                        // done.
                        POIDbHelper.get(getContext()).updateSynced(uploadedPOI);
                        if (!Utils.isNull(mCallback)) {
                            mCallback.onTaskCompleted(uploadedPOI);
                        }
                        checkForEndUploading();
                    }
                    @Override
                    public void onFailed(String message) {
                        // nothing to do. Error processing inside a task
                    }
                }
        );

        poiUploadTask.executeAsync();
    }

    private void startDownloadTask() {
        // The check and the set happen together under the lock, so only the first caller goes on.
        synchronized (this) {
            if (mDownloadStarted) {
                return;
            }
            mDownloadStarted = true;
        }

        // The sync service is started only from an Activity; with any other context, the flag is
        // set but no service starts.
        if (getContext() instanceof Activity) {
            TrackerGPSServiceHelper.startSyncService(mForceReload, (Activity) getContext());
        }
    }

    private Context getContext() {
        return mContext;
    }

    /**
     * Completion callback for the photo cloud helpers. On success the object goes on to the server
     * upload; on failure it is only logged, so that object does not reach the server in this run.
     */
    private final OnFinished onFinished = new OnFinished() {
        @Override
        public void onCompleted(UploadTrackPhotoSupport objToUpload) {
            startUploadObjectToServer(objToUpload);
        }

        @Override
        public void onFailed(String message) {
            Log.e(TAG, "Failed photo uploading:\n" + message);
        }
    };

    /**
     * Callback shape for photo cloud uploads; the result is the object whose photos were handled.
     */
    public interface OnFinished {
        void onCompleted(UploadTrackPhotoSupport result);
        void onFailed(String message);
    }
}
