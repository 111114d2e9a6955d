/*
 * Uploads one photo file to an upload URL as the multipart field "file1" through the VK SDK, and
 * turns the JSON reply into a VKUploadResult. onExecute builds the POST call and hands it to the
 * manager along with the nested parser. The parser reads the four string fields server,
 * photos_list, aid and hash. A missing field is logged and turned into an SDK exception.
 */
package valnovex.phototracker.vk;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;

import com.vk.api.sdk.VKApiJSONResponseParser;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiExecutionException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;

import org.apache.sanselan.util.Debug;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command only sends the file. Saving it into an album is a separate photos.save request that
 * takes the returned VKUploadResult.
 */
public class VKPhotoUploadCommand extends ApiCommand<VKUploadResult> {
    private static final String TAG = "VKPhotoUploadCommand";

    private final String mUploadUrl;
    private final Uri mPhoto;
    private final String mPhotoFileName;

    public VKPhotoUploadCommand(String uploadUrl, Uri photo, String photoFileName) {
        mUploadUrl = uploadUrl;
        mPhoto = photo;
        mPhotoFileName = photoFileName;
    }

    @Override
    protected VKUploadResult onExecute(@NonNull VKApiManager manager) throws InterruptedException, VKApiException, IOException {
        return manager.execute(new VKHttpPostCall.Builder()
                        .url(mUploadUrl)
                        .args("file1", mPhoto, mPhotoFileName)
                        .build(),
                null,
                new UploadResultParser());
    }

    /**
     * Maps the upload server's JSON object onto VKUploadResult. It reads keys only at the top
     * level of the response.
     */
    private static class UploadResultParser implements VKApiJSONResponseParser<VKUploadResult> {

        @NonNull
        @Override
        public VKUploadResult parse(@NonNull JSONObject response) throws VKApiException, VKApiExecutionException, JSONException, Exception {
            try {
                return new VKUploadResult(
                        response.getString("server"),
                        response.getString("photos_list"),
                        response.getString("aid"),
                        response.getString("hash")
                );
            } catch (JSONException ex) {
                // The JSONException is logged and then wrapped in VKApiIllegalResponseException,
                // so callers get an SDK exception type rather than a raw JSON error.
                Log.e(TAG, "UploadResultParser: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                throw new VKApiIllegalResponseException(ex);
            }
        }
    }

}
