package valnovex.phototracker.maps.openstreet;

/**
 * Signals that the OpenStreetMap search for other tracks has finished.
 */
public interface OtherTracksSearchTaskCompletedOpenStreet {
    void onTaskCompleted();
}
