/*
 * Loads points of interest inside the given map bounds and keeps the Yandex map's POI markers in
 * step with them. The database query runs in doInBackground. A single runnable posted to the main
 * looper then adds a marker for each POI not yet in the shared buffer, and afterwards removes
 * buffered markers whose POI was not found. The buffer and marker collection belong to the caller
 * and are changed only in that runnable.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.mapview.MapView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.POISearchCompleted;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class POIsYandexSearchTask extends AsyncTaskRunner<LatLngBounds> {
    public static final String TAG = "POIOpenStreetSearchTask";

    private final WeakReference<POISearchCompleted> mWeakCallback;
    private final WeakReference<MapSupport> mWeakFragmentCallback;
    private final WeakReference<Context> mWeakContext;
    private final WeakReference<MapView> mWeakMapView;
    private final WeakReference<MapObjectCollection> mWeakPOIsCollection;
    private final WeakReference<MapObjectCollection> mWeakInfoWindowCollection;
    /**
     * Shared list of markers drawn by this and earlier runs, used for both the duplicate check and
     * the cleanup.
     */
    private final WeakReference<List<MapObject>> mWeakBufferMapObjects;
    private final WeakReference<MapObjectTapListener> mWeakMapObjectPOITapListener;

    public POIsYandexSearchTask(MapView mapView,
                                MapObjectCollection poisMapCollection,
                                MapObjectCollection mapInfoWindowCollection,
                                List<MapObject> bufferMapObjects,
                                MapSupport fragmentCallback,
                                Context context,
                                MapObjectTapListener mapObjectPOITapListener,
                                POISearchCompleted callback) {
        mWeakBufferMapObjects = new WeakReference<>(bufferMapObjects);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
        mWeakPOIsCollection = new WeakReference<>(poisMapCollection);
        mWeakInfoWindowCollection = new WeakReference<>(mapInfoWindowCollection);
        mWeakFragmentCallback = new WeakReference<>(fragmentCallback);
        mWeakMapObjectPOITapListener = new WeakReference<>(mapObjectPOITapListener);
        mWeakCallback = new WeakReference<>(callback);
    }

    /**
     * The candidates are copied before removing, because with an empty POI list
     * getMapObjectsToRemove returns the buffer itself, and removing from it during iteration would
     * throw ConcurrentModificationException.
     */
    private void clearNotNeededMapObjects(MapObjectCollection mapCollection, List<MapObject> bufferMapObjects, List<POI> pois) {
        List<MapObject> objectsToRemove = new ArrayList<>(getMapObjectsToRemove(bufferMapObjects, pois));
        for(MapObject mapObject : objectsToRemove) {
            mapCollection.remove(mapObject);
            bufferMapObjects.remove(mapObject);
        }
        objectsToRemove.clear();
    }

    /**
     * Matches by POI UUID rather than object identity, so a marker built from an earlier query's
     * POI object still counts for the same POI; user data of any other type never matches.
     */
    private MapObject findItemUserData(List<MapObject> mapObjects, POI poiToFind) {
        MapObject result = null;
        for(MapObject mapObject : mapObjects)
        {
            if( (!Utils.isNull(mapObject)) && (!Utils.isNull(mapObject.getUserData())) ) {
                if(mapObject.getUserData() instanceof POI) {
                    if (((POI) mapObject.getUserData()).getUUID().equals(poiToFind.getUUID())) {
                        result = mapObject;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * With no POIs every buffered object is returned, whatever its user data; otherwise only
     * markers whose POI UUID is absent from pois are returned. For example, markers for P1 and P2
     * with pois = [P2, P3] yields only P1's marker.
     */
    private List<MapObject> getMapObjectsToRemove(List<MapObject> mapObjects, List<POI> pois) {
        if(ListUtils.isEmpty(pois)) {
            return mapObjects;
        }
        List<MapObject> result = new ArrayList<>();
        for (MapObject mapObject: mapObjects) {
            if(mapObject.getUserData() instanceof POI)
            {
                if(Utils.isNull(POI.findPOI(pois, ((POI)mapObject.getUserData()).getUUID()))) {
                    result.add(mapObject);
                }
            }
        }
        return result;
    }

    private boolean isExistsUserData(List<MapObject> mapObjects, POI poiToFind) {
        return !Utils.isNull(findItemUserData(mapObjects, poiToFind));
    }

    @Override
    protected Void doInBackground(LatLngBounds... param) {
        final Context context = mWeakContext.get();
        final MapView mapView = mWeakMapView.get();
        final MapObjectCollection poisMapCollection = mWeakPOIsCollection.get();
        final MapSupport fragmentCallback = mWeakFragmentCallback.get();
        final List<MapObject> bufferMapObjects = mWeakBufferMapObjects.get();

        if(Utils.isNull(context) || Utils.isNull(mapView)) {
            return null;
        }
        LatLngBounds latLngBounds = param[0];
        final List<POI> foundPois = POIDbHelper.get(context).getPOIsByBounds(latLngBounds);
        // When no POI is in bounds an empty list is used, so the markers already on the map are
        // cleared.
        final List<POI> pois = ListUtils.isEmpty(foundPois) ? new ArrayList<POI>() : foundPois;
        try {
            synchronized (Thread.currentThread()) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Adding comes before cleanup inside one runnable, so markers of POIs that
                        // stay in bounds are kept rather than removed and redrawn.
                        for (POI poi : pois) {
                            // Cancellation returns from the runnable before the cleanup, leaving
                            // markers from earlier bounds and any added so far on the map.
                            if(isCancelled()) {
                                return;
                            }
                            if (isExistsUserData(bufferMapObjects, poi)) {
                                continue;
                            }
                            MapObject mapObject = MapYandexUtils.getPOIMarker(
                                    mapView, poisMapCollection, poi, mWeakMapObjectPOITapListener.get(), context);
                            // getPOIMarker may yield null, and only created markers enter the
                            // buffer.
                            if (!Utils.isNull(mapObject)) {
                                bufferMapObjects.add(mapObject);
                            }
                        }
                        clearNotNeededMapObjects(poisMapCollection, bufferMapObjects, pois);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    /**
     * Cancellation is reported through the same onTaskCompleted as normal completion, so the
     * callback alone cannot tell the two apart.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        final POISearchCompleted callback = mWeakCallback.get();
        if(Utils.isNull(callback)) {
            return;
        }
        callback.onTaskCompleted();
    }

    @Override
    protected void onPostExecute() {
        final POISearchCompleted callback = mWeakCallback.get();
        if(Utils.isNull(callback)) {
            return;
        }
        callback.onTaskCompleted();
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


}
