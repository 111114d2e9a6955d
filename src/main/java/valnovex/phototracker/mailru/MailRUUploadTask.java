/*
 * Uploads the photos of one track or POI to a MailRU album on a task runner and reports the
 * outcome to a SyncUploadTask.OnFinished callback. doInBackground checks the user, the refresh
 * token, pending photos and the active flag, makes sure the album exists, then uploads each photo
 * with retries and writes mObj's photo list back to the stored track or POI. Progress goes to a
 * per-task MailRUUploadNotification and errors go to ErrorNotification, while mErrorDescription
 * carries the result from doInBackground to onPostExecute.
 */
package valnovex.phototracker.mailru;

import android.content.Context;
import android.util.Log;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrUploadGroupNotification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class MailRUUploadTask extends AsyncTaskRunner<Void> {

    /**
     * A photo that keeps failing is tried at attempts 0 through 7, and the task gives up after the
     * eighth failure.
     */
    private static final int UPLOAD_ATTEMPTS_COUNT = 8; // upload attempts for single photo if fails
    private static final int UPLOAD_ATTEMPT_WAIT_INTERVAL = 15000; // milliseconds to wait before the next attempt when there is no connection

    private Context mContext;
    private UploadTrackPhotoSupport mObj;
    /**
     * Used as the MailRU session key in doInBackground, so setClientId must be called before the
     * task runs; it starts as null.
     */
    private String mClientId;
    private SyncUploadTask.OnFinished mCallback;
    private String mErrorDescription;
    private MailRUUploadNotification mMailRUUploadNotification;

    public MailRUUploadTask(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {
        mObj = obj;
        mClientId = null;
        mContext = context;
        mCallback = callback;
        mMailRUUploadNotification = new MailRUUploadNotification(mObj, this, mContext);
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    private void setErrorDescription(String mErrorDescription) {
        this.mErrorDescription = mErrorDescription;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String mClientId) {
        this.mClientId = mClientId;
    }

    @Override
    protected Void doInBackground(Void... value) {
        // None of the early returns before the album step sets mErrorDescription, so it stays null
        // and onPostExecute reports onCompleted to the callback.
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(currentUser)) return null;
        if (StringUtils.isNullOrBlank(currentUser.getMailRURefreshToken())) {
            mMailRUUploadNotification.clear();
            FlickrUploadGroupNotification.get(mContext).notifySkip(1, mObj.getPhotoFiles().size()); // FIXME: is it not AllDataUploadGroupNotification ?
            return null;
        }
        if (!hasPhotosToUpload()) {
            mMailRUUploadNotification.clear();
            MailRUUploadGroupNotification.get(mContext).notify(1, mObj.getPhotoFiles().size());// FIXME: is it not AllDataUploadGroupNotification ?
            return null;
        }
        if (mObj.getActive() != DbSchema.ACTIVE) { // skip removed object
            mMailRUUploadNotification.clear();
            return null;
        }
        MailRU mailRU = new MailRU(mContext);
        mailRU.setSessionKey(mClientId);
        mailRU.setUid(currentUser.getMailRUUid());
        // obtain album (create if not exist)
        try {
            // An album failure sets the error text, so the callback receives onFailed with the
            // exception's text.
            if (!mailRU.existsAlbum(mObj)) {
                mailRU.createAlbum(mObj);
            }
        } catch (Exception ex) {
            setErrorDescription(ex.toString());
            ErrorNotification.get(mContext).notify(getErrorDescription(), "Can not create Album");
            mMailRUUploadNotification.clear();
            return null;
        }
        // Reset to empty before the loop; only the final failed attempt below sets it again, and
        // that value is what onPostExecute tests.
        this.setErrorDescription(StringUtils.EMPTY_STRING);
        int i = 0;
        for (TrackPhoto photoFile : mObj.getPhotoFiles()) {
            // A photo is sent when force-upload is on or when it has no MailRU photo id yet; the
            // other photos are skipped but still counted in the progress.
            if (Settings.get(mContext).isPhotoForceUpload() || StringUtils.isNullOrBlank(photoFile.getMailRUPhotoid())) {
                boolean photoUploaded = false;
                for (int attempt = 0; attempt < UPLOAD_ATTEMPTS_COUNT; attempt++) {
                    try {
                        if (isCancelled()) {
                            mMailRUUploadNotification.clear();
                            return null;
                        }
                        // The flag stops a retry from sending the photo again after a successful
                        // upload, so a failure in the database write below repeats only the write.
                        if (!photoUploaded) {
                            mailRU.upload(mObj, photoFile);
                            photoUploaded = true;
                        }
                        // The stored record is reloaded by UUID and given mObj's photo list as it
                        // stands after the upload call, then saved.
                        if (mObj instanceof Track) {
                            Track track = TrackDbHelper.get(mContext).getTrack(mObj.getUUID());
                            track.setPhotoFiles(mObj.getPhotoFiles());
                            TrackDbHelper.get(mContext).update(track);
                        } else if (mObj instanceof POI) {
                            POI poi = POIDbHelper.get(mContext).getPOIById(mObj.getUUID());
                            poi.setPhotoFiles(mObj.getPhotoFiles());
                            POIDbHelper.get(mContext).update(poi);
                        }
                        break; // success
                    } catch (Exception e) {
                        if (isCancelled()) {
                            mMailRUUploadNotification.clear();
                            return null;
                        }
                        // On the last attempt the error text is the no-connection string when
                        // offline, or otherwise the exception message and stack trace; the task
                        // then stops, and later photos are not sent.
                        if (attempt+1 >= UPLOAD_ATTEMPTS_COUNT) {
                            mMailRUUploadNotification.clear();
                            setErrorDescription(!ConnectivityStatus.isConnected(mContext) ?
                                    mContext.getResources().getString(R.string.no_connection) : e.getMessage() + "\n" + Log.getStackTraceString(e));
                            ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                            return null;
                        }
                        // Waits up to 15 seconds only when offline; with a connection the next
                        // attempt starts at once, and an interrupt just ends the wait early.
                        if (!ConnectivityStatus.isConnected(mContext)) {
                            // TODO: what should we do with UI thread ?
                            // Wait for 15 seconds, then upload again
                            try {
                                synchronized (this) {
                                    wait(UPLOAD_ATTEMPT_WAIT_INTERVAL);
                                }
                            } catch (InterruptedException e1) {
                                // NA
                            }
                        }
                    }
                }
            }
            // i counts every photo, whether uploaded or skipped, so the bar reaches the photo
            // count when the loop ends.
            i++;
            mMailRUUploadNotification.notify(i);
        }
        mMailRUUploadNotification.notifyFinish();
        MailRUUploadGroupNotification.get(mContext).notify(1, mObj.getPhotoFiles().size());// FIXME: is it not AllDataUploadGroupNotification ?
        return null;
    }

    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    /**
     * Drives the early return in doInBackground: false for an empty list, true when force-upload
     * is on, and otherwise true only if some photo lacks a MailRU photo id.
     */
    private boolean hasPhotosToUpload() {
        if (mObj.getPhotoFiles().isEmpty()) {
            return false;
        }
        if (Settings.get(mContext).isPhotoForceUpload()) {
            return true;
        }
        for (TrackPhoto photoFile : mObj.getPhotoFiles()) {
            // TODO: there is no check for poi/trackId by photo
            if (StringUtils.isNullOrBlank(photoFile.getMailRUPhotoid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shows the progress bar at 0 before any background work starts.
        mMailRUUploadNotification.notify(0);
    }

    @Override
    protected void onPostExecute() {
        // With no callback nothing is reported; a null or blank error description counts as
        // success.
        if (Utils.isNull(mCallback)) return;
        if (isErrorHappened()) {
            mCallback.onFailed(getErrorDescription());
        } else {
            mCallback.onCompleted(mObj);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }



}
