/*
 * Immutable holder of the four strings returned by the upload server. UploadResultParser fills it,
 * and VKSavePhotoToAlbumRequest sends the values unchanged as photos.save parameters.
 */
package valnovex.phototracker.vk;

public class VKUploadResult {
    private final String server;
    private final String photosList;
    private final String aid;
    private final String hash;

    public VKUploadResult(String server, String photosList, String aid, String hash) {
        this.server = server;
        this.photosList = photosList;
        this.aid = aid;
        this.hash = hash;
    }

    public String getAid() {
        return aid;
    }

    public String getHash() {
        return hash;
    }

    public String getPhotosList() {
        return photosList;
    }

    public String getServer() {
        return server;
    }
}
