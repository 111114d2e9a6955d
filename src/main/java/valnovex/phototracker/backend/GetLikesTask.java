/*
 * Fetches the likes of one track in the background and, on completion, reports either the list or
 * the error text to the callback. An error that the backend marks as no access also sets the
 * re-login flag in Settings before its message is kept.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.Settings;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Reads the likes of one track from the server; storing them is the caller's job.
 */
public class GetLikesTask extends AsyncTaskRunner<Void> {

    private Track mTrack;
    private Context mContext;
    private OnTaskFinished mCallback;
    private List<TrackLike> mTrackLikes;
    private String mErrorDescription;

    public GetLikesTask(Track track, Context context, OnTaskFinished callback) {
        mTrack = track;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Reset first so that a blank description later means the request succeeded.
        mErrorDescription = StringUtils.EMPTY_STRING;
        try {
            // A null user UUID is left out of the query, so the request filters by track only.
            mTrackLikes = PhotoTrackerBackend.getLikes(null, mTrack.getUUID(), mContext);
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
        // Without a callback the result is simply dropped.
        if (Utils.isNull(mCallback)) {
            return;
        }
        if (!StringUtils.isNullOrBlank(mErrorDescription)) {
            mCallback.onTaskFailed(mErrorDescription);
        } else {
            mCallback.onTaskGetLikesCompleted(mTrackLikes);
        }
    }
}
