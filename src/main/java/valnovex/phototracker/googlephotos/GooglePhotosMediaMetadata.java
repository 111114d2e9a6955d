package valnovex.phototracker.googlephotos;

/**
 * The mediaMetadata object of a media item (Gson; field names are the JSON keys, values arrive as strings).
 */
public class GooglePhotosMediaMetadata {
    private String width;
    private String height;
    private String creationTime;
    private String format;
}
