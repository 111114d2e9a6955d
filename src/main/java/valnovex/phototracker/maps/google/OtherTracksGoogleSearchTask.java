/*
 * Loads the tracks inside the given map bounds on a background thread and filters them by the
 * current user's favorites or hidden tracks. It then draws a share of them on the Google map as
 * light polylines with start, end, photo and comment markers. Each track's drawing is posted to
 * the main looper. There, a track already shown in the previous descriptor list is removed again
 * rather than drawn twice. On completion the found UUIDs and the new descriptors go to the
 * OtherTracksSearchCompletedGoogle callback. On cancellation the drawn objects are removed and
 * onTaskCancelled is called.
 */
package valnovex.phototracker.maps.google;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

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
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.Utils;

/**
 * Searches and display on the map other tracks for the specified Google map bounds.
 */
public class OtherTracksGoogleSearchTask extends AsyncTaskRunner<LatLngBounds> {

    public static final String TAG = "OtherGoogleSearchTask";

    private GoogleMap   mMapView;
    private WeakReference<Context> mWeakContext;
    private WeakReference<Track> mWeakCurrentTrack;
    /**
     * Descriptors drawn by an earlier search; this class only reads them, to avoid drawing a track
     * that is already shown.
     */
    private WeakReference<List<MapGoogleTrackDescriptor>> mWeakOtherTracksDescriptorsOld;
    private WeakReference<PageItemContent> mWeakCurrentPageItemContent;
    private OtherTracksSearchCompletedGoogle mCallback;

    /**
     * Descriptors created by this run; filled by the posted runnables on the main thread, removed
     * from the map on cancel and handed to the callback on completion.
     */
    private List<MapGoogleTrackDescriptor> mOtherTracksDescriptors = new ArrayList<>();
    /**
     * UUIDs of every track that survives the user filter, including the current track and tracks
     * beyond the drawing limit.
     */
    private final ArrayList<UUID> mResultTrackUUIDs = new ArrayList<>();

    public OtherTracksGoogleSearchTask(GoogleMap mapView, Track currentTrack, List<MapGoogleTrackDescriptor> oldOtherTracksDescriptors,
                                       PageItemContent currentPageItemContent, Context context, OtherTracksSearchCompletedGoogle callback) {
        mCallback = callback;
        mMapView = mapView;
        mWeakContext = new WeakReference<>(context);

        mWeakCurrentTrack = new WeakReference<>(currentTrack);
        mWeakOtherTracksDescriptorsOld = new WeakReference<>(oldOtherTracksDescriptors);
        mWeakCurrentPageItemContent = new WeakReference<>(currentPageItemContent);
    }

