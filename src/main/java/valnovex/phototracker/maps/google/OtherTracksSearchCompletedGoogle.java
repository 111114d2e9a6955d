/*
 * Callback through which OtherTracksGoogleSearchTask reports its found track UUIDs and drawn
 * descriptors, or a cancellation.
 */
package valnovex.phototracker.maps.google;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public interface OtherTracksSearchCompletedGoogle {
    void onTaskCompleted(ArrayList<UUID> trackUUIDs, List<MapGoogleTrackDescriptor> otherTracksDescriptors);
    void onTaskCancelled();
}
