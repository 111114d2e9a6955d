package valnovex.phototracker.backend;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.model.TrackPhoto;

/**
 * An object whose photos are uploaded to a photo cloud and which is then sent to the backend:
 * a track or a POI.
 */
public interface UploadTrackPhotoSupport {
    UUID getUUID();
    Integer getActive();
    List<TrackPhoto> getPhotoFiles();
    Date getStartTime();
}
