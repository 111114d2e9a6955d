/*
 * Callback that the OpenStreetMap other-tracks search task calls when it finishes or is cancelled.
 */
package valnovex.phototracker.others;

public interface OtherTracksSearchTaskCompletedOpenStreet {
    void onTaskCompleted();
}
