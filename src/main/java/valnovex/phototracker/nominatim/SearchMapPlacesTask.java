/*
 * Searches OpenStreetMap's Nominatim service for places that match a text query, optionally
 * limited to a map rectangle, on a background runner. The search string, bounding corners, context
 * and listener are captured in the constructor. doInBackground stops early when there is no
 * context or no connection. It then calls searchPlaces, which builds the request URL with
 * buildUrl, downloads the JSON and parses it into MapPlaceInfo objects, keeping a list only if it
 * is non-empty. onPostExecute hands that list, or null, to the listener, and onCancelled reports
 * cancellation instead.
 */
package valnovex.phototracker.nominatim;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UrlUtils;
import valnovex.phototracker.utils.Utils;

public class SearchMapPlacesTask extends AsyncTaskRunner<Void>
{
    final private static String URL_REST = "https://nominatim.openstreetmap.org/search";
    /**
     * Base endpoint with the JSON v2 output format already set; buildUrl copies it with buildUpon,
     * so this shared Uri is never changed.
     */
    final private static Uri END_POINT = Uri.parse(URL_REST).buildUpon()
            .appendQueryParameter("format", "jsonv2")
            .build();

    /**
     * Result handed to the listener. It is null when nothing was found or the search was skipped,
     * and otherwise a list with at least one entry.
     */
    private List<MapPlaceInfo> mPlaces;

    private String mSearchString;
    private LatLng mMinPoint;
    private LatLng mMaxPoint;

    /**
     * The context is held weakly, so the task does not keep it alive; doInBackground gives up if
     * it has already been collected.
     */
    private final WeakReference<Context> mWeakContext;
    private final OnSearchMapPlacesTaskCompleted mListener;

    public SearchMapPlacesTask(String searchString,LatLng minPoint, LatLng maxPoint, Context context, OnSearchMapPlacesTaskCompleted listener)
    {
        mSearchString = searchString;
        mMinPoint = minPoint;
        mMaxPoint = maxPoint;
        mWeakContext = new WeakReference<>(context);
        mListener = listener;
    }

    private static String buildUrl(String searchString, LatLng minPoint, LatLng maxPoint, Context context)
    {
        // Results are capped at 20. The language list puts the device language first with English
        // as fallback, for example "de, en" on a German-locale device.
        Uri.Builder uriBuilder = END_POINT.buildUpon()
                .appendQueryParameter("q", searchString)
                .appendQueryParameter("accept-language", Locale.getDefault().getLanguage() + ", en")
                .appendQueryParameter("limit", "20");

        // When a user is signed in, their email is sent, falling back to the Google email when the
        // first is missing.
        final User user = CurrentUser.get(context).getCurrentUser();
        if(  !Utils.isNull(user) )
            uriBuilder.appendQueryParameter("email", StringUtils.coalesce( user.getEmail(),  user.getGoogleEmail()));

        // Both corners are needed for a box. The viewbox lists longitude before latitude, min
        // corner first, then max corner.
        if( !Utils.isNull(minPoint) && !Utils.isNull(maxPoint) ) {
            // bounded search - f.e. add &viewbox=-74.02,40.73,-73.97,40.78
            uriBuilder.appendQueryParameter("viewbox", minPoint.longitude+","+minPoint.latitude+","+maxPoint.longitude+","+maxPoint.latitude);
            // bounded=1 keeps results inside the box instead of only preferring it.
            uriBuilder.appendQueryParameter("bounded", "1");
        }
        else {
            // global search
            uriBuilder.appendQueryParameter("bounded", "0");
        }

        return uriBuilder.build().toString();
    }

    /**
     * Returns null for a blank response or an empty parsed list. If an exception or
     * OutOfMemoryError is caught before parsing finishes, the empty list created first is returned
     * instead, and doInBackground treats that like null.
     */
    private List<MapPlaceInfo> searchPlaces(String searchString,LatLng minPoint, LatLng maxPoint, Context context) {
        List<MapPlaceInfo> places = null;
        try {
            places = new ArrayList<>();
            String jsonString = UrlUtils.getUrlString(buildUrl(searchString, minPoint, maxPoint, context));
            if (StringUtils.isNullOrBlank(jsonString))
                return null;

            Type collectionType = new TypeToken<ArrayList<MapPlaceInfo>>() {
            }.getType();
            // The TypeToken keeps the generic element type, so Gson builds MapPlaceInfo objects
            // rather than generic maps.
            places = AppGson.get().getGson().fromJson(jsonString, collectionType);
            if( ListUtils.isEmpty(places) )
                return null;
        }
        catch(Exception | OutOfMemoryError ex) {
            // Failures are only logged; the caller sees no exception.
            Log.e(TAG, "searchPlaces: "+ex.getMessage()+"\n"+Debug.getStackTrace(ex));
        }
        return places;
    }

    @Override
    protected Void doInBackground(Void... params) throws InterruptedException
    {
        // A collected context or no network leaves mPlaces untouched and skips the request
        // entirely.
        Context context = mWeakContext.get();
        if( Utils.isNull(context) )
            return null;
        if( !ConnectivityStatus.isConnected(context) )
            return null;

        checkInterrupted();

        {
            // Reset before searching so a repeated run cannot report a previous run's list.
            mPlaces = null;

            List<MapPlaceInfo> places = searchPlaces(mSearchString, mMinPoint, mMaxPoint, context);
            if( !Utils.isNull(places) && places.size() > 0 )
                mPlaces = places;
        }

        return null;
    }

    @Override
    protected void onCancelled()
    {
        // mListener is called without a null check, so the constructor must be given a listener.
        mListener.onTaskCancelled();
    }

    @Override
    protected void onPostExecute()
    {
        // Also runs when the search was skipped or found nothing; the listener then receives null.
        mListener.onTaskCompleted(mPlaces);
    }

}
