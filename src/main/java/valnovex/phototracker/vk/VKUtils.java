package valnovex.phototracker.vk;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.utils.DateUtils;

public class VKUtils {

    private static final String ALBUM_NAME_PREFIX = "Travel tracker ";

    /**
     * The photo-cloud album of a track or POI is named by its start time, e.g. "Travel tracker 12.05.2024 10:15".
     */
    public static String getAlbumName(UploadTrackPhotoSupport obj) {
        return ALBUM_NAME_PREFIX + DateUtils.getTimeStampFormatted(obj.getStartTime());
    }
}
