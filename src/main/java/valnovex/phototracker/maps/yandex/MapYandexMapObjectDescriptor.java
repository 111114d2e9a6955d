/*
 * Holds the track identifier and an optional track location, and stores them as map-object user
 * data so a tapped marker or line can be traced back to its track.
 */
package valnovex.phototracker.maps.yandex;

import java.util.UUID;

import valnovex.phototracker.model.TrackLocation;

public class MapYandexMapObjectDescriptor {
    private UUID mTrackUUID;
    private TrackLocation mTrackLocation;


    public MapYandexMapObjectDescriptor(UUID trackUUID, TrackLocation trackLocation ) {
        mTrackUUID = trackUUID;
        mTrackLocation = trackLocation;
    }


    public TrackLocation getTrackLocation() {
        return mTrackLocation;
    }

    public UUID getTrackUUID() {
        return mTrackUUID;
    }
}
