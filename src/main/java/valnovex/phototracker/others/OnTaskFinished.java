/*
 * Gives one listener every kind of backend task result, so an implementer must supply all five
 * methods, even those its task never calls.
 */
package valnovex.phototracker.others;

import java.util.List;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;

/**
 * Result callback of the backend tasks.
 */
public interface OnTaskFinished {
    void onTaskCompleted(UploadTrackPhotoSupport object);
    /**
     * Failure arrives as an error string rather than an exception.
     */
    void onTaskFailed(String error);
    void onTaskGetLikesCompleted(List<TrackLike> likes);
    void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes);
    void onTaskGetCommentsCompleted(List<TrackComment> comments);
}
