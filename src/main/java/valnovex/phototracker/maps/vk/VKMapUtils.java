/*
 * Builds and places recorded tracks on a MapView through VKMapHelper. addTrackData adds the
 * current track's polyline and its start, end and finish markers directly, and addTrackPhotos adds
 * that track's photo markers. Other tracks, their photos, Flickr photos and distance labels are
 * returned as polylines or marker lists for the caller to put on the map. Marker ids are built
 * from the prefix constants plus a photo name, Flickr id or track UUID, while distance marker ids
 * are bare label numbers that updateDistanceMarkers parses and filters by zoom through
 * isDistanceMarkerVisible. getMapAsyncWithAttempts repeats the asynchronous map request from a
 * background thread until one callback arrives. Settings read from the context decide smoothing,
 * mini photos and distance markers.
 */
package valnovex.phototracker.maps.vk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.apache.sanselan.util.Debug;

import ru.pelraro.maps.data.MapLocation;
import ru.pelraro.maps.data.MarkerEntity;
import ru.pelraro.maps.data.layers.PolylineSource;
import ru.pelraro.maps.sdk.Map;
import ru.pelraro.maps.sdk.views.MapView;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MapUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ThreadUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class VKMapUtils {

    /**
     * Log tag used by most log calls here; getFlickrPhotos writes the same text as a literal.
     */
    private static final String TAG = "MapRuStoreUtils";

    /**
     * Fixed ids of the current track's start, end and finish-flag markers, used in addTrackData.
     */
    public static final String START_TRACK_MARKER_ID                        = "TRACK_START_MARKER";
    public static final String END_TRACK_MARKER_ID                          = "TRACK_END_MARKER";
    public static final String END_FINISH_FLAG_TRACK_MARKER_ID              = "END_FINISH_FLAG_TRACK_MARKER";

    /**
     * Layer id given to the main polyline in addTrackData and removed again by clearTrackData.
     */
    public static final String CURRENT_TRACK_LAYER                          = "CURRENT_TRACK_LAYER";

    /**
     * Pieces of light-track ids: start and end markers are prefix plus track UUID, and photo
     * markers are PHOTO_ plus photo name plus _TRACK_ plus UUID.
     */
    public static final String TRACK_UUID_OTHER_TRACK                       = "_TRACK_";
    public static final String START_OTHER_TRACK_PREFIX                     = "START_";
    public static final String END_OTHER_TRACK_PREFIX                       = "END_";

    public static final String PHOTO_OTHER_TRACK_PREFIX                     = "PHOTO_";
    /**
     * Resolves to MAIN_PHOTO_, so current-track photo ids never begin with the PHOTO_ prefix that
     * light-track photo ids start with.
     */
    public static final String PHOTO_MAIN_TRACK_PREFIX                      = "MAIN_"+PHOTO_OTHER_TRACK_PREFIX;
    /**
     * Prefix of Flickr marker ids, followed by the Flickr photo id.
     */
    public static final String PHOTO_FLICKR_PREFIX                          = "FLICKR_";

    // ================================================================ //
    //                              UTILITY
    // ================================================================ //

    public static List<MarkerEntity> addTrackData(MapView mapView, Track track,
                                               List<TrackLocation> trackLocations,
                                               boolean isFinishFlag,
                                               MapSupport mapSupport, Context context) {
        // Returned as is on bad input, so an empty list means there are no distance markers to
        // update.
        List<MarkerEntity> distanceMarkers = new ArrayList<>();
        if (Utils.isNull(mapView) || Utils.isNull(track) || Utils.isNull(trackLocations) || trackLocations.isEmpty() || Utils.isNull(context)) {
            return distanceMarkers;
        }

        // The same converted list supplies the polyline and the start and end points below.
        List<LatLng> locations = TrackUtils.getTrackDataAsLatLng(trackLocations);

        // The polyline goes under CURRENT_TRACK_LAYER so that clearTrackData can remove it by that
        // layer id.
        VKMapHelper.Companion.addMainTrackPolyline(locations, track.getUUID().toString(), CURRENT_TRACK_LAYER, mapView);

        // Distance markers are only built here, not added; within this class they reach the map
        // only through updateDistanceMarkers, and only when its optimize setting is on.
        if (Settings.get(context).isMapDistanceMarkers()) {
            distanceMarkers = getDistanceMarkers(track, trackLocations, mapView, mapSupport, context);
        }

        // add start marker
        //
        LatLng firstTrackLocation = ListUtils.getFirst(locations);
        // The start icon is loaded at size 36 and centred on the first point; if it fails to load,
        // no start marker is drawn.
        Bitmap bitmapStart = BitmapUtils.getBitmapByResId(R.mipmap.ic_start_point, 36, context);
        if (!Utils.isNull(firstTrackLocation) && !Utils.isNull(bitmapStart)) {
            MarkerEntity startMarker = VKMapHelper.Companion.createMarkerCenter(START_TRACK_MARKER_ID,
                    firstTrackLocation.latitude, firstTrackLocation.longitude, bitmapStart);
            VKMapHelper.Companion.addMarker(startMarker, mapView);
        }

        // add finish marker
        //
        LatLng lastTrackLocation = ListUtils.getLast(locations);
        // The end icon is loaded at size 30 and centred on the last point.
        Bitmap bitmapFinish = BitmapUtils.getBitmapByResId(R.mipmap.ic_end_point, 30, context);
        if (!Utils.isNull(lastTrackLocation) && !Utils.isNull(bitmapFinish)) {
            MarkerEntity endMarker = VKMapHelper.Companion.createMarkerCenter(END_TRACK_MARKER_ID,
                    lastTrackLocation.latitude, lastTrackLocation.longitude, bitmapFinish);
            VKMapHelper.Companion.addMarker(endMarker, mapView);
        }
        //  finish flag marker
        //
        if (isFinishFlag) {
            // The flag uses createMarkerBottom at the same last point as the end marker, drawn at
            // size 90.
            Bitmap bitmapFinishFlag = BitmapUtils.getBitmapByResId(R.mipmap.ic_finish_solid_flag, 90, context);
            if (!Utils.isNull(bitmapFinishFlag)) {
                MarkerEntity finishFlagMarker = VKMapHelper.Companion.createMarkerBottom(END_FINISH_FLAG_TRACK_MARKER_ID,
                        lastTrackLocation.latitude, lastTrackLocation.longitude, bitmapFinishFlag);
                VKMapHelper.Companion.addMarker(finishFlagMarker, mapView);
            }
        }

        return distanceMarkers;
    }

    public static void addTrackPhotos(MapView mapView, List<TrackPhoto> trackPhotos,
                                      HashMap<String, Bitmap> markedPhotos,
                                      Context context,
                                      final OnMarkerClickListener onMarkerClickListener) {
        // All four of these must be present; otherwise nothing is drawn.
        if (Utils.isNullVarArgs(mapView, trackPhotos, markedPhotos, context)) return;
        // add photo markers
        // load default mini photo
        Bitmap bitmapPhoto = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo);
        bitmapPhoto = BitmapUtils.scaleToFitHeight(bitmapPhoto, 70);

        Bitmap markerBitmap;

        for (TrackPhoto trackPhoto : trackPhotos) {
            TrackLocation trackLocation = trackPhoto.getTrackLocation();
            if (Utils.isNull(trackLocation)) continue;

            // The mini-photo setting is read on each pass; when it is off every photo gets the
            // default icon.
            if (Settings.get(context).isMapMiniPhotos()) {
                // Try to load downloaded photo
                // first try by photo file name
                markerBitmap = markedPhotos.get(trackPhoto.getPhotoFileName());
                if (Utils.isNull(markerBitmap)) {
                    // then by Flickr photo id
                    markerBitmap = markedPhotos.get(trackPhoto.getFlickrPhotoid());
                }
                if (Utils.isNull(markerBitmap)) {
                    // continue to use default mini icon
                    markerBitmap = bitmapPhoto;
                }
            }
            else {
                // use default mini icon
                markerBitmap = bitmapPhoto;
            }

            // Reached only when the default icon itself could not be decoded or scaled, in which
            // case the photo gets no marker.
            if (Utils.isNull(markerBitmap)) continue;

            // The id uses the file name even when the bitmap was found by Flickr id, so two photos
            // with the same file name share an id.
            MarkerEntity photoMarker = VKMapHelper.Companion.createMarkerBottom(PHOTO_MAIN_TRACK_PREFIX+trackPhoto.getPhotoFileName(),
                    trackLocation.getLatitude(), trackLocation.getLongitude(), markerBitmap);
            VKMapHelper.Companion.addMarker(photoMarker, mapView);

        } // for
    }

    public static void clearTrackData(MapView mapView) {
        if (Utils.isNull(mapView)) return;
        // Removes the layer under which addTrackData placed the main polyline.
        VKMapHelper.Companion.removeLayer(CURRENT_TRACK_LAYER, mapView);
    }

    private static List<MarkerEntity> getDistanceMarkers(Track track, List<TrackLocation> trackLocations,
                                                      MapView mapView, MapSupport mapSupport, Context context) {
        List<MarkerEntity> markers = new ArrayList<>();

        // trackLocationStart holds the previous point of each step; on the first pass it is the
        // current point itself.
        TrackLocation trackLocationStart = ListUtils.getFirst(trackLocations);
        TrackLocation trackLocationPrev = null;
        // distanceFull is the running total in the converted unit, and distanceFullLabel is the
        // last whole number that got a marker.
        float distanceFull = 0;
        long distanceFullLabel = 0;
        Settings.DistanceUnits distanceUnits = Settings.get(context).getDistanceUnits();

        for (TrackLocation trackLocation : trackLocations) {
            if (Utils.isNull(trackLocationPrev)) {
                trackLocationPrev = trackLocation;
            }
            // Each step adds the distance from the previous point, in kilometres before conversion
            // by toMiles for the set units. For example, totals of 0.4, 0.8, 1.3 and 2.1 give
            // label 1 at the third point and label 2 at the fourth.
            distanceFull += MetricsUtils.toMiles(DistanceUtils.distanceBetween(trackLocationStart, trackLocation)/1000.0, distanceUnits);
            // The cast truncates, so 1.99 still counts as 1.
            long distanceFullLabelCurr = (long)distanceFull;
            // A marker is made only when the whole part grows. If one step jumps from 0.8 to 2.3,
            // only label 2 is made at that point and label 1 never appears.
            if (distanceFullLabelCurr > distanceFullLabel) {
                distanceFullLabel = distanceFullLabelCurr;
                try {
                    // Each label inflates its own map_distance_marker view, filled with the number
                    // and the unit text, and renders it to a bitmap.
                    IconGenerator iconGenerator = new IconGenerator(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.map_distance_marker, null);
                    TextView textViewMetrics = view.findViewById(R.id.distance_text_view);
                    textViewMetrics.setText(String.valueOf(distanceFullLabel));
                    textViewMetrics = view.findViewById(R.id.distance_metrics_text_view);
                    textViewMetrics.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));
                    iconGenerator.setContentView(view);
                    // Clearing the background leaves only the inflated layout in the icon.
                    iconGenerator.setBackground(null);
                    Bitmap bitmap = iconGenerator.makeIcon();

                    // The id is the label number as text; updateDistanceMarkers parses it back
                    // with Long.parseLong, so these ids must stay numeric.
                    MarkerEntity marker = VKMapHelper.Companion.createMarkerBottom(String.valueOf(distanceFullLabel),
                        trackLocation.getLatitude(), trackLocation.getLongitude(), bitmap);

                    markers.add(marker);
                }
                catch (Exception e) {
                    // A failed icon is logged and skipped, but distanceFullLabel has already moved
                    // on, so that number is not tried again.
                    Log.e(TAG, "getDistanceMarkers: "+e.getMessage()+"\n"+ Debug.getStackTrace(e));
                }
            }
            // next segment is measured from the current location
            trackLocationStart = trackLocation;
        }

        return markers;
    }

    public static void updateDistanceMarkers(List<MarkerEntity> distanceMarkers, MapView mapView, Context context) {
        // Does nothing for an empty list, a null map view or a null context.
        if (!ListUtils.isEmpty(distanceMarkers) && !Utils.isNull(mapView) && !Utils.isNull(context)) {
            // With the optimize setting off, the markers are left as they are.
            if (!Settings.get(context).isMapDistanceMarkersOptimize()) {
                return;
            }

            // The zoom is read asynchronously, and the loop runs inside the callback on the Map
            // passed to it.
            VKMapHelper.Companion.retrieveZoom(mapView, new VKMapHelper.Companion.OnZoomResult() {
                @Override
                public void onComplete(double zoom, Map map) {
                    for (MarkerEntity marker : distanceMarkers) {
                        // Any id that is not a plain number makes parseLong throw
                        // NumberFormatException here.
                        long label = Long.parseLong(marker.getId());
                        if (VKMapUtils.isDistanceMarkerVisible(label, zoom)) {
                            // Markers that pass the zoom test are added and all others are removed
                            // by id, on every call.
                            map.addMarker(marker);
                        } else {
                            map.removeMarker(marker.getId());
                        }
                    }

                }
            });
        }
    }

    public static boolean isDistanceMarkerVisible(long label, double zoom) {
        // Zoom falls into bands one unit wide that start at .6. From 12.6 up every label shows,
        // and each lower band keeps only multiples of 2, 5, 10, 20, 50, 100, 200 and 500 in turn.
        // Below 4.6 nothing shows. For example, zoom 9.0 lies in [8.6, 9.6), so label 40 shows and
        // label 30 is hidden.
        return zoom >= 12.6 || zoom >= 11.6 && zoom < 12.6 && label % 2L == 0L || zoom >= 10.6 && zoom < 11.6 && label % 5L == 0L || zoom >= 9.6 && zoom < 10.6 && label % 10L == 0L || zoom >= 8.6 && zoom < 9.6 && label % 20L == 0L ||
                zoom >= 7.6 && zoom < 8.6 && label % 50L == 0L || zoom >= 6.6 && zoom < 7.6 && label % 100L == 0L || zoom >= 5.6 && zoom < 6.6 && label % 200L == 0L || zoom >= 4.6 && zoom < 5.6 && label % 500L == 0L;
    }

    // ================================================================ //
    //                      MAPS UTILITIES
    // ================================================================ //
    public interface onCallback {
        /**
         * Receives the map once, from getMapAsyncWithAttempts.
         */
        void onComplete(Map map);
    }
    // attempts count - how many times try to get map
    public static void getMapAsyncWithAttempts(final MapView mapView,
                                               final int attemptsCount,
                                               final onCallback callback) {
        // The retry loop runs on a new thread so its sleeps do not block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is shared with the callback. Setting it from the callback ends the
                // loop after the current pass, and only the first callback is passed on.
                final AtomicBoolean done = new AtomicBoolean(false);
                int[] counter = {0}; // attempts made so far
                // With attemptsCount of zero or less no request is made and the callback is never
                // called. The flag is read only at the top of each pass, so a callback that
                // arrives during the sleep ends the loop at the next check.
                while (counter[0] < attemptsCount && !done.get()) {
                    // Each pass makes a new request while earlier ones may still be pending;
                    // whichever answers first is the one passed on.
                    mapView.getMapAsync(new Function1<Map, Unit>() {
                        @Override
                        public Unit invoke(Map map) {
                            if (!done.compareAndSet(false, true)) return null; // exit by flag from while
                            callback.onComplete(map);
                            return null;
                        }
                    });
                    counter[0]++;
                    // Breaking here skips the sleep after the last request, so 10 attempts wait at
                    // most 9 times 500 ms, about 4.5 s.
                    if (counter[0] >= attemptsCount) break;
                    ThreadUtils.sleep(500);
                }
            }
        }).start();
    }

    public static void getMapAsyncWithAttempts(final MapView mapView,
                                               final onCallback callback) {
        // Uses 10 attempts.
        getMapAsyncWithAttempts(mapView, 10, callback);
    }


    // ================================================================ //

    public interface OnMarkerClickListener {
        /**
         * Receives the id and location of a clicked marker; addTrackPhotos accepts this type.
         */
        void onMarkerClick(String id, MapLocation mapLocation);
    }

    // ================================================================ //
    //                  LIGHT TRACKS
    // ================================================================ //



    public static List<MarkerEntity> getFlickrPhotos(MapView mapView, List<FlickrPhoto> flickrPhotos, Context context) {
        // A raw list, returned empty when any input is null.
        ArrayList markedPhotos = new ArrayList();
        if (!Utils.isNull(mapView) && !Utils.isNull(flickrPhotos) && !Utils.isNull(context)) {
            try {
                // The grey icon is scaled to height 36 once and shared by every Flickr marker; if
                // that fails, the list stays empty.
                Bitmap bitmapPhoto = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo_grey);
                bitmapPhoto = BitmapUtils.scaleToFitHeight(bitmapPhoto, 36);
                if (Utils.isNull(bitmapPhoto)) {
                    return markedPhotos;
                } else {
                    for (FlickrPhoto flickrPhoto : flickrPhotos) {
                        // Markers are only built, with ids of FLICKR_ plus the photo id; the
                        // caller adds them to the map.
                        markedPhotos.add(VKMapHelper.Companion.createMarkerBottom(PHOTO_FLICKR_PREFIX + flickrPhoto.getFlickrPhotoid(),
                                flickrPhoto.getLatitude(), flickrPhoto.getLongitude(), bitmapPhoto));
                    }

                    return markedPhotos;
                }
            } catch (Exception e) {
                Log.e("MapRuStoreUtils", "getFlickrPhotos: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                // An exception gives null rather than a list, so callers must handle null as well
                // as empty.
                return null;
            }
        } else {
            return markedPhotos;
        }
    }

    public static PolylineSource getLightTrackData(MapView mapView, Track track,
                                   List<TrackLocation> trackLocations, MapSupport mapSupport, Context context) {
        // Null here, and also after any exception below, means no polyline was made.
        if (Utils.isNull(mapView) || Utils.isNull(track) || Utils.isNull(trackLocations) || trackLocations.isEmpty() || Utils.isNull(context)) {
            return null;
        }
        try {
            List<TrackLocation> locations = trackLocations;
            // smooth track if needed
            if (Settings.get(context).isOtherTracksMapSmoothTrack()) {
                // When the setting is on, the smoothed points replace the raw ones for drawing.
                locations = MapUtils.smoothTrack(trackLocations);
            }
            List<LatLng> latLngs = TrackUtils.getTrackDataAsLatLng(locations);
            // The polyline's id is the track UUID; it is returned, not added to the map.
            return VKMapHelper.Companion.createPolyline(latLngs, track.getUUID().toString());
        }
        catch (Exception e) {
            Log.e(TAG, "getLightTrackData: "+e.getMessage()+"\n"+ Debug.getStackTrace(e));
        }
        return null;
    }


    /**
     * Builds a marker for each located photo of a light track, without adding it to the map. The id
     * is "PHOTO_" + photo name + "_TRACK_" + track UUID, which onMarkerClick splits again.
     */
    public static List<MarkerEntity> getLightTrackPhotoMarkers(MapView mapView, Track track, List<TrackPhoto> trackPhotos, Context context) {
        List<MarkerEntity> markers = new ArrayList<>();
        if (Utils.isNullVarArgs(mapView, track, trackPhotos, context)) {
            return markers;
        }

        // One bitmap per track comes from MapCommonUtils and is shared by every photo; without it
        // no markers are made.
        Bitmap bitmap = MapCommonUtils.getPhotoMarkerBitmap(track, context);
        if (Utils.isNull(bitmap)) {
            return markers;
        }
        for (TrackPhoto trackPhoto : trackPhotos) {
            TrackLocation trackLocation = trackPhoto.getTrackLocation();
            // Photos without a location get no marker.
            if (Utils.isNull(trackLocation)) {
                continue;
            }
            markers.add(VKMapHelper.Companion.createMarkerBottom(
                    PHOTO_OTHER_TRACK_PREFIX + trackPhoto.getName() + TRACK_UUID_OTHER_TRACK + track.getUUID().toString(),
                    trackLocation.getLatitude(), trackLocation.getLongitude(), bitmap));
        }

        return markers;
    }

    /**
     * Creates start and end point markers of a light track.
     */
    public static List<MarkerEntity> getLightTrackStartEndMarkers(MapView mapView, Track track,
                                                 List<TrackLocation> trackLocations,
                                                 MapSupport mapSupport,
                                                 Context context) {
        List<MarkerEntity> markers = new ArrayList<>();
        // trackLocations is checked for null before isEmpty is called on it.
        if (Utils.isNull(mapView) || Utils.isNull(trackLocations) || Utils.isNull(context) || Utils.isNull(track) || trackLocations.isEmpty()) return markers;

        try {
                // The bitmap is scaled to height 50, and the same one serves both markers, so
                // start and end look alike.
                Bitmap bitmap = MapCommonUtils.getStartEndMarkerBitmap(track, context);
                bitmap = BitmapUtils.scaleToFitHeight(bitmap, 50);

            if (Utils.isNull(bitmap)) {
                return markers;
            }


            // add start point marker
            markers.add(VKMapHelper.Companion.createMarkerBottom(
                    START_OTHER_TRACK_PREFIX + track.getUUID().toString(),
                    ListUtils.getFirst(trackLocations).getLatitude(), ListUtils.getFirst(trackLocations).getLongitude(),
                    bitmap));

            // add end point marker
            markers.add(VKMapHelper.Companion.createMarkerBottom(
                    END_OTHER_TRACK_PREFIX + track.getUUID().toString(),
                    ListUtils.getLast(trackLocations).getLatitude(), ListUtils.getLast(trackLocations).getLongitude(),
                    bitmap));
        }
        catch (Exception e) {
            // After an exception the list is returned as far as it was built, so it can hold the
            // start marker alone.
            Log.e(TAG, "getLightTrackStartEndMarkers: "+e.getMessage()+"\n"+ Debug.getStackTrace(e));
        }

        return markers;
    }

    public static void moveCameraToBounds(LatLngBounds bounds, MapView mapView) {
        if (Utils.isNull(bounds) || Utils.isNull(mapView)) return;

        // The south-west and north-east corners become the min and max points fitBounds takes.
        // This call passes true, while moveCameraToTrackData passes false.
        LatLng latLngMin = new LatLng(bounds.southwest.latitude, bounds.southwest.longitude);
        LatLng latLngMax = new LatLng(bounds.northeast.latitude, bounds.northeast.longitude);
        VKMapHelper.Companion.fitBounds(latLngMin, latLngMax, mapView, true);
    }

    public static void moveCameraToTrackData(final MapView mapView, final Track track, Context context) {
        // Returns early on missing or empty track data, before the track's min and max locations
        // are read.
        if (Utils.isNull(mapView) || Utils.isNull(track) || Utils.isNull(context) ||
                Utils.isNull(track.getTrackData()) || track.getTrackData().isEmpty()) {
            return;
        }

        TrackLocation minTrackLocation = track.getMinTrackLocation();
        TrackLocation maxTrackLocation = track.getMaxTrackLocation();

        // The two points are passed as opposite corners of the area to fit.
        LatLng latLngMin = new LatLng(minTrackLocation.getLatitude(), minTrackLocation.getLongitude());
        LatLng latLngMax = new LatLng(maxTrackLocation.getLatitude(), maxTrackLocation.getLongitude());
        VKMapHelper.Companion.fitBounds(latLngMin, latLngMax, mapView, false);
    }

}
