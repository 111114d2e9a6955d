/*
 * Asks VK for the upload address of one album; parse takes upload_url out of the response object
 * and throws if it is absent.
 */
package valnovex.phototracker.vk;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONObject;

/**
 * photos.getUploadServer: the URL photos of the album are uploaded to.
 */
public class VKGetUploadServerRequest extends VKRequest<String> {

    public VKGetUploadServerRequest(Integer albumId, String apiVersion) {
        super("photos.getUploadServer", apiVersion);
        addParam("album_id", albumId);
    }

    @Override
    public String parse(JSONObject r) throws Exception {
        return r.getJSONObject("response").getString("upload_url");
    }
}
