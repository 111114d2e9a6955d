/*
 * Sends one comment on a track photo to the backend and reports the result through an
 * OnTaskFinished callback. The constructor stores every input, and doInBackground calls
 * PhotoTrackerBackend.commentTrack and then calls either onTaskCompleted with the track or
 * onTaskFailed with the exception message. The pre- and post-execute hooks are empty, so the
 * callback is called from doInBackground and not from onPostExecute.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskBase;
import valnovex.phototracker.utils.Utils;

@Deprecated
public class CommentTask extends AsyncTaskBase<Void, Void, Void> {

    private Track mTrack;
    private String mPhotoName;
    /**
     * Parent comment for a reply; may be null for a top-level comment.
     */
    private TrackComment mParent;
    private String mComment;
    private Context mContext;
    OnTaskFinished mCallback;

    public CommentTask(Track track, String photoName, TrackComment parent, String comment, Context context, OnTaskFinished callback) {
        mTrack = track;
        mPhotoName = photoName;
        mParent = parent;
        mComment = comment;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        Void result = null;
        try {
            // When Utils.isNull says there is no parent, a null parent UUID is sent.
            PhotoTrackerBackend.commentTrack(mTrack.getUUID(), mPhotoName, Utils.isNull(mParent) ? null : mParent.getUUID(), mComment, mContext);
            // Reached only when the backend call did not throw. On a BackendException the trace is
            // printed and the callback gets onTaskFailed, so the caller always gets a completion signal.
            mCallback.onTaskCompleted(mTrack);
        } catch (BackendException e) {
            e.printStackTrace();
            mCallback.onTaskFailed(e.getMessage());
        }
        // Always null; the outcome reaches the caller only through mCallback.
        return result;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

}
