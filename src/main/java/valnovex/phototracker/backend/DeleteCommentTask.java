/*
 * Deletes one comment on the backend by its UUID and reports the result through an
 * OnCommentOperationCompleted callback. doInBackground calls onTaskCompleted with no arguments
 * when deleteComment returns. It calls onTaskFailed with the message when deleteComment throws a
 * BackendException, and it prints no stack trace. The pre- and post-execute hooks do nothing.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.utils.AsyncTaskBase;

@Deprecated
public class DeleteCommentTask extends AsyncTaskBase<Void, Void, Void> {

    private TrackComment mTrackComment;
    private Context mContext;
    OnCommentOperationCompleted mCallback;

    public DeleteCommentTask(TrackComment trackComment,
                             Context context, OnCommentOperationCompleted callback) {
        mTrackComment = trackComment;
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
            PhotoTrackerBackend.deleteComment(mTrackComment.getUUID(), mContext);
            // Not reached if deleteComment throws, so each run sends exactly one of the two
            // callbacks.
            mCallback.onTaskCompleted();
        } catch (BackendException e) {
            mCallback.onTaskFailed(e.getMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(Void result) {
    }

}
