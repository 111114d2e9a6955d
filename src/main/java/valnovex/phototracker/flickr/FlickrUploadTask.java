/*
 * Uploads the photos of one track or POI to Flickr in the background, keeps a progress
 * notification up to date and reports to a callback at the end. doInBackground stops early when
 * there is no user, no Flickr token, nothing to upload or an inactive object. Otherwise it uploads
 * each photo that lacks a Flickr id, or every photo when forced upload is on, and saves the object
 * to its database after each upload. A failing photo is retried up to eight times. When the last
 * try fails, an error text is stored; onPostExecute passes that text to onFailed, or passes the
 * object to onCompleted.
 */
package valnovex.phototracker.flickr;

import android.content.Context;

import java.util.Arrays;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncUploadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.ErrorNotification;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class FlickrUploadTask extends AsyncTaskRunner<Void> {

    private static final String TAG = "FlickrUploadTask";

    /**
     * Tries allowed per photo. The loop counts only failures, so a photo that uploads but fails to
     * save uses these same tries for the save.
     */
    private static final int FLICKR_UPLOAD_ATTEMPS_COUNT = 8;
    /**
     * Milliseconds to wait before the next try, used only while there is no connection.
     */
    private static final int FLICKR_UPLOAD_ATTEMPT_WAIT_INTERVAL = 15000; // 15 sec

    private UploadTrackPhotoSupport mObj;
    private Context mContext;
    private SyncUploadTask.OnFinished mCallback;

    /**
     * Null, empty or blank means success. It is set to empty before the upload loop and to a
     * message when the retries run out.
     */
    private String mErrorDescription;
    private FlickrUploadNotification mFlickrUploadNotification;

    public FlickrUploadTask(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback) {

        mObj = obj;
        mContext = context;
        mCallback = callback;
        // The progress notification is created here and holds this task for its dismiss intent.
        mFlickrUploadNotification = new FlickrUploadNotification(mObj, this, mContext);
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    // true if forced upload is on or some photo has no Flickr id yet
    private boolean hasPhotosToUpload() {
        // An empty list means nothing to upload, whatever the forced-upload setting.
        if( mObj.getPhotoFiles().isEmpty() )
            return false;

        if( Settings.get(mContext).isPhotoForceUpload() )
            return true;
        else {
            for (TrackPhoto trackPhoto : mObj.getPhotoFiles()) {
                if(Utils.isNull(trackPhoto.getFlickrPhotoid())) {
                    return true;
                }
            }
            return false;
        }
    }

    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    @Override
    protected Void doInBackground(Void... params) {

        User user = CurrentUser.get(mContext).getCurrentUser();
        if(Utils.isNull(user))
            return null;

        // No token: the progress notification is cleared and the object counts as skipped, with 1
        // track and all of its photos.
        if( StringUtils.isNullOrBlank(user.getFlickrAccessToken() ) ) {
            mFlickrUploadNotification.clear();
            FlickrUploadGroupNotification.get(mContext).notifySkip(1, mObj.getPhotoFiles().size());
            return null;
        }

        // Nothing pending: the object counts as finished without contacting Flickr.
        if(!hasPhotosToUpload()) {

            mFlickrUploadNotification.clear();
            FlickrUploadGroupNotification.get(mContext).notify(1, mObj.getPhotoFiles().size());

            return null;
        }

        // This check comes after the two group counts above, so an inactive object is cleared
        // without being counted.
        if(mObj.getActive()!= DbSchema.ACTIVE) {
            mFlickrUploadNotification.clear();
            return null;
        }

        Flickr flickr = new Flickr(mContext);

        flickr.setOauth_token(user.getFlickrAccessToken());
        flickr.setOauth_token_secret(user.getFlickrAccessTokenSecret());

        // Early returns above leave this field null, which isErrorHappened also treats as success.
        mErrorDescription = StringUtils.EMPTY_STRING;
        int photoFileNumber = 0;
        for(TrackPhoto photoFile : mObj.getPhotoFiles()) {
            // The same test as hasPhotosToUpload. With forced upload off, photos that already have
            // an id are skipped but still advance the progress count.
            if(Settings.get(mContext).isPhotoForceUpload() || Utils.isNull(photoFile.getFlickrPhotoid())) {
                boolean photoUploaded = false;
                // attempt counter is advanced only on failure
                for(int attemptIdx = 0; attemptIdx < FLICKR_UPLOAD_ATTEMPS_COUNT; ) {
                    try {
                        if( isCancelled() ) {
                            mFlickrUploadNotification.clear();
                            return null;
                        }

                        // photoUploaded stops a retry after a failed database save from uploading
                        // the same photo again.
                        if(!photoUploaded) {
                            flickr.upload(photoFile);
                            photoUploaded = true;
                        }
                        // Copies the in-memory photo list into a freshly read copy of the stored
                        // record, so the record's other fields come from the database.
                        if(mObj instanceof Track) {
                            Track track = TrackDbHelper.get(mContext).getTrack(mObj.getUUID());
                            track.setPhotoFiles(mObj.getPhotoFiles());
                            TrackDbHelper.get(mContext).update(track);
                        } else if(mObj instanceof POI) {
                            POI poi = POIDbHelper.get(mContext).getPOIById(mObj.getUUID());
                            poi.setPhotoFiles(mObj.getPhotoFiles());
                            POIDbHelper.get(mContext).update(poi);
                        }

                        // Only success leaves the retry loop here; every other exit returns from
                        // the method.
                        break;
                    } catch (Exception ex) {
                        if( isCancelled() ) {
                            mFlickrUploadNotification.clear();
                            return null;
                        }

                        // The counter moves only on failure: the eighth failure brings attemptIdx
                        // to 8 and takes the give-up branch.
                        attemptIdx++;

                        if( attemptIdx >= FLICKR_UPLOAD_ATTEMPS_COUNT ) {
                            mFlickrUploadNotification.clear();
                            // With a connection, the message is the exception text plus its stack
                            // trace; without one, it is the no-connection string.
                            setErrorDescription( ConnectivityStatus.isConnected(mContext) ? (ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()) ) :
                                    mContext.getResources().getString(R.string.no_connection) );
                            ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                            return null;
                        }

                        if(!ConnectivityStatus.isConnected(mContext)) {

                            // wait for the connection before the next attempt
                            try {
                                // wait needs the monitor of this. No code here wakes it, so it
                                // normally lasts the full 15 seconds, and an interrupt just ends
                                // the wait early.
                                synchronized (this) {
                                    this.wait(FLICKR_UPLOAD_ATTEMPT_WAIT_INTERVAL);
                                }
                            } catch (InterruptedException iex) {
                            }

                        }
                    }
                }
            }
            // Progress advances for every photo, uploaded or skipped; for example, the third photo
            // gives notify(3).
            photoFileNumber++;
            mFlickrUploadNotification.notify(photoFileNumber);
        }

        // The progress notification is finished before the group notification counts this object.
        mFlickrUploadNotification.notifyFinish();
        FlickrUploadGroupNotification.get(mContext).notify(1, mObj.getPhotoFiles().size());
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute() {
        // Without a callback the outcome is not reported anywhere.
        if (null == mCallback)
            return;

        if (isErrorHappened())
            mCallback.onFailed(getErrorDescription());
        else {
            mCallback.onCompleted(mObj);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Shows 0 of N before the background work begins.
        mFlickrUploadNotification.notify(0);
    }
}
