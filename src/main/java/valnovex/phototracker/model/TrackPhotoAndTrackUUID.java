package valnovex.phototracker.model;

import java.util.UUID;

/**
 * A photo together with the UUID of the track it belongs to (used as a map marker tag).
 */
public class TrackPhotoAndTrackUUID {
    private final TrackPhoto mTrackPhoto;
    private final UUID mTrackUUID;

    public TrackPhotoAndTrackUUID(TrackPhoto trackPhoto, UUID trackUUID) {
        mTrackPhoto = trackPhoto;
        mTrackUUID = trackUUID;
    }

    public TrackPhoto getTrackPhoto() {
        return mTrackPhoto;
    }

    public UUID getTrackUUID() {
        return mTrackUUID;
    }
}
