package valnovex.phototracker.maps.yandex;

/**
 * Signals that the Yandex map search for other tracks has finished.
 */
public interface OtherTracksSearchTaskCompletedYandex {
    void onTaskCompleted();
}
