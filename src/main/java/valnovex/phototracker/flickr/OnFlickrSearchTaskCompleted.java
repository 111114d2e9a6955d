package valnovex.phototracker.flickr;

import java.util.List;

/**
 * Result of a FlickrSearchTask, called on the main thread.
 */
public interface OnFlickrSearchTaskCompleted {
    void onTaskCompleted(List<FlickrPhoto> photos);
    void onTaskCancelled();
}
