/*
 * Provides one shared Gson that uses a DateTypeAdapter for Date values, plus wrappers that turn
 * JSON conversion failures into a logged null instead of an exception. The AppGson instance and
 * its Gson are each created lazily on first use. Every conversion method goes through
 * get().getGson(), so all callers share the same adapter setup.
 */
package valnovex.phototracker.gson;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Date;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.Utils;

public class AppGson {

    private static final String TAG = "AppGson";

    private static AppGson mAppGson = null;

    private AppGson() {
    }

    public static AppGson get() {
        if (null == mAppGson) {
            mAppGson = new AppGson();
        }
        return mAppGson;
    }

    /**
     * Catches OutOfMemoryError as well as exceptions and logs the message, the input JSON and the
     * stack trace; a null return therefore covers both malformed input and JSON that decodes to
     * null.
     */
    public <T> T fromJsonNoException(String jsonReadValue, Class<T> clazz) {
        try {
            return get().getGson().fromJson(jsonReadValue, clazz);
        } catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, ex.getMessage() + "\n" + jsonReadValue + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Overload for generic target types, with the same null-on-failure behaviour.
     */
    public <T> T fromJsonNoException(String jsonReadValue, Type type) {
        try {
            return get().getGson().fromJson(jsonReadValue, type);
        } catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, ex.getMessage() + "\n" + jsonReadValue + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    private Gson mGson = null;

    public Gson getGson() {
        if (Utils.isNull(mGson))
            mGson = new GsonBuilder()
                    .registerTypeAdapter(Date.class, new DateTypeAdapter())
                    .create();
        return mGson;
    }

    /**
     * Returns null when serialization throws; unlike the readers, it does not log the object
     * itself.
     */
    public <T> String toJsonNoException(T object) {
        String result = null;
        try {
            result = AppGson.get().getGson().toJson(object);
        } catch (Exception | OutOfMemoryError ex) {
            Log.e(TAG, "toJsonNoException: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return result;
    }

}
