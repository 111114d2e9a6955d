/*
 * Finds other saved tracks inside the given map bounds on a background thread and draws a share of
 * them on the map. `doInBackground` queries tracks in the bounds and filters them for the current
 * user. It then builds polylines, start/end markers and optional photo markers into the result
 * lists. `onPostExecute` draws those lists through the map's async callback, then reports the
 * UUIDs of every filtered track. Map view, context, current track, fragment callback and page
 * content are held weakly, so each is re-read and may be null by the time it is used.
 */
package valnovex.phototracker.maps.vk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.sanselan.util.Debug;

import ru.pelraro.maps.data.MarkerEntity;
import ru.pelraro.maps.data.layers.PolylineSource;
import ru.pelraro.maps.sdk.Map;
import ru.pelraro.maps.sdk.views.MapView;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.OtherTracksSearchCompleted;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class OtherTracksVKSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "OtherOSMSearchTask";

    // Input parameters
    private WeakReference<MapSupport> mWeakFragmentCallback;
    /**
     * Only the map view and context are null-checked before use; the fragment callback and page
     * content are passed on as they are, even when null.
     */
    private WeakReference<Context> mWeakContext;
    private WeakReference<MapView> mWeakMapView;
    private WeakReference<Track> mWeakCurrentTrack;
    private WeakReference<PageItemContent> mWeakCurrentPageItemContent;

    // Result
    private final List<PolylineSource> mOtherTracks = new ArrayList<>();
    private final List<MarkerEntity> mOtherMarkers = new ArrayList<>();
    private final List<MarkerEntity> mOtherPhotoMarkers = new ArrayList<>();
    /**
     * Holds the UUIDs of all filtered tracks, including the current track and any beyond the
     * percent limit, and is handed to the completion callback.
     */
    private final ArrayList<UUID> mResultTrackUUIDs = new ArrayList<>();

    /**
     * Set in `doInBackground` and read again in `onPostExecute` to look up each polyline's track
     * for its colour.
     */
    private List<Track> mTracks;

    private OtherTracksSearchCompleted mCallback;

    public OtherTracksVKSearchTask(MapView mapView, Track currentTrack, MapSupport fragmentCallback,
                                   PageItemContent currentPageItemContent, Context context,
                                   OtherTracksSearchCompleted callback){
        mCallback = callback;
        mWeakCurrentTrack = new WeakReference<>(currentTrack);
        mWeakFragmentCallback = new WeakReference<>(fragmentCallback);
        mWeakCurrentPageItemContent = new WeakReference<>(currentPageItemContent);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
    }

    /**
     * Notifies the caller of cancellation instead of completion, so the two callback methods are
     * alternatives for one run.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        clearLists();
        mCallback.onTaskCancelled();
    }

    /**
     * Draws first and then reports the UUIDs from `doInBackground`.
     */
    @Override
    protected void onPostExecute() {
        updateMapWithinNewObjects();
        mCallback.onTaskCompleted(mResultTrackUUIDs);
    }

    private void clearLists(){
        if (!Utils.isNull(mOtherTracks))
            mOtherTracks.clear();
    }

    private void initLists(){
        mOtherTracks.clear();
        mOtherMarkers.clear();
        mOtherPhotoMarkers.clear();
    }

    /**
     * Returns without drawing when the task was cancelled or the map view or context has been
     * released.
     */
    private void updateMapWithinNewObjects(){
        if (isCancelled() || Utils.isNull(mWeakMapView))
            return;
        Context context = mWeakContext.get();
        MapView mapView = mWeakMapView.get();
        if (Utils.isNull(context) || Utils.isNull(mapView))
            return;
        // All drawing happens inside this callback, which reads the result lists filled by the
        // background step.
        mapView.getMapAsync(new Function1<Map, Unit>() {
            @Override
            public Unit invoke(Map map) {
                try {
                    for(PolylineSource trackData: mOtherTracks) {
                        // Polyline ids are parsed back into UUIDs; a track missing from `mTracks`
                        // is skipped. An id that is not a valid UUID throws, is logged below, and
                        // stops the rest of the drawing.
                        Track track = Track.findTrack(mTracks, java.util.UUID.fromString(trackData.getId()));
                        if (Utils.isNull(track))
                            continue;
                        VKMapHelper.Companion.addOtherTrackPolyline(trackData, trackData.getId(),
                                MapCommonUtils.getTrackColor(track, context),
                                map);
                    }
                    // add all waypoints
                    for(MarkerEntity markerEntity: mOtherMarkers) {
                        VKMapHelper.Companion.addMarker(markerEntity, map);
                    }
                    // add all photos
                    for(MarkerEntity markerEntity: mOtherPhotoMarkers) {
                        VKMapHelper.Companion.addMarker(markerEntity, map);
                    }
                } catch (Exception e){
                    // Any failure here leaves whatever was already added on the map.
                    Log.e(TAG, "updateMapWithinNewObjects: " +  e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
                return null;
            }
        });
    }

    @Override
    protected Void doInBackground(LatLngBounds... params) {
        // Run in background thread
        Context context = mWeakContext.get();
        MapView mapView = mWeakMapView.get();
        Track skipTrack = mWeakCurrentTrack.get();
        MapSupport fragmentCallback = mWeakFragmentCallback.get();
        // Without a context or map view nothing is loaded, and `onPostExecute` then reports an
        // empty UUID list.
        if (Utils.isNull(context) || Utils.isNull(mapView))
            return null;
        int cnt = 0;
        initLists();
        // Only the first bounds argument is used.
        LatLngBounds latLngBounds = params[0];
        mTracks = TrackDbHelper.get(context).getTracksByBounds(Settings.get(context).getCurrentTrackPeriodType(),
                mWeakCurrentPageItemContent.get(), latLngBounds);
        User user = CurrentUser.get(context).getCurrentUser();
        // With no current user the tracks from the bounds query are used unfiltered.
        if (!Utils.isNull(user)) {
            if (Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES)) {
                mTracks = user.processFavorites(mTracks);
            } else {
                mTracks = user.processHideTracks(mTracks);
            }
        }
        for (Track t: mTracks) {
            mResultTrackUUIDs.add(t.getUUID());
        }
        double mapPercent = Settings.get(context).getOtherTracksPercent();
        // Example: 11 tracks with a 50 percent setting gives (11 - 1) * 50 / 100 = 5.0. The limit
        // below is then 5 + 1 = 6 drawn tracks.
        double tracksCount = mTracks.size()-1;   // skip current track as other
        tracksCount *= mapPercent;
        tracksCount = tracksCount/100;
        try {
            for (Track track : mTracks) {
                if (isCancelled()) return null;
                // The int cast drops the fraction, and the +1 keeps at least one track. For
                // example, 3 tracks at 10 percent give 0.2, so the limit is 0 + 1 = 1.
                if (cnt >= ((int) tracksCount) + 1) break;   // limit by the percent of tracks from settings
                // A released or null current track means no track is skipped.
                if (Utils.isNull(skipTrack) || !track.getUUID().equals(skipTrack.getUUID())) {
                    try {
                    // Short-preview mode loads the PREVIEW view of locations instead of FULL.
                    List<TrackLocation> trackLocations = TrackLocationsDbHelper.get(context).
                            getTrackLocations(track.getUUID(), Settings.get(context).isOtherTracksMapShortPreview()
                                    ? TrackLocationsDbHelper.DataViewTypes.PREVIEW : TrackLocationsDbHelper.DataViewTypes.FULL);
                    PolylineSource trackPolyline = VKMapUtils.getLightTrackData(mapView,track, trackLocations,
                            fragmentCallback, context);
                    // A null polyline is left out, but its markers are still collected.
                    if (!Utils.isNull(trackPolyline))
                        mOtherTracks.add(trackPolyline);
                    // add start/end points as waypoints
                    List<MarkerEntity> otherMarkers =
                            VKMapUtils.getLightTrackStartEndMarkers(mapView, track, trackLocations,
                                    fragmentCallback, context);
                    if (!ListUtils.isEmpty(otherMarkers))
                        mOtherMarkers.addAll(otherMarkers);
                    if (Settings.get(context).isOtherTracksShowPhotos()) {
                        // The photo file collection is copied into a new list; null is passed when
                        // the track has none.
                        List<MarkerEntity> otherPhotoMarkers = VKMapUtils.getLightTrackPhotoMarkers(mapView,
                                track, (!Utils.isNull(track.getPhotoFiles()))? new ArrayList<>(track.getPhotoFiles()) : null, context);
                        if (!ListUtils.isEmpty(otherPhotoMarkers))
                            mOtherPhotoMarkers.addAll(otherPhotoMarkers);
                    }
                    // Only tracks processed without an exception count toward the limit. A failing
                    // track is logged, and the next one can take its place.
                    cnt++;
                    } catch (Exception e) {
                        Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    }
                }
            }
        }catch (Exception e){
            // Catches failures outside the per-track block, such as a null `mTracks`; the lists
            // keep what was added before the failure.
            Log.e(TAG, "doInBackground: " +  e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }
}
