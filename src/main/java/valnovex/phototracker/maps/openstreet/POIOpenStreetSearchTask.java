/*
 * Finds points of interest inside the given map bounds and builds a POIMarker for each in
 * doInBackground. onPostExecute then reconciles those markers with the POIMarkers already on the
 * MapView and tells the callback it has finished. Markers are matched by related object: an
 * unchanged point keeps its existing marker, a point whose colour changed gets the new marker, and
 * a point missing from the result loses its marker. mPOIMarkers exists only for one run, created
 * by initLists and nulled by clearLists.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;

import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.POISearchCompleted;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class POIOpenStreetSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "POIOpenStreetSearchTask";

    private POISearchCompleted mCallback;
    private Marker.OnMarkerClickListener mMarkerClickListener;
    /**
     * Markers built by this run; null before initLists and after clearLists.
     */
    private List<POIMarker> mPOIMarkers = null;
    /**
     * Weak references, so a pending task does not hold the context, map or fragment callback.
     */
    private WeakReference<Context> mWeakContext;
    private WeakReference<MapView> mWeakMapView;
    private WeakReference<MapSupport> mWeakFragmentCallback;

    public POIOpenStreetSearchTask(
            MapView mapView, MapSupport fragmentCallback, Context context, Marker.OnMarkerClickListener markerClickListener,
            POISearchCompleted callback
    ) {
        mMarkerClickListener = markerClickListener;

        mWeakFragmentCallback = new WeakReference<> (fragmentCallback);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... args) {
        if (Utils.isNull(mWeakContext) || Utils.isNull(mWeakMapView) || Utils.isNull(mWeakFragmentCallback) ) return null;

        Context context = mWeakContext.get();
        MapView mapView = mWeakMapView.get();
        MapSupport fragmentCallback = mWeakFragmentCallback.get();
        // Only the context and map view must still be live; the fragment callback is passed on
        // even if collected.
        if (Utils.isNull(context) || Utils.isNull(mapView))
            return null;

        initLists();

        LatLngBounds rectBounds = args[0];
        List<POI> poiResultList = POIDbHelper.get(context).getPOIsByBounds(rectBounds);
        // An empty result leaves mPOIMarkers as an empty list, so onPostExecute removes every
        // POIMarker currently on the map.
        if( ListUtils.isEmpty(poiResultList) ) return null;

        try {
            for (POI poi : poiResultList) {
                // Cancelling stops the loop; onPostExecute then skips the map update because
                // isCancelled is checked again there.
                if( isCancelled()) break;

                POIMarker poiMarker = MapOpenStreetUtils.getPOIMarker(mapView, poi, fragmentCallback, context);
                if( !Utils.isNull(poiMarker) ) {
                    mPOIMarkers.add(poiMarker);
                }
            }
        }
        catch( Exception e ) {
            // An exception ends the loop, but markers built before it are still applied.
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        clearLists();
        // Cancellation reports onTaskCompleted, the same callback as a finished run.
        mCallback.onTaskCompleted();
    }

    @Override
    protected void onPostExecute() {
        updateMapWithinNewObjects();
        mCallback.onTaskCompleted();
    }

    private void updateMapWithinNewObjects() {
        if( isCancelled() || Utils.isNull(mWeakMapView) ) return;
        MapView mapView = mWeakMapView.get();
        if( Utils.isNull(mapView) || Utils.isNull(mapView.getOverlays())) return;

        for (Overlay overlay : mapView.getOverlays() ) {
            if( overlay instanceof POIMarker ) {
                POIMarker oldPOIMarker = (POIMarker)overlay;
                POIMarker newPOIMarker = findItemRelatedObject(mPOIMarkers, oldPOIMarker);
                // Removes an old marker whose point is gone from the result or whose fake colour
                // changed; in the colour case the new marker is then added below.
                if (Utils.isNull(newPOIMarker) || newPOIMarker.getFakeColor() != oldPOIMarker.getFakeColor()) {
                    mapView.getOverlays().remove( oldPOIMarker );
                }
            }
        }

        if( !ListUtils.isEmpty( mPOIMarkers ) ) {
            for( POIMarker poiMarker : mPOIMarkers ) {
                boolean isExists= isExistsRelatedObject(mapView.getOverlays(), poiMarker);
                // When the old marker was kept, the new duplicate is skipped and dropped by
                // clearLists.
                if (!isExists) {
                    mapView.getOverlays().add( poiMarker );
                }
            }
        }

        // Emptying the task's list after the add leaves the markers on the map; postInvalidate
        // then asks for a redraw.
        clearLists();
        mapView.postInvalidate();
    }

    private static <T> T findItemRelatedObject(List<T> list, Object object) {
        for (T item : list) {
            // Matches only items of the same concrete class whose related object equals the given
            // one's; both must be OverlayWithIW, and each item needs a non-null related object.
            if (!item.getClass().getName().equals(object.getClass().getName())) continue;
            OverlayWithIW val1 = (OverlayWithIW) object;
            OverlayWithIW val2 = (OverlayWithIW) item;
            if (val2.getRelatedObject().equals(val1.getRelatedObject()))
                return item;
        }
        return null;
    }

    private static <T> boolean isExistsRelatedObject(List<T> list, Object object) {
        return !Utils.isNull(findItemRelatedObject(list, object));
    }

    private void initLists() {
        mPOIMarkers = new ArrayList<>();
    }

    private void clearLists() {
        if( !Utils.isNull( mPOIMarkers ) ) {
            mPOIMarkers.clear();
        }
        mPOIMarkers = null;
    }

}
