/*
 * Uploads the photos of a track or POI to a Google Photos album and records the result in the
 * local database. doInBackground checks for a signed-in user with a refresh token, pending photos
 * and an active object. It then gets an access token, finds or creates the album and its share
 * token, and uploads each pending photo with retries, updating the progress notification as it
 * goes. mErrorDescription links doInBackground to onPostExecute: a non-blank value leads to
 * onFailed, and anything else to onCompleted.
 */
package valnovex.phototracker.googlephotos;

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
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class GooglePhotosUploadTask extends AsyncTaskRunner<Void> {

    /**
     * Pause between retries, in milliseconds, used only while the device is offline.
     */
    private static final int UPLOAD_ATTEMPT_WAIT_INTERVAL = 15000;
    /**
     * Total tries per photo, counting the first.
     */
    private static final int UPLOAD_ATTEMPTS_COUNT = 8;
    private Context mContext;
    private SyncUploadTask.OnFinished mCallback;
    private String mErrorDescription;
    private UploadTrackPhotoSupport mObj;
    private GooglePhotosUploadNotification mUploadNotification;

    public GooglePhotosUploadTask(UploadTrackPhotoSupport obj, Context context, SyncUploadTask.OnFinished callback){
        super();
        this.mObj = obj;
        this.mContext = context;
        this.mCallback = callback;

        this.mUploadNotification = new GooglePhotosUploadNotification(this.mObj, this, this.mContext);
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * An empty list gives false even when upload is forced. Otherwise a forced upload gives true,
     * and without it a single photo lacking a Google Photos id is enough.
     */
    private boolean hasPhotosToUpload(){

        if(mObj.getPhotoFiles().isEmpty())
            return false;

        if(Settings.get(mContext).isPhotoForceUpload())
            return true;

        boolean hasPhotosToUpload = false;
        for(TrackPhoto photo : mObj.getPhotoFiles())
            if(StringUtils.isNullOrBlank(photo.getGooglePhotosPhotoid())){
                // at least one photo should be uploaded
                hasPhotosToUpload = true;
                break;
            }

        return hasPhotosToUpload;
    }

    /**
     * Blank counts as no error, so both the initial null and the empty string set before the photo
     * loop mean success.
     */
    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    private void setErrorDescription(String description) {
        mErrorDescription = description;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Progress starts at 0 only when there is work to do.
        if(hasPhotosToUpload())
            mUploadNotification.notify(0);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        User currentUser = CurrentUser.get(mContext).getCurrentUser();
        // These early exits set no error, so onPostExecute reports them through onCompleted.
        if(Utils.isNull(currentUser) ||
                StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(currentUser))){
            mUploadNotification.notifyFinish();
            return null;
        }

        if(!hasPhotosToUpload()){
            mUploadNotification.notifyFinish();
            return null;
        }
        if(mObj.getActive() != DbSchema.ACTIVE) {
            mUploadNotification.notifyFinish();
            return null;
        }

        GooglePhotos googlePhotos = new GooglePhotos(mContext);
        googlePhotos.setRefreshToken(UserHelper.getGooglePhotosRefreshToken(currentUser));

        // Must succeed before any album call; failure sets the error so that onPostExecute reports
        // onFailed.
        boolean success = googlePhotos.getRemoteAccessToken();
        if(!success){
            setErrorDescription("Can not get access token from Google");
            ErrorNotification.get(mContext).notify(getErrorDescription(), "Can not get access token from Google");
            mUploadNotification.notifyFinish();
            return null;
        }

        String uploadResultAlbumId = "";
        String shareToken = "";
        try {
            // Reuses the album that getAlbum finds for this object and creates one otherwise. A
            // non-blank album id and a share token are both required, and any missing piece throws
            // into the catch below.
            GooglePhotosAlbum album = googlePhotos.getAlbum(mObj);
            if(Utils.isNull(album))
                album = googlePhotos.createAlbum(mObj);

            if(Utils.isNull(album))
                throw new Exception("Can not create Google Photos album. Re login into Google Photos and try again");
            uploadResultAlbumId = album.getId();
            if(StringUtils.isNullOrBlank(uploadResultAlbumId))
                throw new Exception("Can not create Google Photos album. Album id is empty. Re login into Google Photos and try again");
            // A share token already on the album is reused; the album is shared again only when
            // that token is missing.
            if(!Utils.isNull(album.getShareInfo()) && !Utils.isNull(album.getShareInfo().getShareToken()))
                shareToken = album.getShareInfo().getShareToken();
            else
                shareToken = googlePhotos.shareAlbum(uploadResultAlbumId);
            if(StringUtils.isNullOrBlank(shareToken))
                throw new Exception("Can not share Google Photos album. Re login into Google Photos and try again");
        } catch (Exception ex) {
            setErrorDescription(ex.toString());
            ErrorNotification.get(mContext).notify(getErrorDescription(), "Can not read or create Album");
            mUploadNotification.notifyFinish();
            return null;
        }

        // Cleared so the album steps leave no stale error; from here on, only a final failed
        // attempt sets one.
        mErrorDescription = StringUtils.EMPTY_STRING;
        int mediaIndex = 0;
        for (TrackPhoto photo : mObj.getPhotoFiles()){

            // A forced upload sends every photo again, even one that already has a Google Photos
            // id.
            boolean photoHasNotBeenUploadedYet =
                    Settings.get(mContext).isPhotoForceUpload() ||
                    StringUtils.isNullOrBlank(photo.getGooglePhotosPhotoid());
            if(photoHasNotBeenUploadedYet){
                boolean photoUploaded = false;
                for(int attemptIndex = 0; attemptIndex < UPLOAD_ATTEMPTS_COUNT; attemptIndex++) {

                    try {
                        if(isCancelled()) {
                            mUploadNotification.clear();
                            return null;
                        }

                        // The flag stops a retry from uploading the same photo twice when the
                        // upload succeeded but the database save below threw.
                        if(!photoUploaded) {
                            googlePhotos.upload(photo, uploadResultAlbumId);
                            photoUploaded = true;
                        }
                        photo.setGooglePhotosShareToken(shareToken);

                        // The stored record is reloaded by UUID and given the in-memory photo
                        // list, so per-photo changes such as the share token are persisted.
                        if(mObj instanceof Track){
                            // Track upload
                            Track track = TrackDbHelper.get(mContext).getTrack(mObj.getUUID());
                            track.setPhotoFiles(mObj.getPhotoFiles());
                            TrackDbHelper.get(mContext).update(track);
                        }else if(mObj instanceof POI){
                            // POI upload
                            POI poi = POIDbHelper.get(mContext).getPOIById(mObj.getUUID());
                            poi.setPhotoFiles(mObj.getPhotoFiles());
                            POIDbHelper.get(mContext).update(poi);
                        }

                        // success
                        break;
                    } catch (Exception ex) {

                        if(isCancelled()) {
                            mUploadNotification.clear();
                            return null;
                        }

                        // Attempts run from index 0 to 7, so the eighth failure ends the task.
                        // While offline, up to seven 15-second waits, 105 seconds in all, come
                        // before it.
                        if(attemptIndex+1 >= UPLOAD_ATTEMPTS_COUNT) {
                            mUploadNotification.clear();
                            // When offline, the message is the localized no-connection text;
                            // otherwise it is the exception message followed by its stack trace.
                            setErrorDescription(!ConnectivityStatus.isConnected(mContext)?
                                    mContext.getResources().getString(R.string.no_connection): // just 'no connection' for very probable 'no connection' error
                                    ex.getMessage() + "\n" + Arrays.toString(ex.getStackTrace()));
                            ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                            return null;
                        }
                        // While connected, the next retry follows at once; the pause applies only
                        // when offline.
                        if(!ConnectivityStatus.isConnected(mContext))
                            try {
                                synchronized (this) {
                                    // wait needs this object's monitor, hence the synchronized
                                    // block; an interrupt just ends the pause early.
                                    wait(UPLOAD_ATTEMPT_WAIT_INTERVAL);
                                }
                            }catch (InterruptedException iex){
                                // no problem
                            }
                    }

                } // retry count cycle
            } // check for already uploaded photo
            // Counts skipped photos too, so with 4 files of which 2 are already uploaded, the bar
            // still ends at 4 of 4.
            mediaIndex++;
            mUploadNotification.notify(mediaIndex);
        } // media cycle

        mUploadNotification.notifyFinish();
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

    }

    @Override
    protected void onPostExecute() {
        // A null callback is allowed; in that case the result is not reported.
        if(Utils.isNull(mCallback))
            return;

        if(isErrorHappened()){
            mCallback.onFailed(getErrorDescription());
        }else
            mCallback.onCompleted(mObj);
    }
}
