package valnovex.phototracker.others;

import java.util.List;

import valnovex.phototracker.maps.google.MapGoogleTrackDescriptor;

/**
 * Delivers the track descriptors found by the Google map search for other tracks.
 */
public interface OtherTracksSearchTaskCompletedGoogle {
    void onTaskCompleted(List<MapGoogleTrackDescriptor> result);
}
