/*
 * Sends a like or an unlike for one track in the background, then gives the callback either the
 * error text or the same track back. A no-access error also makes Settings ask for a new login.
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
 * Likes (like true) or unlikes a track on the server; the callback gets the track.
 */
public class LikeTask extends AsyncTaskRunner<Void> {

    private Track mTrack;
    private Boolean mLike;
    private Context mContext;
    private OnTaskFinished mCallback;
    private String mErrorDescription;

    public LikeTask(Track track, Boolean like, Context context, OnTaskFinished callback) {
        mTrack = track;
        mLike = like;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cleared first; a blank description is what onPostExecute reads as success.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // Boolean.TRUE.equals maps a null mLike to false, so a missing flag sends an unlike.
            PhotoTrackerBackend.likeTrack(mTrack.getUUID(), Boolean.TRUE.equals(mLike), mContext);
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
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (!StringUtils.isNullOrBlank(mErrorDescription)) {
            mCallback.onTaskFailed(mErrorDescription);
        } else {
            // The track passed in is handed back as it was; its local like state is not changed
            // here.
            mCallback.onTaskCompleted(mTrack);
        }
    }
}
