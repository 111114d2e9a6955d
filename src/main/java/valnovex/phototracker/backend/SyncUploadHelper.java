package valnovex.phototracker.backend;

import android.content.Context;

import java.util.List;

import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.utils.Utils;

/**
 * Sends locally stored comments to the server, one upload task per comment.
 */
public class SyncUploadHelper {

    public interface OnFinished {
        void onCompleted(TrackComment trackComment);
        void onFailed(String message);
    }

    /**
     * Each comment uploaded is marked synced locally before the callback (which may be null) hears
     * of it.
     */
    public static void startUploadCommentsToTravelTracker(List<TrackComment> comments, final Context context, final OnFinished callback) {
        for (TrackComment comment : comments) {
            new TrackCommentUploadTask(comment, context, new TrackCommentUploadTask.OnFinished() {
                @Override
                public void onCompleted(TrackComment trackComment) {
                    CommentDbHelper.get(context).updateSynced(trackComment);
                    if (!Utils.isNull(callback))
                        callback.onCompleted(trackComment);
                }

                @Override
                public void onFailed(String message) {
                    if (!Utils.isNull(callback))
                        callback.onFailed(message);
                }
            }).executeAsync();
        }
    }
}
