/*
 * Uploads the photos of a track or POI to a VK album and writes the returned photo ids and size
 * URLs back to the database. start checks the user's token, that some photo needs uploading, and
 * that the item is active. It then looks up the album by name, creates it when the lookup returns
 * -1 or fails, and fetches an upload server URL for uploadTrackPhotos. Each photo goes through
 * VKPhotoUploadCommand and then VKSavePhotoToAlbumRequest. Every photo, whether skipped, saved or
 * failed, increments one counter. When the counter reaches the list size, notifyUploadingFinish
 * closes the notifications and reports to the callback.
 */
package valnovex.phototracker.vk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.vk.api.sdk.VK;
import com.vk.api.sdk.VKApiCallback;

import java.io.File;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.GenericFileProvider;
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
import valnovex.phototracker.utils.FileTrackUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.IntHolder;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class VKUploadPhotosHelper {
    private static final String TAG = "VKUploadPhotosHelper";

    /**
     * Created in the constructor and given this helper, so its dismiss intent refers back to this
     * upload.
     */
    private VKUploadNotification mUploadNotification;
    private UploadTrackPhotoSupport mObj;
    /**
     * May be null, in which case finishing only updates the notifications.
     */
    private SyncUploadTask.OnFinished mCallback;
    private Context mContext;
    /**
     * Read only in uploadTrackPhotos: before each photo that needs uploading, and when dispatching
     * a photo throws. Requests already handed to VK still run to their callbacks.
     */
    private boolean mCancelled;
    /**
     * Empty or blank means no error. Because each failure overwrites this field, the last recorded
     * error is the one reported.
     */
    private String mErrorDescription;

    public VKUploadPhotosHelper(UploadTrackPhotoSupport upd
            , Context context
            , SyncUploadTask.OnFinished callback
    ) {
        mObj = upd;
        mContext = context;
        mCallback = callback;
        mUploadNotification = new VKUploadNotification(upd, this, mContext);
        setCancelled(false);
    }

    /**
     * Only sets the flag. Its effect comes at the next photo the loop reaches.
     */
    public void cancel() {
        setCancelled(true);
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    private String getErrorDescription() {
        return mErrorDescription;
    }

    /**
     * With force upload off, only photos without a VK id count. For example, 3 photos that all
     * have ids make this false, and start finishes without any network call.
     */
    private boolean hasPhotosToUpload() {
        if (mObj.getPhotoFiles().isEmpty()) return false;
        if (Settings.get(mContext).isPhotoForceUpload()) return true;
        for (TrackPhoto photoFileUploadable : mObj.getPhotoFiles()) {
            if (StringUtils.isNullOrBlank(photoFileUploadable.getVKPhotoid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A single recorded failure turns the whole run into onFailed, even if the other photos were
     * saved.
     */
    private boolean isErrorHappened() {
        return !StringUtils.isNullOrBlank(getErrorDescription());
    }

    /**
     * Finishes once the count of saved, skipped or failed photos reaches the list size. For example, with
     * 5 photos of which 2 are skipped, the third successful save finishes.
     */
    private void notifyUploadProgress(final int photosUploaded, final int photosCount) {
        mUploadNotification.notify(photosUploaded);
        if (photosUploaded >= photosCount) {
            notifyUploadingFinish();
        }
    }

    /**
     * The group notification always receives one track and the full photo count, whatever number
     * actually uploaded.
     */
    private void notifyUploadingFinish() {
        mUploadNotification.notifyFinish();
        VKUploadGroupNotification
                .get(mContext)
                .notify(
                        1,
                        mObj.getPhotoFiles().size());

        if (Utils.isNull(mCallback)) {
            return;
        }
        // start's early exits run before any error text is set, so the field is still null and the
        // callback gets onCompleted.
        if (isErrorHappened()) {
            mCallback.onFailed(getErrorDescription());
        } else {
            mCallback.onCompleted(mObj);
        }
    }

    private void setCancelled(boolean cancelled) {
        mCancelled = cancelled;
    }

    private void setErrorDescription(String errorDescription) {
        mErrorDescription = errorDescription;
    }

    /**
     * Used when album lookup, creation or upload server retrieval fails. It finishes at once
     * instead of waiting on the photo counter.
     */
    private void finishWithError(Exception err) {
        Log.e(TAG, "start: " + err.getMessage() + "\n" + Debug.getStackTrace(err));
        // When online, the text is the exception message plus its stack trace. When offline, it is
        // the no_connection resource string.
        setErrorDescription(ConnectivityStatus.isConnected(mContext) ? err.getMessage() + "\n" + Debug.getStackTrace(err) : mContext.getResources().getString(R.string.no_connection));
        notifyUploadingFinish();
    }

    /**
     * Returns false only on cancellation. Otherwise it returns true once every photo has been
     * dispatched or counted, while the uploads themselves complete later in callbacks.
     */
    private boolean uploadTrackPhotos(String uploadServerURL, Integer albumId) {
        // A holder rather than a local int, so the callbacks can increment it. It counts photos
        // that were skipped, saved or failed.
        final IntHolder uploadCounter = new IntHolder(0);
        // Clearing the text here means errors from an earlier run do not mark this run as failed.
        mErrorDescription = StringUtils.EMPTY_STRING;
        for(int i = 0; i < mObj.getPhotoFiles().size(); i++) {
            final TrackPhoto trackPhoto = mObj.getPhotoFiles().get(i);
            if (Settings.get(mContext).isPhotoForceUpload() || StringUtils.isNullOrBlank(trackPhoto.getVKPhotoid())) {
                // ^ have to upload this photo in any case or photo is not uploaded to cloud
                try {
                    // Checked inside the try, so cancelling stops before the next file lookup or
                    // request.
                    if (isCancelled()) {
                        notifyUploadingFinish();
                        return false;
                    }
                    File photoFile = FileUtils.getPhotoFile(trackPhoto.getPhotoFileName(), mContext);
                    // The named photo file is preferred. The cached copy is the fallback when the
                    // first is absent.
                    if (Utils.isNull(photoFile) || !photoFile.exists()) {
                        photoFile = FileTrackUtils.getCachePhotoFile(trackPhoto, mContext);
                    }
                    if (  !Utils.isNull(photoFile)
                       && photoFile.exists()
                    ) {
                        // The file is passed as a content URI from the app's file provider rather
                        // than as a raw path.
                        Uri photoUri = GenericFileProvider.
                                        getUriForFile(
                                                mContext,
                                                photoFile
                                        );
                        VK.execute(new VKPhotoUploadCommand(uploadServerURL, photoUri, trackPhoto.getPhotoFileName())
                            , new VKApiCallback<VKUploadResult>() {
                                @Override
                                public void success(@NonNull VKUploadResult uploadResult) {
                                    // Upload done! Save photo to album and store vkphotoid.
                                    VK.execute(new VKSavePhotoToAlbumRequest(albumId, uploadResult, VK.getApiVersion())
                                        , new VKApiCallback<VKSavePhotoToAlbumRequest.UploadFinishResult>() {
                                            @Override
                                            public void success(@NonNull VKSavePhotoToAlbumRequest.UploadFinishResult savedResult) {
                                                // A class-wide lock, so database write-back and
                                                // counting are serialized across all helper
                                                // instances and callbacks.
                                                synchronized (VKUploadPhotosHelper.class) {
                                                    // The id and sizes are set on the in-memory
                                                    // TrackPhoto, which is the same object held in
                                                    // mObj's list.
                                                    trackPhoto.setVKPhotoid(savedResult.mVKPhotoid);
                                                    trackPhoto.setVKPhotos(savedResult.getVKPhotos());
                                                    if (mObj instanceof Track) {
                                                        // The stored track is reloaded and given the whole
                                                        // in-memory photo list, so ids saved earlier in this
                                                        // run are persisted as well.
                                                        Track track = TrackDbHelper.get(mContext).getTrack(mObj.getUUID());
                                                        track.setPhotoFiles(mObj.getPhotoFiles());
                                                        TrackDbHelper.get(mContext).update(track);
                                                    } else if (mObj instanceof POI) {
                                                        POI poi = POIDbHelper.get(mContext).getPOIById(mObj.getUUID());
                                                        poi.setPhotoFiles(mObj.getPhotoFiles());
                                                        POIDbHelper.get(mContext).update(poi);
                                                    }
                                                    // Counted only after the database update, so the
                                                    // finish callback sees the saved ids.
                                                    uploadCounter.increment();
                                                    notifyUploadProgress(uploadCounter.getValue(), mObj.getPhotoFiles().size());
                                                }
                                            }

                                            @Override
                                            public void fail(@NonNull Exception err) {
                                                Log.e(TAG, "VKSavePhotoToAlbumRequest: " + err.getMessage() + "\n" + Debug.getStackTrace(err));
                                                // A save failure records the error and shows an
                                                // error notification but still counts the photo, so
                                                // the run can reach its end.
                                                setErrorDescription(ConnectivityStatus.isConnected(mContext) ? err.getMessage() + "\n" + Debug.getStackTrace(err) : mContext.getResources().getString(R.string.no_connection));
                                                ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                                                synchronized (VKUploadPhotosHelper.class) {
                                                    uploadCounter.increment();
                                                    notifyUploadProgress(uploadCounter.getValue(), mObj.getPhotoFiles().size());
                                                }
                                            }
                                        }
                                    );
                                }

                                @Override
                                public void fail(@NonNull Exception err) {
                                    // An upload failure is handled like a save failure: the error
                                    // is recorded and notified, and the photo is counted.
                                    Log.e(TAG, "VKPhotoUploadCommand: " + err.getMessage() + "\n" + Debug.getStackTrace(err));
                                    setErrorDescription(ConnectivityStatus.isConnected(mContext) ? err.getMessage() + "\n" + Debug.getStackTrace(err) : mContext.getResources().getString(R.string.no_connection));
                                    ErrorNotification.get(mContext).notify(getErrorDescription(), mContext.getResources().getString(R.string.photo_cloud_upload_error_title));
                                    synchronized (VKUploadPhotosHelper.class) {
                                        uploadCounter.increment();
                                        notifyUploadProgress(uploadCounter.getValue(), mObj.getPhotoFiles().size());
                                    }
                                }
                            }
                        );

                    } else {
                        // A photo with no file on disk is counted as done without recording an
                        // error.
                        uploadCounter.increment();
                        notifyUploadProgress(uploadCounter.getValue(), mObj.getPhotoFiles().size());
                    }
                } catch (Exception ex) {
                    // Catches failures while resolving the file or dispatching the request. A
                    // cancelled run finishes here instead of recording an error.
                    Log.e(TAG, "uploadTrackPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    if (isCancelled()) {
                        notifyUploadingFinish();
                        return false;
                    }
                    // Unlike the callbacks, this path stores the raw message and stack trace
                    // without checking connectivity.
                    setErrorDescription(ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    uploadCounter.increment();
                    notifyUploadProgress(uploadCounter.getValue(), mObj.getPhotoFiles().size());
                }
            } else {
                // A photo that already has a VK id, with force upload off, counts toward the total
                // at once.
                uploadCounter.increment();
                notifyUploadProgress(uploadCounter.getValue(), mObj.getPhotoFiles().size());
            }
        }
        return true;
    }

    /**
     * Each failed precondition ends the run through notifyUploadingFinish, so the callback still
     * fires.
     */
    void start() {
        final User usr = CurrentUser.get(mContext).getCurrentUser();
        if (   Utils.isNull(usr)
            || StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(usr))
           ) {
            notifyUploadingFinish();
            return;
        }
        if(!hasPhotosToUpload()) {
            notifyUploadingFinish();
            return;
        }
        // Items not marked ACTIVE in the database schema are not uploaded.
        if(mObj.getActive() != DbSchema.ACTIVE) {
            notifyUploadingFinish();
            return;
        }
        // The progress bar appears at zero only once all checks pass.
        mUploadNotification.notify(0);
        // The album is found by the name VKUtils builds from the item. Success with a real id goes
        // straight to the upload server. A -1 result or a failed lookup goes through album
        // creation first.
        VK.execute(new VKGetAlbumIdRequest(VKUtils.getAlbumName(mObj), VK.getApiVersion())
                , new VKApiCallback<Integer>() {
                    @Override
                    public void success(@NonNull Integer albumId) {
                        if (albumId == -1) {
                            // no such album. create.
                            VK.execute(new VKCreateAlbumRequest(mObj, VK.getApiVersion())
                                    , new VKApiCallback<Integer>() {
                                        @Override
                                        public void success(@NonNull Integer albumId) {
                                            // The new album's id is used for the upload server
                                            // request and is also passed on for photos.save.
                                            VK.execute(new VKGetUploadServerRequest(albumId, VK.getApiVersion())
                                                    , new VKApiCallback<String>() {
                                                        @Override
                                                        public void success(@NonNull String result) {
                                                            String uploadServerURL = result;
                                                            // upload photos
                                                            uploadTrackPhotos(uploadServerURL, albumId);
                                                        }

                                                        @Override
                                                        public void fail(@NonNull Exception err) {
                                                            finishWithError(err);
                                                        }
                                                    }
                                            );
                                        }

                                        @Override
                                        public void fail(@NonNull Exception err) {
                                            finishWithError(err);
                                        }
                                    }
                            );
                        } else {
                            // An existing album skips creation and goes straight to fetching the
                            // upload server URL.
                            VK.execute(new VKGetUploadServerRequest(albumId, VK.getApiVersion())
                                    , new VKApiCallback<String>() {
                                        @Override
                                        public void success(@NonNull String result) {
                                            String uploadServerURL = result;
                                            // upload photos
                                            uploadTrackPhotos(uploadServerURL, albumId);
                                        }

                                        @Override
                                        public void fail(@NonNull Exception err) {
                                            finishWithError(err);
                                        }
                                    }
                            );
                        }
                    }

                    @Override
                    public void fail(@NonNull Exception err) {
                        // album lookup failed. create.
                        VK.execute(new VKCreateAlbumRequest(mObj, VK.getApiVersion())
                                , new VKApiCallback<Integer>() {
                                    @Override
                                    public void success(@NonNull Integer albumId) {
                                        // This path matches the -1 branch, with a failed lookup
                                        // treated as a missing album.
                                        VK.execute(new VKGetUploadServerRequest(albumId, VK.getApiVersion())
                                                , new VKApiCallback<String>() {
                                                    @Override
                                                    public void success(@NonNull String result) {
                                                        String uploadServerURL = result;
                                                        // upload photos
                                                        uploadTrackPhotos(uploadServerURL, albumId);
                                                    }

                                                    @Override
                                                    public void fail(@NonNull Exception err) {
                                                        finishWithError(err);
                                                    }
                                                }
                                        );
                                    }

                                    @Override
                                    public void fail(@NonNull Exception err) {
                                        finishWithError(err);
                                    }
                                }
                        );
                    }
                }
        );
    }

}
