/*
 * Sends a photos.save call that files an already uploaded photo into an album, then reads back the
 * saved photo. The constructor copies the album id and the four upload-reply values into request
 * parameters. parse takes the first element of the "response" array: its id plus one VKPhoto,
 * holding height and url, per entry of its "sizes" array. The sizes are then sorted with
 * VKPhoto.sortVKPhotos.
 */
package valnovex.phototracker.vk;

import android.util.Log;

import com.vk.api.sdk.requests.VKRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.json.JSONArray;
import org.json.JSONObject;

import valnovex.phototracker.model.VKPhoto;
import valnovex.phototracker.utils.Utils;

public class VKSavePhotoToAlbumRequest extends VKRequest<VKSavePhotoToAlbumRequest.UploadFinishResult> {
    /**
     * The tag is the literal shown, so this class's log lines appear under that name.
     */
    private static final String TAG = "VKCreateAlbumRequest";

    /**
     * Result holder. VKUploadPhotosHelper reads mVKPhotoid directly and stores the size list on
     * the TrackPhoto.
     */
    static class UploadFinishResult {
        public String mVKPhotoid;
        private List<VKPhoto> mVKPhotos;

        UploadFinishResult() {
            super();
            mVKPhotos = new ArrayList<VKPhoto>();
        }

        public void addVKPhoto(VKPhoto VKPhoto) {
            // Guards against the list having been cleared to null, so adding never throws.
            if (Utils.isNull(mVKPhotos)) {
                mVKPhotos = new ArrayList<VKPhoto>();
            }
            mVKPhotos.add(VKPhoto);
        }

        public List<VKPhoto> getVKPhotos() {
            return mVKPhotos;
        }
    }

    public VKSavePhotoToAlbumRequest(Integer albumId, VKUploadResult uploadResult, String apiVersion) {
        super("photos.save", apiVersion);
        // albumId is unboxed here, so a null album id throws before the request is built.
        addParam("album_id", albumId.intValue());
        addParam("server", uploadResult.getServer());
        addParam("photos_list", uploadResult.getPhotosList());
        addParam("aid", uploadResult.getAid());
        addParam("hash", uploadResult.getHash());
    }

    @Override
    public UploadFinishResult parse(JSONObject r) throws Exception {
        try {
            UploadFinishResult result = new UploadFinishResult();
            // Only the first saved photo is read. An empty response array makes getJSONObject(0)
            // throw.
            result.mVKPhotoid = r.getJSONArray("response").getJSONObject(0).getString("id");
            JSONArray sizes = r.getJSONArray("response").getJSONObject(0).getJSONArray("sizes");
            for(int i = 0; i < sizes.length(); i++) {
                JSONObject sizeItem = sizes.getJSONObject(i);
                // Null entries in sizes are skipped rather than turned into VKPhoto objects.
                if (!Utils.isNull(sizeItem)) {
                    VKPhoto VKPhoto = new VKPhoto(
                            sizeItem.getInt("height"),
                            sizeItem.getString("url")
                    );
                    result.addVKPhoto(VKPhoto);
                }
            }
            VKPhoto.sortVKPhotos(result.getVKPhotos());
            return result;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            // The same exception is rethrown after logging, so the caller still sees the failure.
            throw ex;
        }
    }

}
