/*
 * Holds one Google Photos media item as read-only data, with fields that mirror the keys of the
 * mediaItem JSON sample at the end of the class. There are no setters, so nothing in this class
 * changes the values once the fields are filled.
 */
package valnovex.phototracker.googlephotos;

public class GooglePhotosMediaItem {
    private String baseUrl;
    private String description; // "";
    private String filename; // "IMG_20160103_140806.jpg";
    private String id;
    /**
     * Width, height, creation time and format of the item, which appear as string values in the
     * sample JSON.
     */
    private GooglePhotosMediaMetadata mediaMetadata;
    private String mimeType; // "image/jpeg";
    private String productUrl;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getFilename() {
        return filename;
    }

    public String getId() {
        return id;
    }

    public GooglePhotosMediaMetadata getMediaMetadata() {
        return mediaMetadata;
    }

    public String getProductUrl() {
        return productUrl;
    }
        /*
        "mediaItem": {
            "id": "...",
            "description": "",
            "productUrl": "...",
            "baseUrl": "...",
            "mimeType": "image/jpeg",
            "mediaMetadata": {
                "width": "4000",
                "height": "3000",
                "creationTime": "2018-08-18T04:57:57Z",
                "format": "JPG"
            },
            "filename": "IMG_20160103_140806.jpg"
        },
    */
}
