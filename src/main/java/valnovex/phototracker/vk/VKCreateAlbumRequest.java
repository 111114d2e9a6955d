package valnovex.phototracker.vk;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;

/**
 * photos.createAlbum: creates the album of a track or POI and gives its id.
 */
public class VKCreateAlbumRequest extends VKRequest<Integer> {

    public VKCreateAlbumRequest(UploadTrackPhotoSupport obj, String apiVersion) {
        super("photos.createAlbum", apiVersion);
        addParam("title", VKUtils.getAlbumName(obj));
    }

    @Override
    public Integer parse(JSONObject r) throws Exception {
        return r.getJSONObject("response").getInt("id");
    }
}
