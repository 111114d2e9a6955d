/*
 * Callback for a finished POI search; it passes no result data.
 */
package valnovex.phototracker.maps;

public interface POISearchCompleted {
    void onTaskCompleted();
}
