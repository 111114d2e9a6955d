package valnovex.phototracker.googlephotos;

/**
 * One entry of the mediaItemsCreated array in the sample below. It holds the created item, that
 * item's own status and the upload token it came from.
 */
public class GooglePhotosMediaItemResult {
    private GooglePhotosMediaItem mediaItem;
    /**
     * Status is reported per item, so one result can fail while others succeed.
     */
    private GooglePhotosStatus status;
    private String uploadToken;

    public GooglePhotosMediaItem getMediaItem() {
        return mediaItem;
    }

    public GooglePhotosStatus getStatus() {
        return status;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    /*
        {
          "mediaItemsCreated": [
            {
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
              "status": {
                "message": "Success"
              },
              "uploadToken": "..."
            }
          ]
        }
        */
}
