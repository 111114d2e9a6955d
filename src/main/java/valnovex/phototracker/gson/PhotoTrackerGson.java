/*
 * Keeps one process-wide Gson instance behind a lazily built singleton; callers go through get()
 * and then getGson(), and that Gson handles Date fields with DateTypeAdapter.
 */
package valnovex.phototracker.gson;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

import valnovex.phototracker.utils.Utils;

public class PhotoTrackerGson {

    private Gson    mGson   = null;
    private static PhotoTrackerGson mPhotoTrackerGson = null;

    private PhotoTrackerGson() {}
    public static PhotoTrackerGson get(){
        if (mPhotoTrackerGson == null)
            mPhotoTrackerGson = new PhotoTrackerGson();
        return mPhotoTrackerGson;
    }
    // Gson (it is created lazily - when first used)
    public Gson getGson() {
        // Only the first call builds the Gson; every later call returns that same instance.
        if (Utils.isNull(mGson)) {
            mGson = new GsonBuilder().registerTypeAdapter(Date.class, new DateTypeAdapter()).create();
            return mGson;
        }
        else {
            return mGson;
        }
    }

}
