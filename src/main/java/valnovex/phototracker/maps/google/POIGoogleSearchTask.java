/*
 * Looks up the POIs inside the given map bounds on a background thread and shows their markers on
 * the Google map. Marker work is posted to the main looper, where the markers from the previous
 * search are reused for POIs still in bounds. Old POI-tagged markers whose POI was not found again
 * are removed. The resulting marker list goes to the POISearchCompletedGoogle callback. On
 * cancellation the collected markers are removed and the callback receives null.
 */
package valnovex.phototracker.maps.google;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Searches in background thread POI according to search bounds and displays their markers on Google map.
 */
public class POIGoogleSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "POIGoogleSearchTask";

    /**
     * Markers for the current search, made of reused old markers plus newly created ones;
     * clearLists sets it to null on cancel.
     */
    private List<Marker> mPOIMarkers = new ArrayList<>();

    private final GoogleMap mMapView;
    private final WeakReference<MapSupport> mWeakFragmentCallback;
    private final WeakReference<Context> mWeakContext;
    /**
     * Markers from the previous search, used to reuse markers of POIs still in bounds and to
     * remove those of POIs that left.
     */
    private final WeakReference<List<Marker>> mWeakPOIMarkersOld;
    private final POISearchCompletedGoogle mCallback;

    public POIGoogleSearchTask(GoogleMap mapView, List<Marker> poiMarkersOld,
                               MapSupport fragmentCallback,
                               Context context, POISearchCompletedGoogle poiSearchCompleted) {
        mMapView = mapView;
        mWeakFragmentCallback = new WeakReference<>(fragmentCallback);
        mWeakContext = new WeakReference<>(context);
        mWeakPOIMarkersOld = new WeakReference<>(poiMarkersOld);
        mCallback = poiSearchCompleted;
    }

    /**
     * Removes every non-null marker from the map, then drops the list, so a cancelled run hands no
     * markers on.
     */
    private void clearLists() {
        if (ListUtils.isEmpty(mPOIMarkers)) {
            return;
        }
        for (Marker marker : mPOIMarkers) {
            if (Utils.isNull(marker)) {
                continue;
            }
            marker.remove();
        }

        mPOIMarkers = null;
    }

    /**
     * Removes old POI markers whose POI is not in the specified found POI list.
     */
    private void clearNotNeededMapObjects(List<Marker> poiMarkersOld, List<POI> poiList) {
        if (Utils.isNull(poiMarkersOld)) {
            return;
        }
        // Markers whose tag is not a POI are left on the map untouched.
        for (Marker markerOld : poiMarkersOld) {
            if (!(markerOld.getTag() instanceof POI)) {
                continue;
            }

            if (Utils.isNull(POI.findPOI(poiList, ((POI)markerOld.getTag()).getUUID()))) {
                markerOld.remove();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... bounds) {
        if (Utils.isNull(mMapView)) {
            return null;
        }
        final Context context = mWeakContext.get();
        if (Utils.isNull(context)) {
            return null;
        }
        final MapSupport fragmentCallback = mWeakFragmentCallback.get();
        // Context is required; a missing old marker list just means no marker is reused or
        // removed.
        final List<Marker> poiMarkersOld = mWeakPOIMarkersOld.get();

        initListIfNeed();
        final List<POI> poiList = POIDbHelper.get(context).getPOIsByBounds(bounds[0]);
        // With no POI in bounds only the removal of old POI markers is posted, and the callback
        // gets an empty list.
        if (ListUtils.isEmpty(poiList)) {
            new Handler(context.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!isCancelled()) {
                        clearNotNeededMapObjects(poiMarkersOld, new ArrayList<POI>());
                    }
                }
            });
            return null;
        }
        try {
            synchronized (Thread.currentThread()) {
                // All marker work runs on the main looper in one runnable: each POI reuses the old
                // marker findMarker returns, or else gets a new marker, so no POI is drawn twice.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        for (POI poi : poiList) {
                            // A cancelled run returns here before the cleanup below, so the old
                            // markers stay on the map.
                            if (isCancelled()) {
                                return;
                            }
                            Marker exists = findMarker(poiMarkersOld, poi);
                            if (!Utils.isNull(exists)) {
                                mPOIMarkers.add(exists);
                            } else {
                                Marker poiMarker = MapGoogleUtils.getPOIMarker(mMapView, poi, fragmentCallback, context);
                                if (!Utils.isNull(poiMarker)) {
                                    mPOIMarkers.add(poiMarker);
                                }
                            }
                        }
                        // Runs after the loop, so that reused markers, whose POIs are in poiList,
                        // stay on the map.
                        clearNotNeededMapObjects(poiMarkersOld, poiList);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }

    /**
     * Tries to find specified POI in map markers list.
     * Used to avoid POI duplications.
     * @param markers Map markers list
     * @param poi POI
     * @return existed map marker or null if POI is not already on map
     */
    private static Marker findMarker(List<Marker> markers, POI poi) {
        if (Utils.isNull(markers)) {
            return null;
        }
        for (Marker marker : markers) {
            // Matches on the POI UUID held in the marker tag; null markers and tags that are not
            // POIs are skipped.
            if ((!Utils.isNull(marker)) && (marker.getTag() instanceof POI) && (((POI)marker.getTag()).getUUID().equals(poi.getUUID()))) {
                return marker;
            }
        }
        return null;
    }

    private void initListIfNeed() {
        if (!Utils.isNull(mPOIMarkers)) {
            mPOIMarkers = new ArrayList<>();
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        clearLists();
        if (!Utils.isNull(mCallback)) {
            // Cancellation is reported as a null list through the same completion callback.
            mCallback.onTaskCompleted(null);
        }
    }

    @Override
    protected void onPostExecute() {
        if (!Utils.isNull(mCallback)) {
            mCallback.onTaskCompleted(mPOIMarkers);
        }
    }

}
