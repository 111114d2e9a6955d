/*
 * Finds other tracks inside the given map bounds, builds OpenStreetMap polylines and markers for a
 * share of them in the background, then brings the MapView's overlays in line with that result.
 * doInBackground fills the two overlay lists, and updateMapWithinNewObjects reads them and then
 * releases them. It first removes stale overlays of these two types and then adds new ones that
 * are not already on the map. The completion callback fires after either a normal finish or a
 * cancellation, so the caller is told the task ended in both cases.
 */
package valnovex.phototracker.others;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.openstreet.MapOpenStreetUtils;
import valnovex.phototracker.maps.openstreet.MarkersHolder;
import valnovex.phototracker.maps.openstreet.OtherTrackPolyline;
import valnovex.phototracker.maps.openstreet.OtherTrackUserMarker;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

public class OtherTracksOpenStreetSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "OtherOSMSearchTask";
    /**
     * Held weakly so that a running task does not keep the map, fragment, page content or context
     * from being collected; every one must be read through get() and may yield null.
     */
    private WeakReference<MapView> mWeakMapView;
    private WeakReference<Track> mWeakCurrentTrack;
    private WeakReference<MapSupport> mWeakFragmentCallback;
    private WeakReference<PageItemContent> mWeakCurrentPageItemContent;
    private WeakReference<Context> mWeakContext;

    /**
     * Held strongly, unlike the fields above, so it is still present to be notified when the task
     * ends or is cancelled.
     */
    private OtherTracksSearchTaskCompletedOpenStreet mCallback;

    private Marker.OnMarkerClickListener mMarkerClickListener;
    /** Other tracks */
    private List<OtherTrackPolyline> mOtherTracks;
    /** Other tracks start/end markers and commentaries and photos */
    private List<OtherTrackUserMarker> mOtherTrackMarkers;

    public OtherTracksOpenStreetSearchTask(MapView mapView, Track currentTrack, MapSupport fragmentCallback,
                                           PageItemContent currentPageItemContent, Context context, Marker.OnMarkerClickListener markerClickListener,
                                           OtherTracksSearchTaskCompletedOpenStreet callback) {
        mMarkerClickListener = markerClickListener;
        mCallback = callback;
        mWeakCurrentTrack = new WeakReference<Track>(currentTrack);
        mWeakFragmentCallback = new WeakReference<MapSupport>(fragmentCallback);
        mWeakCurrentPageItemContent = new WeakReference<PageItemContent>(currentPageItemContent);
        mWeakContext = new WeakReference<Context>(context);
        mWeakMapView = new WeakReference<MapView>(mapView);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... params) {
        if (Utils.isNull(mWeakContext) || Utils.isNull(mWeakMapView) || Utils.isNull(mWeakCurrentTrack) || Utils.isNull(mWeakFragmentCallback)) return null;
        Context context = mWeakContext.get();
        MapView mapView = mWeakMapView.get();
        Track currentTrack = mWeakCurrentTrack.get();
        MapSupport fragmentCallback = mWeakFragmentCallback.get();
        if (Utils.isNull(context) || Utils.isNull(mapView)) return null;
        // Fresh lists are made on each run; onPostExecute and onCancelled read them, and
        // clearLists later drops them.
        initLists();
        LatLngBounds bounds = params[0];
        TrackDbHelper trackDbHelper = TrackDbHelper.get(context);
        List<Track> otherTracks = trackDbHelper.getTracksByBounds(
                Settings.get(context).getCurrentTrackPeriodType(),
                mWeakCurrentPageItemContent.get(),
                bounds);
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if (!Utils.isNull(currentUser)) {
            // In favorites mode the list is narrowed by processFavorites; otherwise it goes
            // through processHideTracks. With no current user, the list is left unfiltered.
            if (Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES))
                otherTracks = currentUser.processFavorites(otherTracks);
            else
                otherTracks = currentUser.processHideTracks(otherTracks);
        }
        // Sets how many tracks get drawn from the other-tracks percentage. For example, 11 tracks
        // at 50 percent gives c = 10 * 50 / 100 = 5.0, so countTracks = 6. With 1 track, c is 0,
        // so that one track still counts. The +1 means at least one track is allowed whenever any
        // exist.
        double c = (double)(otherTracks.size() - 1) * Settings.get(context).getOtherTracksPercent() / 100.0;
        try {
            int cnt = 0;
            int countTracks = (int) c + 1;
            // Tracks are taken in list order until the count is reached. The current track is
            // skipped without raising cnt, so it does not use up a slot.
            for (Track track : otherTracks) {
                // Cancellation is checked once per track, so a cancel takes effect before the next
                // track's database reads.
                if (isCancelled()) break;
                if (cnt < countTracks && (Utils.isNull(currentTrack) || !track.getUUID().equals(currentTrack.getUUID()))) {
                    TrackLocationsDbHelper transactionsHelper = TrackLocationsDbHelper.get(context);
                    // The short-preview setting picks the PREVIEW view of the locations instead of
                    // FULL, which feeds lighter data to both the polyline and the start/end
                    // markers.
                    List<TrackLocation> trackLocations = transactionsHelper.getTrackLocations(track.getUUID(),
                            (Settings.get(context).isOtherTracksMapShortPreview() ? TrackLocationsDbHelper.DataViewTypes.PREVIEW :
                                    TrackLocationsDbHelper.DataViewTypes.FULL));
                    OtherTrackPolyline otp = MapOpenStreetUtils.getLightTrackData(mapView, track, trackLocations,fragmentCallback, context);
                    if (!Utils.isNull(otp))
                        mOtherTracks.add(otp);
                    // The polyline just built is passed in, even when it is null.
                    MarkersHolder markersHolder = MapOpenStreetUtils.getLightTrackStartEndMarkers(mapView, track,
                        trackLocations, otp, fragmentCallback, context);
                    if (!Utils.isNull(markersHolder)) {
                        mOtherTrackMarkers.add(markersHolder.getStartMarker());
                        mOtherTrackMarkers.add(markersHolder.getEndMarker());
                    }
                    if (Settings.get(context).isOtherTracksShowPhotos()) {
                        // A copy of the photo file list is passed, or null when the track has
                        // none.
                        List<OtherTrackUserMarker> photoMarkers = MapOpenStreetUtils.getLightTrackPhotoMarkers(mapView, track,
                            !Utils.isNull(track.getPhotoFiles()) ? new ArrayList<>(track.getPhotoFiles()) : null,
                                context, mMarkerClickListener);
                        if (!Utils.isNull(photoMarkers))
                            mOtherTrackMarkers.addAll(photoMarkers);
                    }
                    List<OtherTrackUserMarker> commentMarkers = MapOpenStreetUtils.getLightTrackCommentsMarkers(track, mapView, fragmentCallback, context);
                    if (!Utils.isNull(commentMarkers) && commentMarkers.size() != 0)
                        mOtherTrackMarkers.addAll(commentMarkers);
                    cnt += 1;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"doInBackground: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
        return null;
    }

    @Override
    protected void onPostExecute() {
        updateMapWithinNewObjects();
        mCallback.onTaskCompleted();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // The collected overlays are thrown away unused, so a cancelled run leaves the map as it
        // was.
        clearLists();
        mCallback.onTaskCompleted();
    }

    private void initLists() {
        mOtherTracks = new ArrayList<>();
        mOtherTrackMarkers = new ArrayList<>();
    }

    private void clearLists() {
        if (!Utils.isNull(mOtherTracks))
            mOtherTracks.clear();
        if (!Utils.isNull(mOtherTrackMarkers))
            mOtherTrackMarkers.clear();
        // Nulling the lists after clearing them means a later check with Utils.isNull treats them
        // as absent.
        mOtherTracks = null;
        mOtherTrackMarkers = null;
    }

    /**
     * Applies the results in two passes: first it removes outdated overlays, then it adds missing
     * ones. If a track's polyline color has changed, the old overlay is removed in the first pass.
     * The new one is then not found by isExists and so gets added in its place.
     */
    private void updateMapWithinNewObjects() {
        if (isCancelled() || Utils.isNull(mWeakMapView)) return;
        MapView mapView = mWeakMapView.get();
        if (Utils.isNull(mapView) || Utils.isNull(mapView.getOverlays())) return;
        for (Overlay plot : mapView.getOverlays() ) {
            // An existing track polyline stays only if the new results hold one of the same class
            // with an equal related object and the same color.
            if (plot instanceof OtherTrackPolyline) {
                OtherTrackPolyline otherTrackPolylinePlot = (OtherTrackPolyline)plot;
                int clr = otherTrackPolylinePlot.getColor();
                OtherTrackPolyline otherTrackPolyline = findItem(mOtherTracks, otherTrackPolylinePlot);
                if (Utils.isNull(otherTrackPolyline) || otherTrackPolyline.getColor() != clr ) {
                    mapView.getOverlays().remove(otherTrackPolylinePlot);
                }
            }
            // Markers follow the same rule as polylines, matched on getFakeColor instead of
            // getColor.
            if (plot instanceof OtherTrackUserMarker) {
                OtherTrackUserMarker otherTrackUserMarkerPlot = (OtherTrackUserMarker)plot;
                int fakeColor = otherTrackUserMarkerPlot.getFakeColor();
                OtherTrackUserMarker otherTrackUserMarker = findItem(mOtherTrackMarkers, otherTrackUserMarkerPlot);
                if (Utils.isNull(otherTrackUserMarker) || otherTrackUserMarker.getFakeColor() != fakeColor) {
                    mapView.getOverlays().remove(otherTrackUserMarkerPlot);
                }
            }
        }
        if (!Utils.isNull(mOtherTracks)) {
            for (OtherTrackPolyline ot : mOtherTracks ) {
                if (!isExists(mapView.getOverlays(), ot)) {
                    mapView.getOverlays().add(ot);
                }
            }
        }
        if (!Utils.isNull(mOtherTrackMarkers)) {
            for (OtherTrackUserMarker ot : mOtherTrackMarkers ) {
                if (!isExists(mapView.getOverlays(), ot)) {
                    mapView.getOverlays().add(ot);
                }
            }
        }
        // The lists are released once their contents are on the map, and postInvalidate asks the
        // view to redraw with the new overlays.
        clearLists();
        mapView.postInvalidate();
    }

    /** Find item in collection that should have relatedObject equals to passed overlay's relatedObject, no matter what type,
     * e.g. Track or Photo
     * @param collection collection to search
     * @param o Overlay
     * @param <T>
     * @return null or T item
     */
    private static <T> T findItem(List<T> collection, Object o) {
        Iterator<T> i = collection.iterator();
        while (i.hasNext()) {
            T item = i.next();
            if (item.getClass().getName().equals(o.getClass().getName())) {
                OverlayWithIW owiw1 = (OverlayWithIW) o;
                OverlayWithIW owiw2 = ((OverlayWithIW) item);
                if (owiw2.getRelatedObject().equals(owiw1.getRelatedObject()))
                    return item;
            }
        }
        return null;
    }

    /**
     * Reports whether findItem finds a match for o in collection, using its class-name and
     * related-object rule.
     */
    private static  <T> boolean isExists(List<T> collection, Object o) {
        return !Utils.isNull(findItem(collection, o));
    }
}
