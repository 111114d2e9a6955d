/*
 * Fetches the comments for one track from the backend and passes them to an OnTaskFinished
 * callback. doInBackground makes a single PhotoTrackerBackend.getComments call keyed by the
 * track's UUID. The other arguments are fixed at null and false, so every run of this task asks
 * for comments in the same way. The pre- and post-execute hooks are empty.
 */
package valnovex.phototracker.backend;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.AsyncTaskBase;

@Deprecated
public class GetCommentsTask extends AsyncTaskBase<Void, Void, Void> {

    private Track mTrack;
    private Context mContext;
    OnTaskFinished mCallback;


    public GetCommentsTask(Track track, Context context, OnTaskFinished callback) {
        mTrack = track;
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Stays null; the comment list is delivered only through the callback and is never
        // returned to onPostExecute.
        Void  result = null;
        try {
            // The list goes to the callback as returned, from inside doInBackground. On a
            // BackendException the stack trace is printed and onTaskFailed is called with its
            // message.
            List<TrackComment> list = PhotoTrackerBackend.getComments(null, mTrack.getUUID(), false, mContext);
            // Gets a List, not the Track, unlike CommentTask, which passes the track to
            // onTaskCompleted.
            mCallback.onTaskGetCommentsCompleted(list);
        } catch (BackendException e) {
            e.printStackTrace();
            mCallback.onTaskFailed(e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(Void result) {
    }
}
