/*
 * Finds an album id by title: the constructor keeps the title and names the API method, and parse
 * scans the returned albums.
 */
package valnovex.phototracker.vk;

import com.vk.api.sdk.requests.VKRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * photos.getAlbums: the id of the user's album with the given title, or -1 when there is none.
 */
public class VKGetAlbumIdRequest extends VKRequest<Integer> {
    private final String mAlbumName;

    public VKGetAlbumIdRequest(String albumName, String apiVersion) {
        super("photos.getAlbums", apiVersion);
        mAlbumName = albumName;
    }

    @Override
    public Integer parse(JSONObject r) throws Exception {
        JSONArray items = r.getJSONObject("response").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject album = items.getJSONObject(i);
            // Exact, case-sensitive match, and the first one wins; an untitled album reads as an
            // empty string, so it matches no non-empty title.
            if (mAlbumName.equals(album.optString("title")))
                return album.getInt("id");
        }
        return -1;
    }
}
