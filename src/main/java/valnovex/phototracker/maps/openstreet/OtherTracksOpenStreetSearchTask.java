/*
 * Finds tracks inside the given map bounds, filters them by the current user's favorites or hidden
 * list, and builds polyline, start/end, photo and comment overlays for a capped share of them.
 * doInBackground fills the two overlay lists. onPostExecute then reconciles those lists with the
 * MapView's overlays and passes the UUIDs of the filtered tracks to the callback. Overlays are
 * matched by their related object, so an unchanged track keeps its existing overlay while changed
 * or vanished ones are replaced or dropped. The lists exist for one run only: initLists creates
 * them, and clearLists nulls them after the map update or on cancel.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
import valnovex.phototracker.maps.OtherTracksSearchCompleted;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class OtherTracksOpenStreetSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "OtherOSMSearchTask";

    private OtherTracksSearchCompleted mCallback;
    private Marker.OnMarkerClickListener mMarkerClickListener;
    /**
     * Overlays built by this run; null before initLists and again after clearLists.
     */
    private List<OtherTrackPolyline> mOtherTracks = null;
    private List<OtherTrackUserMarker> mOtherTrackMarkers = null;
    /**
     * UUIDs of every track that passed the user filter, including the current track and tracks
     * beyond the percentage cap; handed to onTaskCompleted.
     */
    private final ArrayList<UUID> mResultTrackUUIDs = new ArrayList<>();
    /**
     * Weak references, so a pending task does not hold the context, map, callback, track or page
     * content; each is dereferenced and null-checked before use.
     */
    private WeakReference<Context> mWeakContext;
    private WeakReference<MapView> mWeakMapView;
    private WeakReference<MapSupport> mWeakFragmentCallback;
    private WeakReference<Track> mWeakCurrentTrack;
    private WeakReference<PageItemContent> mWeakCurrentPageItemContent;

    public OtherTracksOpenStreetSearchTask(
            MapView mapView, Track currentTrack, MapSupport fragmentCallback, PageItemContent currentPageItemContent,
            Context context, Marker.OnMarkerClickListener markerClickListener, OtherTracksSearchCompleted callback
    ) {
        mMarkerClickListener = markerClickListener;

        mCallback = callback;
        mWeakCurrentTrack = new WeakReference<>(currentTrack);
        mWeakFragmentCallback = new WeakReference<> (fragmentCallback);
        mWeakCurrentPageItemContent = new WeakReference<>(currentPageItemContent);
        mWeakContext = new WeakReference<>(context);
        mWeakMapView = new WeakReference<>(mapView);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... args) {
        if (Utils.isNull(mWeakContext) || Utils.isNull(mWeakMapView) ||
                Utils.isNull(mWeakCurrentTrack) || Utils.isNull(mWeakFragmentCallback) ) return null;

        Context context = mWeakContext.get();
        MapView mapView = mWeakMapView.get();
        Track currentTrack = mWeakCurrentTrack.get();
        MapSupport fragmentCallback = mWeakFragmentCallback.get();
        // Only the context and map view must still be live here; a collected current track just
        // disables the skip inside the loop.
        if (Utils.isNull(context) || Utils.isNull(mapView))
            return null;

        initLists();

        int addedUsedCounter = 0;

        LatLngBounds rectBounds = args[0];

        // Query combines the current period type, the page item content and the visible bounds.
        List<Track> otherTracksTemp = TrackDbHelper.get(context).getTracksByBounds(
                Settings.get(context).getCurrentTrackPeriodType(), mWeakCurrentPageItemContent.get(), rectBounds
        );

        // user's filter by favorites and hidden tracks
        User currentUser = CurrentUser.get(context).getCurrentUser();
        if( !Utils.isNull( currentUser ) ) {
            // Favorites mode keeps only the user's favorites, and every other mode drops the
            // tracks the user hid; with no current user the list stays unfiltered.
            if( Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES) ) {
                otherTracksTemp = currentUser.processFavorites(otherTracksTemp);
            }
            else {
                // removes hidden tracks
                otherTracksTemp = currentUser.processHideTracks(otherTracksTemp);
            }
        }
        // end of filter

        for( Track track : otherTracksTemp ) {
            // Collected before the cap is applied, so the callback learns of every filtered track,
            // not only the drawn ones.
            mResultTrackUUIDs.add( track.getUUID() );
        }

        int otherTracksPercent = Settings.get(context).getOtherTracksPercent();
        // Cap on drawn tracks, computed over size minus one; e.g. 11 tracks at 50 percent give (10
        // * 50) / 100 = 5.0, so (int) 5.0 + 1 = 6 tracks are drawn.
        double percent = (double)(ListUtils.size(otherTracksTemp) - 1) * (double)otherTracksPercent / (double)100;
        try {
            for (Track localOtherTrack : otherTracksTemp) {
                if( isCancelled()) break;
                // addedUsedCounter counts drawn tracks only, so the cap is always at least one
                // track.
                if (addedUsedCounter >= (int) percent + 1) break; // процент
                // The current track is skipped without counting against the cap.
                if (!Utils.isNull(currentTrack) && localOtherTrack.getUUID().equals(currentTrack.getUUID())) continue;

                // The settings choose between a reduced PREVIEW set of locations and the FULL set;
                // the same locations feed both the polyline and the start/end markers.
                List<TrackLocation> trackLocations = TrackLocationsDbHelper.get(context).getTrackLocations(
                        localOtherTrack.getUUID(), Settings.get(context).isOtherTracksMapShortPreview()
                                ? TrackLocationsDbHelper.DataViewTypes.PREVIEW
                                : TrackLocationsDbHelper.DataViewTypes.FULL
                );

                // рисуем контур трека
                OtherTrackPolyline otherTrackPolyline = MapOpenStreetUtils.getLightTrackData(
                        mapView, localOtherTrack, trackLocations, fragmentCallback, context
                );
                if( !Utils.isNull( otherTrackPolyline ) ) {
                    mOtherTracks.add(otherTrackPolyline);
                }

                // рисуем иконки старта и финиша
                MarkersHolder markersHolder = MapOpenStreetUtils.getLightTrackStartEndMarkers(
                        mapView, localOtherTrack, trackLocations, fragmentCallback, context
                );
                if( !Utils.isNull(markersHolder) ) {
                    // Start and end markers are added as a pair whenever the holder exists.
                    mOtherTrackMarkers.add(markersHolder.getStartMarker());
                    mOtherTrackMarkers.add(markersHolder.getEndMarker());
                }

                // рисуем иконки фоток
                if (Settings.get(context).isOtherTracksShowPhotos()) {
                    // The photo list is copied before being passed on; a track without photos
                    // passes null.
                    List<OtherTrackUserMarker> lightTrackPhotoMarkers = MapOpenStreetUtils.getLightTrackPhotoMarkers(
                            mapView, localOtherTrack,
                            // копируем и передаем список
                            !Utils.isNull(localOtherTrack.getPhotoFiles()) ? new ArrayList<>(localOtherTrack.getPhotoFiles()) : null,
                            context, mMarkerClickListener
                    );
                    if (!Utils.isNull(lightTrackPhotoMarkers)) {
                        mOtherTrackMarkers.addAll(lightTrackPhotoMarkers);
                    }
                }

                // рисуем иконки комментов
                List<OtherTrackUserMarker> lightTrackCommentsMarkers = MapOpenStreetUtils.getLightTrackCommentsMarkers(
                        localOtherTrack, mapView, fragmentCallback, context
                );
                if (!Utils.isNull(lightTrackCommentsMarkers) && lightTrackCommentsMarkers.size() != 0) {
                    mOtherTrackMarkers.addAll(lightTrackCommentsMarkers);
                }
                // Incremented once per processed track even when every helper returned null, so
                // empty tracks still use up the cap.
                addedUsedCounter++;
            }
        }
        catch( Exception e ) {
            // An exception ends the loop, but whatever was built before it is still applied by
            // onPostExecute.
            Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // On cancel nothing reaches the map: the lists are dropped and onTaskCancelled is called
        // instead of onTaskCompleted.
        clearLists();
        mCallback.onTaskCancelled();
    }

    @Override
    protected void onPostExecute() {
        updateMapWithinNewObjects();
        mCallback.onTaskCompleted(mResultTrackUUIDs);
    }

    /**
     * Two passes: first drop stale overlays of both types already on the map, then add the new
     * ones whose related object is not yet shown.
     */
    private void updateMapWithinNewObjects() {
        if( isCancelled() || Utils.isNull(mWeakMapView) ) return;
        MapView mapView = mWeakMapView.get();
        if( Utils.isNull(mapView) || Utils.isNull(mapView.getOverlays())) return;

        for (Overlay overlay : mapView.getOverlays() ) {
            if( overlay instanceof OtherTrackPolyline ) {
                OtherTrackPolyline oldOtherTrackPolyline = (OtherTrackPolyline)overlay;
                OtherTrackPolyline newOtherTrackPolyline = findItemRelatedObject(mOtherTracks, oldOtherTrackPolyline);
                // An old polyline goes when its track is no longer in the result or its colour
                // changed; in the colour case the new polyline is added in the second pass,
                // because its related object is then missing from the map.
                if (Utils.isNull(newOtherTrackPolyline)
                        || newOtherTrackPolyline.getColor() != oldOtherTrackPolyline.getColor()) {
                    mapView.getOverlays().remove( oldOtherTrackPolyline );
                }
            }
            if( overlay instanceof OtherTrackUserMarker ) {
                OtherTrackUserMarker oldOtherTrackUserMarker = (OtherTrackUserMarker)overlay;
                OtherTrackUserMarker newOtherTrackUserMarker = findItemRelatedObject(mOtherTrackMarkers, oldOtherTrackUserMarker);
                // Markers use the same rule, comparing getFakeColor instead of getColor.
                if (Utils.isNull(newOtherTrackUserMarker)
                        || newOtherTrackUserMarker.getFakeColor() != oldOtherTrackUserMarker.getFakeColor()) {
                    mapView.getOverlays().remove( oldOtherTrackUserMarker );
                }
            }
        }

        if( !Utils.isNull( mOtherTracks ) ) {
            for (OtherTrackPolyline otherTrack : mOtherTracks) {
                boolean isExists= isExistsRelatedObject(mapView.getOverlays(), otherTrack);
                // When an old overlay survived, the newly built duplicate is not added and is
                // discarded by clearLists.
                if (!isExists) {
                    mapView.getOverlays().add(otherTrack);
                }
            }
        }
        if( !Utils.isNull( mOtherTrackMarkers ) ) {
            for (OtherTrackUserMarker otherTrackMarker : mOtherTrackMarkers) {
                boolean isExists= isExistsRelatedObject(mapView.getOverlays(), otherTrackMarker);
                if (!isExists) {
                    mapView.getOverlays().add( otherTrackMarker );
                }
            }
        }

        // Clearing after the add only empties this task's lists; the overlays stay referenced by
        // the map.
        clearLists();
        // postInvalidate requests a redraw so the changed overlay list is drawn.
        mapView.postInvalidate();
    }

    /**
     * Returns the first item of the same concrete class whose related object equals the given
     * object's; both must be OverlayWithIW, and list items need a non-null related object because
     * equals is called on it.
     */
    private static <T> T findItemRelatedObject(List<T> list, Object object) {
        for (T item : list) {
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
        mOtherTracks = new ArrayList<>();
        mOtherTrackMarkers = new ArrayList<>();
    }

    private void clearLists() {
        if( !Utils.isNull( mOtherTracks ) ) {
            mOtherTracks.clear();
        }
        if( !Utils.isNull( mOtherTrackMarkers ) ) {
            mOtherTrackMarkers.clear();
        }
        mOtherTracks = null;
        mOtherTrackMarkers = null;
    }

}
