/*
 * Loads the user's other tracks that fall within the given map bounds and draws a limited share of
 * them on a Yandex map, reusing whatever is already drawn. The database query and filtering run in
 * doInBackground, and every map change is posted to the main looper. A cleanup runnable first
 * removes buffered objects whose track is no longer in the result. Then one runnable per track
 * adds its line, start and end markers, optional photo markers and comment markers. The buffer
 * list and map collections are shared with the caller and are changed here only inside those
 * main-thread runnables.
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
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.OtherTracksSearchCompleted;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MapUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class OtherTracksYandexSearchTask extends AsyncTaskRunner<LatLngBounds> {
    public static final String TAG = "OtherTracksYandexSearch";

    /**
     * Every collaborator is held weakly so a pending task does not keep the map, fragment or
     * context alive; doInBackground reads each one once and returns early when the context, map
     * view or track collection is gone.
     */
    private final WeakReference<OtherTracksSearchCompleted> mWeakCallback;
    private final WeakReference<Track> mWeakCurrentTrack;
    private final WeakReference<MapSupport> mWeakFragmentCallback;
    private final WeakReference<PageItemContent> mWeakCurrentPageItemContent;
    private final WeakReference<Context> mWeakContext;
    private final WeakReference<MapView> mWeakMapView;
    private final WeakReference<MapObjectTapListener> mWeakMapObjectTapListener;
    private final WeakReference<MapObjectTapListener> mWeakMapObjectOtherTrackTapListener;
    private final WeakReference<MapObjectCollection> mWeakOtherTracksCollection;
    private final WeakReference<MapObjectCollection> mWeakInfoWindowCollection;
    /**
     * Buffer of every map object drawn for other tracks by this and earlier runs; it is read and
     * changed only inside runnables posted to the main looper, and it feeds both the duplicate
     * check and the cleanup.
     */
    private final WeakReference<List<MapObject>> mWeakBufferMapObjects;

    /**
     * Holds the UUID of every track left after filtering, including tracks skipped as the current
     * track or cut off by maxTracks; onPostExecute hands the whole list to the callback.
     */
    private final ArrayList<UUID> mResultTrackUUIDs = new ArrayList<>();

    public OtherTracksYandexSearchTask(MapView mapView,
                                       MapObjectCollection otherTracksMapCollection,
                                       MapObjectCollection mapInfoWindowCollection,
                                       List<MapObject> bufferMapObjects,
                                       Track currentTrack,
                                       MapSupport fragmentCallback,
                                       PageItemContent currentPageItemContent,
                                       Context context,
                                       MapObjectTapListener mapTapListener,
                                       MapObjectTapListener mapObjectOtherTrackTapListener,
                                       OtherTracksSearchCompleted callback) {
        mWeakMapObjectTapListener = new WeakReference<>(mapTapListener);
        mWeakMapObjectOtherTrackTapListener = new WeakReference<>(mapObjectOtherTrackTapListener);
        mWeakCallback = new WeakReference<>(callback);
        mWeakCurrentTrack = new WeakReference<>(currentTrack);
        mWeakFragmentCallback = new WeakReference<>(fragmentCallback);
        mWeakCurrentPageItemContent = new WeakReference<>(currentPageItemContent);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
        mWeakOtherTracksCollection = new WeakReference<>(otherTracksMapCollection);
        mWeakInfoWindowCollection = new WeakReference<>(mapInfoWindowCollection);
        mWeakBufferMapObjects = new WeakReference<>(bufferMapObjects);
    }

    private void initLists(){
    }

    private void clearLists() {
    }

    /**
     * Removes from both the map collection and the buffer every object whose track is not in
     * tracks. The candidates are copied into a new list first, because with an empty track list
     * getMapObjectsToRemove returns the buffer list itself, and removing from it while iterating
     * would throw ConcurrentModificationException. Candidates come from the buffer held by the
     * weak reference.
     */
    private void clearNotNeededMapObjects(MapObjectCollection mapCollection, List<MapObject> bufferMapObjects, List<Track> tracks) {
        List<MapObject> objectsToRemove = new ArrayList<>(getMapObjectsToRemove(mWeakBufferMapObjects.get(), tracks));
        for(MapObject mapObject : objectsToRemove) {
            mapCollection.remove(mapObject);
            bufferMapObjects.remove(mapObject);
        }
        objectsToRemove.clear();
    }

    /**
     * Linear search that returns the first track whose UUID equals uuidToFind, or null; null
     * tracks and tracks without a UUID are passed over.
     */
    private Track findItemTrack(List<Track> tracks, UUID uuidToFind) {
        Track result = null;
        for(Track track : tracks)
        {
            if( (!Utils.isNull(track)) && (!Utils.isNull(track.getUUID())) ) {
                if (track.getUUID().equals(uuidToFind)) {
                    result = track;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the first object whose user data is a MapYandexMapObjectDescriptor for the given
     * track, or null, and a null UUID returns null at once. Objects carrying a bare UUID or a
     * TrackPhotoAndTrackUUID never match, so only descriptor-tagged objects count as a track
     * already drawn.
     */
    private MapObject findItemUserData(List<MapObject> mapObjects, UUID uuidToFind) {
        MapObject result = null;
        if(Utils.isNull(uuidToFind)) {
            return result;
        }
        for(MapObject mapObject : mapObjects)
        {
            if( (!Utils.isNull(mapObject)) && (!Utils.isNull(mapObject.getUserData())) ) {
                if(mapObject.getUserData() instanceof MapYandexMapObjectDescriptor) {
                    if (uuidToFind.equals(((MapYandexMapObjectDescriptor) mapObject.getUserData()).getTrackUUID())) {
                        result = mapObject;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * An empty track list means every object goes, so the input list itself is returned. Otherwise
     * the track UUID is read from a descriptor, a bare UUID or a TrackPhotoAndTrackUUID, and
     * objects with null or other user data are kept. For example, a buffer holding objects for
     * tracks A and B with tracks = [B] yields only A's objects.
     */
    private List<MapObject> getMapObjectsToRemove(List<MapObject> mapObjects, List<Track> tracks) {
        if(ListUtils.isEmpty(tracks)) {
            return mapObjects;
        }
        List<MapObject> result = new ArrayList<>();
        if(ListUtils.isEmpty(mapObjects)) {
            return result;
        }
        for (MapObject mapObject: mapObjects) {
            if( (!Utils.isNull(mapObject)) && (!Utils.isNull(mapObject.getUserData())) ) {
                if(mapObject.getUserData() instanceof MapYandexMapObjectDescriptor) {
                    if (!isExistsTrack(tracks, ((MapYandexMapObjectDescriptor) mapObject.getUserData()).getTrackUUID())) {
                        result.add(mapObject);
                    }
                } else if(mapObject.getUserData() instanceof UUID) {
                    if (!isExistsTrack(tracks, (UUID) mapObject.getUserData())) {
                        result.add(mapObject);
                    }
                }else if(mapObject.getUserData() instanceof TrackPhotoAndTrackUUID) {
                    // Remove photos
                    if (!isExistsTrack(tracks, ((TrackPhotoAndTrackUUID) mapObject.getUserData()).getTrackUUID())) {
                        result.add(mapObject);
                    }
                }
            }
        }
        return result;
    }

    private boolean isExistsTrack(List<Track> tracks, UUID uuidToFind) {
        return !Utils.isNull(findItemTrack(tracks, uuidToFind));
    }

    private boolean isExistsUserData(List<MapObject> mapObjects, UUID uuidToFind) {
        return !Utils.isNull(findItemUserData(mapObjects, uuidToFind));
    }

    @Override
    protected Void doInBackground(LatLngBounds... param) {
        final Context context = mWeakContext.get();
        final MapView mapView = mWeakMapView.get();
        final MapObjectCollection otherTracksCollection = mWeakOtherTracksCollection.get();
        final MapObjectCollection mapInfoWindowCollection = mWeakInfoWindowCollection.get();
        final Track currentTrack = mWeakCurrentTrack.get();
        final MapObjectTapListener mapObjectOtherTrackTapListener = mWeakMapObjectOtherTrackTapListener.get();
        final MapSupport fragmentCallback = mWeakFragmentCallback.get();
        final List<MapObject> bufferMapObjects = mWeakBufferMapObjects.get();

        if(Utils.isNullVarArgs(context, mapView, otherTracksCollection)) {
            return null;
        }

        initLists();

        // Only the first bounds argument is used.
        LatLngBounds latLngBounds = param[0];
        List<Track> tracks =
                TrackDbHelper.get(context)
                    .getTracksByBounds(Settings.get(context).getCurrentTrackPeriodType(), mWeakCurrentPageItemContent.get(), latLngBounds);
        User user = CurrentUser.get(context).getCurrentUser();
        // Without a current user the query result is used as is; with one, the FAVORITES period
        // passes the list through processFavorites and every other period through
        // processHideTracks.
        if(!Utils.isNull(user)) {
            if(Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES))
            {
                // process only favorites
                tracks = user.processFavorites(tracks);
            }
            else
            {
                // process ignored tracks
                tracks = user.processHideTracks(tracks);
            }
        }
        for (Track track: tracks) {
            mResultTrackUUIDs.add(track.getUUID());
        }
        try {
            int currentCount = 0;
            // Caps the drawn tracks at a percentage of all tracks but the first, plus one, so at
            // least one is allowed whenever any exist. For example, 11 tracks at 50% gives (10 ×
            // 50 / 100) = 5, plus 1 = 6, and a single track at any percent gives 0 + 1 = 1.
            int maxTracks = (int) (((double) (tracks.size()-1)) * Settings.get(context).getOtherTracksPercent() / 100.) + 1;

            final List<Track> processedTracks = tracks;
            // The cleanup is posted before any drawing runnable on the same main looper, so it
            // runs first and sees the buffer as earlier runs left it; tracks still in the result
            // keep their objects and are then skipped by the duplicate check.
            synchronized (Thread.currentThread()) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        clearNotNeededMapObjects(otherTracksCollection, bufferMapObjects, processedTracks);
                    }
                });
            }

            // Cancellation only stops scheduling further tracks; runnables already posted still
            // run and draw.
            for (final Track track : tracks) {
                if(isCancelled()) {
                    break;
                }

                if(currentCount >= maxTracks) {
                    break;
                }

                // The track being viewed is never drawn as another track and does not count toward
                // maxTracks.
                if(!Utils.isNull(currentTrack)) {
                    // exclude current track
                    if (track.getUUID().equals(currentTrack.getUUID())) {
                        continue;
                    }
                }
                // Locations are loaded on this background thread, as a preview or full set
                // depending on settings; smoothing applies only to the points of the line, while
                // the start and end markers get the raw locations.
                final List trackLocations =
                        TrackLocationsDbHelper.get(context)
                                .getTrackLocations(
                                        track.getUUID()
                                        , Settings.get(context).isOtherTracksMapShortPreview()
                                                ? TrackLocationsDbHelper.DataViewTypes.PREVIEW
                                                : TrackLocationsDbHelper.DataViewTypes.FULL);
                final List trackPoints =
                        TrackUtils.getTrackDataAsLatLng(
                                Settings.get(context).isOtherTracksMapSmoothTrack()
                                ? MapUtils.smoothTrack(trackLocations)
                                : trackLocations
                        );
                // The photo list is copied here so the main-thread runnable draws the photos as
                // they were when scheduled; a track without a photo list passes null.
                final List trackPhotos = !Utils.isNull(track.getPhotoFiles()) ? new ArrayList<>(track.getPhotoFiles()) : null;
                synchronized (Thread.currentThread()) {
                    new Handler(context.getMainLooper()).post(new Runnable() {
                          @Override
                          public void run() {

                              // Skips a track that already has a descriptor-tagged object in the
                              // buffer, such as one the cleanup kept, so it is not drawn twice.
                              if (isExistsUserData(bufferMapObjects, track.getUUID())) {
                                  return;
                              }

                              bufferMapObjects.add(
                                      MapYandexUtils.getLightTrackData(
                                              mapView
                                              , otherTracksCollection
                                              , track
                                              , trackPoints
                                              , mapObjectOtherTrackTapListener
                                              , fragmentCallback
                                              , context
                                      )
                              );
                              bufferMapObjects.addAll(
                                      MapYandexUtils.getLightTrackStartEndMarkers(
                                              mapView
                                              , otherTracksCollection
                                              , mapInfoWindowCollection
                                              , track
                                              , trackLocations
                                              , mapObjectOtherTrackTapListener
                                              , fragmentCallback
                                              , context
                                      )
                              );
                              // Photo markers use the general tap listener, while the line and the
                              // start and end markers use the other-track listener.
                              if(Settings.get(context).isOtherTracksShowPhotos()) {
                                  bufferMapObjects.addAll(MapYandexUtils.getLightTrackPhotoMarkers(mapView
                                          , otherTracksCollection
                                          , track
                                          , trackPhotos
                                          , context
                                          , mWeakMapObjectTapListener.get()
                                  ));
                              }
                              bufferMapObjects.addAll(MapYandexUtils.getLightTrackCommentsMarkers(track, mapView, otherTracksCollection, fragmentCallback, context));

                          }
                    });
                    // Counts every scheduled track, including ones the runnable will skip as
                    // already drawn, so maxTracks limits scheduled tracks, not newly added ones.
                    currentCount++;
                }

            }
        } catch (Exception e) {
            // A failure while scheduling is only logged; runnables already posted still run and
            // the method returns normally.
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    /**
     * Reports cancellation through onTaskCancelled, without the UUID list; nothing is reported
     * once the callback has been garbage-collected.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        clearLists();

        final OtherTracksSearchCompleted callback = mWeakCallback.get();
        if(Utils.isNull(callback)) {
            return;
        }
        callback.onTaskCancelled();
    }

    /**
     * Passes all filtered track UUIDs to the callback, if it is still reachable.
     */
    @Override
    protected void onPostExecute() {
        final OtherTracksSearchCompleted callback = mWeakCallback.get();
        if(Utils.isNull(callback)) {
            return;
        }
        callback.onTaskCompleted(mResultTrackUUIDs);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }


}
