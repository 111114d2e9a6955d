/*
 * Runs a Flickr geographic search on a background thread for the box given as two LatLng arguments
 * and reports the photo list to an OnFlickrSearchTaskCompleted. The page size scales
 * FLICKR_MAX_PHOTOS by the user's percentage setting. doInBackground stores the list in mResult
 * and onPostExecute passes it on, so a skipped or failed search reaches the callback as null.
 * onCancelled forwards cancellation to onTaskCancelled.
 */
package valnovex.phototracker.flickr;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

/**
 * Finds public Flickr photos inside the map's viewport, given as southwest and northeast corners.
 * The callback gets null when the search failed.
 */
public class FlickrSearchTask extends AsyncTaskRunner<LatLng> {

    /**
     * Photos asked for at 100 % of the "Flickr photos" setting.
     */
    private static final int FLICKR_MAX_PHOTOS = 100;

    private final Context mContext;
    private final OnFlickrSearchTaskCompleted mCallback;
    private List<FlickrPhoto> mResult;

    public FlickrSearchTask(Context context, OnFlickrSearchTaskCompleted callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(LatLng... bounds) {
        // With no context or fewer than two corners the search is skipped, and the callback
        // receives null just as on failure.
        if (Utils.isNull(mContext) || Utils.isNull(bounds) || bounds.length < 2)
            return null;
        // The arithmetic is integer: 25 % gives 100 * 25 / 100 = 25 per page. 0 % gives 0, which
        // max raises to 1, so the request never asks for an empty page.
        int perPage = Math.max(1, FLICKR_MAX_PHOTOS * Settings.get(mContext).getFlickrPhotosPercent() / 100);
        try {
            mResult = new Flickr(mContext).search(bounds[0], bounds[1], perPage);
        } catch (Exception e) {
            Log.w(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        if (!Utils.isNull(mCallback))
            mCallback.onTaskCompleted(mResult);
    }

    @Override
    protected void onCancelled() {
        if (!Utils.isNull(mCallback))
            mCallback.onTaskCancelled();
    }
}
