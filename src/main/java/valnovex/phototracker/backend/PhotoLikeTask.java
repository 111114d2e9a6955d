/*
 * Sends a like or unlike for a single photo, named by mPhotoName within a track, off the main
 * thread, then reports the error text or hands the track back to the callback. A no-access error
 * also flags in Settings that a new login is needed.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Likes (like true) or unlikes one photo of a track on the server; the callback gets the track.
 */
public class PhotoLikeTask extends AsyncTaskRunner<Void> {

    private Track mTrack;
    private String mPhotoName;
    private Boolean mLike;
    private Context mContext;
    private OnTaskFinished mCallback;
    private String mErrorDescription;

    public PhotoLikeTask(Track track, String photoName, Boolean like, Context context, OnTaskFinished callback) {
        mTrack = track;
        mPhotoName = photoName;
        mLike = like;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // A null mLike counts as false through Boolean.TRUE.equals, so it sends an unlike; the
            // photo name goes into the query URL-encoded.
            PhotoTrackerBackend.likePhoto(mTrack.getUUID(), mPhotoName, Boolean.TRUE.equals(mLike), mContext);
        } catch (BackendException e) {
            if (e.isUserNoAccess()) {
                Settings.get(mContext).setNeedToReLogin(true);
            }
            mErrorDescription = e.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        // With no callback the outcome is not reported anywhere.
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (!StringUtils.isNullOrBlank(mErrorDescription)) {
            mCallback.onTaskFailed(mErrorDescription);
        } else {
            // Only the track is handed back; which photo was liked is not part of the callback.
            mCallback.onTaskCompleted(mTrack);
        }
    }
}
