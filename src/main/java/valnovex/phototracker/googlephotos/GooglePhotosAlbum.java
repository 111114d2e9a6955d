package valnovex.phototracker.googlephotos;

/**
 * An album of the Google Photos Library API (Gson; field names are the JSON keys).
 */
public class GooglePhotosAlbum {
    private String id;
    private String title;
    private ShareInfo shareInfo;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ShareInfo getShareInfo() {
        return shareInfo;
    }

    /**
     * The sharing state of a shared album.
     */
    public static class ShareInfo {
        private String shareToken;

        public String getShareToken() {
            return shareToken;
        }
    }
}
