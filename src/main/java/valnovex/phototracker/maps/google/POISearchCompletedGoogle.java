/*
 * Receives the POI markers of a finished search, or null after a cancellation.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;

import java.util.List;

public interface POISearchCompletedGoogle {
    void onTaskCompleted(List<Marker> list);
}
