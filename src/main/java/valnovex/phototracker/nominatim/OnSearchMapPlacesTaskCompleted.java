package valnovex.phototracker.nominatim;

import java.util.List;

import valnovex.phototracker.model.MapPlaceInfo;

/**
 * Receives the places found by SearchMapPlacesTask (null when nothing was found).
 */
public interface OnSearchMapPlacesTaskCompleted {
    void onTaskCompleted(List<MapPlaceInfo> places);
    void onTaskCancelled();
}