    /**
     * Removes from the map the polyline and markers of each descriptor this run has recorded so
     * far.
     */
    private void clearData() {
        for (MapGoogleTrackDescriptor descriptor : mOtherTracksDescriptors) {
            descriptor.remove();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(LatLngBounds... bounds) {
        // These checks look at the weak references themselves; the objects they hold may already
        // be gone, which is why the context is checked again after get().
        if ((Utils.isNull(mWeakContext)) || (Utils.isNull(mMapView)) || (Utils.isNull(mWeakCurrentTrack))) {
            return null;
        }
        Context context = mWeakContext.get();
        Track currentTrack = mWeakCurrentTrack.get();

        if (Utils.isNull(context)) {
            return null;
        } else {
            // Only bounds[0] is used; the period type from Settings and the current page content,
            // which may be null here, narrow the query.
            List<Track> tracks = TrackDbHelper.get(context).getTracksByBounds(Settings.get(context).getCurrentTrackPeriodType(),
                                                                              mWeakCurrentPageItemContent.get(),
                                                                              bounds[0]);

            // filter tracks
            User currentUser = CurrentUser.get(context).getCurrentUser();
            // With no current user the tracks stay unfiltered; under the favorites period only the
            // user's favorites are kept, and under any other period the tracks the user hid are
            // dropped.
            if (!Utils.isNull(currentUser)) {
                if (Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES)) {
                    tracks = currentUser.processFavorites(tracks);
                } else {
                    tracks = currentUser.processHideTracks(tracks);
                }
            }
            for (Track track : tracks) {
                mResultTrackUUIDs.add(track.getUUID());
            }

            // Draw limit from the other-tracks percentage p over n tracks is (int)(p*(n-1)/100)+1,
            // e.g. p=50 and n=11 gives 5+1=6, p=100 gives all 11, p=0 gives 1. The current track
            // is skipped before ++i, so it does not count against the limit.
            int number = (int)((double)Settings.get(context).getOtherTracksPercent() * (double)(tracks.size() - 1) / 100) + 1;
            int i = 0;
            try {
                for (final Track track : tracks) {
                    if (isCancelled()) {
                        break;
                    }
                    if (i >= number) {
                        break;
                    }
                    if ((!Utils.isNull(currentTrack)) && (track.getUUID().equals(currentTrack.getUUID()))) {
                        continue;
                    }

                    // Locations are loaded on this background thread, as a reduced preview or the
                    // full list depending on the short-preview setting.
                    final List trackLocs = TrackLocationsDbHelper.get(context).getTrackLocations(track.getUUID(),
                            Settings.get(context).isOtherTracksMapShortPreview() ?
                                    TrackLocationsDbHelper.DataViewTypes.PREVIEW : TrackLocationsDbHelper.DataViewTypes.FULL);
                    synchronized (Thread.currentThread()) {
                        // GoogleMap objects are created on the main looper, so each track's
                        // drawing is posted there and runs asynchronously to this loop; track and
                        // trackLocs are final so the runnable can capture them.
                        new Handler(context.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Polyline polyline = MapGoogleUtils.getLightTrackData(mMapView, track, trackLocs, context);
                                MarkersHolder markerHolder = MapGoogleUtils.getLightTrackStartEndMarkers(mMapView, track, trackLocs, polyline, context);
                                // If either the polyline or the start/end markers could not be
                                // built, nothing is recorded for this track.
                                if ((Utils.isNull(polyline)) || (Utils.isNull(markerHolder))) {
                                    return;
                                }
                                List<Marker> photoMarkers = null;
                                // Photo markers are built only when the show-photos setting is on;
                                // the track's photo files are copied into a new list, or null is
                                // passed when it has none.
                                if (Settings.get(context).isOtherTracksShowPhotos()) {
                                    ArrayList photos = null;
                                    if (!Utils.isNull(track.getPhotoFiles())) {
                                        photos = new ArrayList<>(track.getPhotoFiles());
                                    }
                                    photoMarkers = MapGoogleUtils.getLightTrackPhotoMarkers(mMapView, track,
                                                                                            photos, context);
                                }
                                List<Marker> commentsMarkers = MapGoogleUtils.getLightTrackCommentsMarkers(mMapView, track, context);
                                // A track already shown in the old descriptor list (same UUID in
                                // the polyline tag) gets its new polyline and all its new markers
                                // removed, so it is not drawn twice.
                                if ((!Utils.isNull(mWeakOtherTracksDescriptorsOld)) && (!isExists(mWeakOtherTracksDescriptorsOld.get(), polyline))) {
                                    initOtherTracksDescriptors();
                                    // The fourth descriptor slot is left null; this descriptor is
                                    // what clearData removes on cancel and what the callback
                                    // receives.
                                    mOtherTracksDescriptors.add(new MapGoogleTrackDescriptor(polyline, markerHolder.getStartMarker(), markerHolder.getEndMarker(), null, photoMarkers, commentsMarkers));
                                } else {
                                    polyline.remove();
                                    markerHolder.getStartMarker().remove();
                                    markerHolder.getEndMarker().remove();
                                    if (!Utils.isNull(photoMarkers)) {
                                        for (Marker marker : photoMarkers) {
                                            marker.remove();
                                        }
                                    }
                                    if (!Utils.isNull(commentsMarkers)) {
                                        for (Marker marker : commentsMarkers) {
                                            marker.remove();
                                        }
                                    }
                                }
                            }
                        });

                    }
                    ++i; // increase counter of other tracks
                }
            } catch (Exception e) {
                // The first exception ends the loop; runnables already posted for earlier tracks
                // still run.
                Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }

        }
        return null;
    }

    /**
     * Restores an empty list when mOtherTracksDescriptors is null; the field starts as an empty
     * list.
     */
    private void initOtherTracksDescriptors() {
        if (Utils.isNull(mOtherTracksDescriptors)) {
            mOtherTracksDescriptors = new ArrayList<>();
        }
    }

    /**
     * Checks if both objects are tracks with equal UUIDs.
     * @param object1
     * @param object2
     * @return
     */
    private static boolean isEqual(Object object1, Object object2) {
        if ((object1 instanceof Track) && (object2 instanceof Track)) {
            Track track1 = (Track) object1;
            Track track2 = (Track) object2;

            return track1.getUUID().equals(track2.getUUID());
        }

        return false;
    }

    /**
     * True when any old descriptor's polyline tag is a Track with the same UUID as the searched
     * polyline's tag; a null list, null polylines and non-Track tags never match, so deduplication
     * relies on polylines being tagged with their Track.
     */
    private static <T> boolean isExists(List<MapGoogleTrackDescriptor> list, Polyline searchedElement) {
        if (Utils.isNull(list)) {
            return false;
        }
        for (MapGoogleTrackDescriptor element : list) {
            if ((Utils.isNull(element.getPolyline()))
                    || !(isEqual(element.getPolyline().getTag(), searchedElement.getTag()))
            )
            {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * The drawn objects are removed from the map before the callback is told.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        clearData();
        mCallback.onTaskCancelled();
    }

    @Override
    protected void onPostExecute() {
        // Passes every filtered UUID, not only the drawn ones, together with the descriptors
        // recorded so far.
        mCallback.onTaskCompleted(mResultTrackUUIDs, mOtherTracksDescriptors);
    }

}
