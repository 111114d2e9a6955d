/*
 * Draws tracks, photos, comments, points of interest and distance labels onto a Google Map as
 * markers and polylines, and sets up the map's location layer and info-window clicks. Every method
 * is static and keeps no state between calls. The adders return the Marker or Polyline handles
 * they create, and callers keep them for later work such as clearTrackData or
 * updateDistanceMarkers. Each marker's tag holds the model object it stands for, and the
 * info-window click listener installed by initMapControls reads that tag to choose where to
 * navigate. Settings are read on each call, so a changed preference takes effect the next time a
 * method runs.
 */
package valnovex.phototracker.maps.google;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MapUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MapGoogleUtils {

    /**
     * Tag values for the map's built-in views, matched with findViewWithTag on the map's root
     * view; only the zoom-in tag is read in this class.
     */
    public static final String GOOGLEMAP_ZOOMIN_BUTTON = "GoogleMapZoomInButton";
    public static final String GOOGLEMAP_ZOOMOUT_BUTTON = "GoogleMapZoomOutButton";
    public static final String GOOGLEMAP_MYLOCATION_BUTTON = "GoogleMapMyLocationButton";
    public static final String GOOGLEMAP_COMPASS = "GoogleMapCompass";
    public static final String GOOGLEMAP_TOOLBAR = "GoogleMapToolbar";
    private static final String TAG = "MapGoogleUtils";

    /**
     * Returns null when any argument is null or the location list is empty, and an empty list when
     * the distance-markers setting is off, so callers can tell "nothing to draw" apart from
     * "turned off".
     */
    public static List<Marker> addDistanceMarkers(GoogleMap googleMap, List<TrackLocation> trackLocationList, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(trackLocationList) || trackLocationList.isEmpty() ||
                Utils.isNull(context)
        ) {
            return null;
        }

        List<Marker> result = new ArrayList<>();

        boolean show = Settings.get(context).isMapDistanceMarkers();
        if (!show) {
            return result;
        }

        // The options are built first with their icons, so every distance label bitmap is rendered
        // before any marker is added to the map.
        List<MarkerOptionsTag> markerOptions = getDistanceMarkers(trackLocationList, context);
        for (MarkerOptionsTag markerOptionsTag : markerOptions) {
            Marker marker = googleMap.addMarker(markerOptionsTag.getMarkerOptions());
            // The tag taken from MarkerOptionsTag is copied onto the live marker, because Marker
            // objects are created by the map and cannot carry the options wrapper.
            marker.setTag(markerOptionsTag.getTag());
            result.add(marker);
        }

        // Visibility is applied straight away for the current zoom, so labels that the optimize
        // setting would hide never show up first.
        updateDistanceMarkers(googleMap, result, context);

        return result;
    }

    /**
     * Places one grey photo icon at each Flickr photo's coordinates and tags the marker with the
     * photo itself; an empty list gives an empty result, and null arguments give null.
     */
    public static ArrayList<Marker> addFlickrPhotos(GoogleMap googleMap, List<FlickrPhoto> photosList, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(photosList) ||
                Utils.isNull(context)
        ) {
            return null;
        }

        ArrayList<Marker> result = new ArrayList<>();

        // The icon is decoded, scaled to 50 px high and wrapped once, then shared by every marker
        // in the loop.
        Bitmap photoMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo_grey);
        photoMarkerBitmap = BitmapUtils.scaleToFitHeight(photoMarkerBitmap, 50);
        BitmapDescriptor photoMarkerIcon = BitmapDescriptorFactory.fromBitmap(photoMarkerBitmap);

        for (FlickrPhoto photo : photosList) {
            Marker photoMarker = googleMap.addMarker(
                    new MarkerOptions()
                            .position(new LatLng(photo.getLatitude(), photo.getLongitude()))
                            .icon(photoMarkerIcon));
            photoMarker.setTag(photo);
            result.add(photoMarker);
        }
        return result;
    }

    /**
     * Draws the main track: the polyline, a start dot, an end dot and a finish flag, plus location
     * comments, and bundles them in a descriptor that clearTrackData later removes as a unit.
     * Returns null on bad input or on any exception or OutOfMemoryError while decoding bitmaps.
     */
    public static MapGoogleTrackDescriptor addTrackData(GoogleMap googleMap, Track track, List<TrackLocation> trackLocationList, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(track) ||
                Utils.isNull(trackLocationList) || trackLocationList.isEmpty() ||
                Utils.isNull(context)
        ) {
            return null;
        }

        try {

            // When smoothing is on, MapUtils.smoothTrack rewrites the locations before they become
            // LatLng points, so the markers below sit on the ends of the smoothed line, not on the
            // raw fixes.
            boolean mapSmoothTrack = Settings.get(context).isMapSmoothTrack();

            List<LatLng> points = TrackUtils.getTrackDataAsLatLng(
                    mapSmoothTrack ? MapUtils.smoothTrack(trackLocationList) : trackLocationList);

            PolylineOptions polylineOptions = new PolylineOptions();
            // The polyline uses default PolylineOptions, unlike other tracks, which get a
            // per-track colour in getLightTrackData.
            Polyline gpsTrack = googleMap.addPolyline(polylineOptions.addAll(points));

            LatLng startLatLng = new LatLng(ListUtils.getFirst(points).latitude, ListUtils.getFirst(points).longitude);
            LatLng finishLatLng = new LatLng(ListUtils.getLast(points).latitude, ListUtils.getLast(points).longitude);

            MarkerOptions startMarkerOptions = new MarkerOptions()
                    .position(startLatLng);
            // The icon widths are set in dp and converted to pixels: 16 dp for the start dot, 10
            // dp for the end dot and 30 dp for the flag, so the icons keep the same visible size
            // across screen densities.
            startMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.scaleToFitWidth(
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_start_point),
                    DpToPxAndPxToDpUtils.convertDpToPixel(16))));
            Marker startMarker = googleMap.addMarker(startMarkerOptions);
            // Anchor (0.5, 0.5) centres the dot on the point, whereas the flag below uses (0.5,
            // 1.0) so the foot of its pole touches the finish point.
            startMarker.setAnchor(0.5f, 0.5f);
            startMarker.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.START_MARKER));

            MarkerOptions endMarkerOptions = new MarkerOptions()
                    .position(finishLatLng);
            endMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.scaleToFitWidth(
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_end_point),
                    DpToPxAndPxToDpUtils.convertDpToPixel(10))));
            Marker endMarker = googleMap.addMarker(endMarkerOptions);
            if (!Utils.isNull(endMarker)) {
                endMarker.setAnchor(0.5f, 0.5f);
                endMarker.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.END_MARKER));
            }

            // The end dot and the finish flag share the same position: the small dot marks the
            // exact point and the flag is drawn over it.
            MarkerOptions finishMarkerOptions = new MarkerOptions()
                    .position(finishLatLng);

            finishMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.scaleToFitWidth(
                    BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_finish_solid_flag),
                    DpToPxAndPxToDpUtils.convertDpToPixel(30))));
            Marker finishMarker = googleMap.addMarker(finishMarkerOptions);
            if (!Utils.isNull(finishMarker)) {
                finishMarker.setAnchor(0.5f, 1.0f);
                // The flag carries the END_MARKER type, so the info-window click listener in
                // initMapControls ignores taps on it, just as it does for the start and end dots.
                finishMarker.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.END_MARKER));
            }

            // This may be null when the comment query returns null; the descriptor is built with
            // whatever comes back.
            List<Marker> trackCommentsMarkers = getLightTrackCommentsMarkers(googleMap, track, context);

            return new MapGoogleTrackDescriptor(gpsTrack, startMarker, endMarker, finishMarker, null, trackCommentsMarkers);
        } catch (Exception|OutOfMemoryError ex) {
            Log.e(TAG, "addTrackData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Puts a marker at each photo's track location; photos with no location are skipped. When mini
     * photos are on, the photo's own bitmap from photosBitmaps is used as the icon. On an
     * exception, the markers added so far are still returned.
     */
    public static ArrayList<Marker> addTrackPhotos(GoogleMap googleMap, List<TrackPhoto> photosList, HashMap<String, Bitmap> photosBitmaps, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(photosList) ||
                Utils.isNull(photosBitmaps) ||
                Utils.isNull(context)
        ) {
            return null;
        }

        ArrayList<Marker> result = new ArrayList<>();

        try {
            Bitmap defaultPhotoMarkerBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo);
            Bitmap photoMarkerBitmap;
            // The fallback icon is decoded and scaled to 70 px high once, before the loop, and
            // reused for every photo that has no bitmap.
            defaultPhotoMarkerBitmap = BitmapUtils.scaleToFitHeight(defaultPhotoMarkerBitmap, 70);
            for (TrackPhoto photo : photosList) {
                TrackLocation trackLocation = photo.getTrackLocation();
                if (Utils.isNull(trackLocation)) {
                    continue;
                }

                // minify photo
                photoMarkerBitmap = null;
                // The lookup tries the local file name first and then the Flickr photo id, so the
                // map can hold either key. If neither key matches, or mini photos are off, the
                // default icon is used.
                if (Settings.get(context).isMapMiniPhotos()) {
                    photoMarkerBitmap = photosBitmaps.get(photo.getPhotoFileName());
                    if (Utils.isNull(photoMarkerBitmap)) {
                        photoMarkerBitmap = photosBitmaps.get(photo.getFlickrPhotoid());
                    }
                }
                if (Utils.isNull(photoMarkerBitmap)) {
                    photoMarkerBitmap = defaultPhotoMarkerBitmap;
                }
                BitmapDescriptor photoMarkerIcon = BitmapDescriptorFactory.fromBitmap(photoMarkerBitmap);

                Marker photoMarker = googleMap.addMarker(
                        new MarkerOptions()
                                .position(new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude()))
                                .icon(photoMarkerIcon));
                // The TrackPhoto tag falls through in the info-window click handler because it
                // resolves to no track UUID, so tapping its info window opens nothing.
                photoMarker.setTag(photo);

                result.add(photoMarker);
            }

        } catch (Exception ex) {
            Log.e(TAG, "addTrackPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        return result;
    }

    /**
     * Removing all shapes is left to the descriptor; a null descriptor is ignored, so the method
     * can be called before any track has been drawn.
     */
    public static void clearTrackData(MapGoogleTrackDescriptor mapGoogleTrackDescriptor) {
        if (Utils.isNull(mapGoogleTrackDescriptor)) {
            return;
        }

        mapGoogleTrackDescriptor.remove();
    }

    /**
     * A comment icon scaled to 50 px high, used for the location comments of any track.
     */
    private static Bitmap createOtherTrackCommentBitmap(Context context) {
        return BitmapUtils.scaleToFitHeight(BitmapFactory.decodeResource(
                context.getResources(), R.mipmap.ic_comment_map_light), 50);
    }

    /**
     * Renders a distance label such as "3" plus the unit text as a bitmap. It inflates
     * map_distance_marker and lets IconGenerator draw it. Returns null on any exception or
     * OutOfMemoryError, and callers then keep the default marker icon.
     */
    private static Bitmap generateDistanceIcon(long distanceValue, Context context) {
        Bitmap result = null;

        try {
            IconGenerator iconGenerator = new IconGenerator(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // The layout is inflated with no parent because it is never attached to a window;
            // IconGenerator measures and draws it on its own.
            View markerLayout = inflater.inflate(R.layout.map_distance_marker, null);
            TextView markerText = markerLayout.findViewById(R.id.distance_text_view);
            markerText.setText(String.valueOf(distanceValue));
            TextView markerTextMetrics = markerLayout.findViewById(R.id.distance_metrics_text_view);
            markerTextMetrics.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));
            iconGenerator.setContentView(markerLayout);
            // A null background drops IconGenerator's default bubble frame, so only the inflated
            // layout is drawn.
            iconGenerator.setBackground(null);
            result = iconGenerator.makeIcon();
        } catch (Exception|OutOfMemoryError ex) {
            Log.e(TAG, "generateDistanceIcon: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }

        return result;
    }

    /**
     * Walks the locations in order and keeps a running total distance. A marker is emitted each
     * time the whole-number part of the total goes up. The result is options only; nothing is
     * added to a map here. On an exception the markers built so far are returned.
     */
    public static List<MarkerOptionsTag> getDistanceMarkers(List<TrackLocation> trackLocationList, Context context) {
        List<MarkerOptionsTag> result = new ArrayList<>();

        try {
            // The first location is paired with itself on the first pass, so the walk adds its
            // first segment only from the second location on.
            TrackLocation prevTrackLocation = ListUtils.getFirst(trackLocationList);
            TrackLocation currTrackLocation;
            double distanceBetween;
            long distanceTotal = 0;
            float distanceTotalInFloat = 0;
            Settings.DistanceUnits distanceUnits = Settings.get(context).getDistanceUnits();

            Bitmap iconInitBitmap = generateDistanceIcon(0, context);

            Iterator it = trackLocationList.iterator();
            TrackLocation trackLocation;
            while (it.hasNext()) {
                trackLocation = (TrackLocation) it.next();

                currTrackLocation = trackLocation;
                // The distance goes from metres to kilometres, and then MetricsUtils converts it
                // for the chosen units setting, so the totals below are in the units shown on the
                // label.
                distanceBetween = DistanceUtils.distanceBetween(prevTrackLocation, currTrackLocation);

                distanceBetween = distanceBetween / 1_000; // ->km.

                distanceBetween = MetricsUtils.toMiles(distanceBetween, distanceUnits); // ->mi.

                distanceTotalInFloat += distanceBetween;

                // Truncation gives the number of whole units walked so far. For example, running
                // totals of 0.6, 1.1 and 3.2 floor to 0, 1 and 3, which produces markers "1" and
                // "3" at the second and third locations. No "2" marker appears, because a single
                // segment passed it.
                long value = (long)distanceTotalInFloat;

                // Comparing with the last emitted value rather than checking each integer means
                // only one marker per location, labelled with the current whole total.
                if (value > distanceTotal) {
                    distanceTotal = value;

                    MarkerOptionsTag mdTag = new MarkerOptionsTag(value);
                    mdTag.position(new LatLng(currTrackLocation.getLatitude(), currTrackLocation.getLongitude()));

                    Bitmap iconBitmap = generateDistanceIcon(value, context);
                    if (!Utils.isNull(iconBitmap)) {
                        mdTag.icon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                    }

                    result.add(mdTag);
                }

                prevTrackLocation = currTrackLocation;
            }
        } catch (Exception|OutOfMemoryError ex) {
            Log.e(TAG, "getDistanceMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        return result;
    }

    /**
     * Adds a marker for each top-level active comment of type COMMENT_LOCATION on the track. The
     * comment text becomes the marker title, and the TrackComment is set as the tag so a tap on
     * the info window opens that track.
     */
    public static List<Marker> getLightTrackCommentsMarkers(GoogleMap googleMap, Track track, Context context) {
        if (Utils.isNullVarArgs(googleMap, track, context)) {
            return null;
        }

        CommentDbHelper commentDbHelper = CommentDbHelper.get(context);
        List<TrackComment> trackComments = commentDbHelper.getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
        if (Utils.isNull(trackComments)) {
            return null;
        }

        List<Marker> result = new ArrayList<>();
        Bitmap bitmap = createOtherTrackCommentBitmap(context);
        for (TrackComment trackComment : trackComments) {
            // Coordinates of exactly 0,0 are treated as "no location", so such comments get no
            // marker.
            if (trackComment.getLatitude() == 0 && trackComment.getLongitude() == 0) {
                continue;
            }
            // The bitmap is decoded once outside the loop, but a new descriptor is wrapped from it
            // for each comment.
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            MarkerOptions mo = new MarkerOptions()
                    .position(new LatLng(trackComment.getLatitude(), trackComment.getLongitude()))
                    .icon(icon);
            mo.title(trackComment.getComment());
            Marker marker = googleMap.addMarker(mo);
            marker.setTag(trackComment);
            result.add(marker);
        }

        return result;
    }

    /**
     * Draws another track as a single polyline coloured for that track, set to its un-highlighted
     * look and tagged with the Track. Returns null on bad input or any exception, so callers must
     * handle a missing line.
     */
    public static Polyline getLightTrackData(GoogleMap googleMap, Track track, List<TrackLocation> trackLocationList, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(track) ||
                Utils.isNull(trackLocationList) || trackLocationList.isEmpty() ||
                Utils.isNull(context)
        ) {
            return null; // no data
        }

        List<Polyline> gpsAllTracks = null;

        try {
            gpsAllTracks = new ArrayList<>();
            List<LatLng> points = null;

            // This uses the smoothing setting for other tracks, which is separate from the
            // main-track setting read in addTrackData.
            boolean mapSmoothTrack = Settings.get(context).isOtherTracksMapSmoothTrack();
            points = TrackUtils.getTrackDataAsLatLng(
                    mapSmoothTrack ? MapUtils.smoothTrack(trackLocationList) : trackLocationList);

            PolylineOptions allPolylineOptions = new PolylineOptions();
            allPolylineOptions.color(MapCommonUtils.getTrackColor(track, context));

            gpsAllTracks.add(googleMap.addPolyline(allPolylineOptions.addAll(points)));
            // The polyline starts in the un-highlighted state so that OtherTrackPolyline can later
            // switch it between the two looks.
            OtherTrackPolyline.unHighLight(gpsAllTracks.get(0));
            gpsAllTracks.get(0).setTag(track);
        } catch (Exception ex) {
            Log.e(TAG, "Error occurred when trying to add polylines");
            return null;
        }

        return gpsAllTracks.get(0);
    }

    /**
     * Puts one marker per located photo of another track. The icon bitmap comes from
     * MapCommonUtils for that track. Photos without a location are skipped.
     */
    public static List<Marker> getLightTrackPhotoMarkers(GoogleMap googleMap, Track track, List<TrackPhoto> trackPhotos, Context context) {
        if (    Utils.isNullVarArgs(googleMap, track, trackPhotos, context)
        ) {
            return null;
        }

        List<Marker> result = new ArrayList<>();

        Bitmap bitmap = MapCommonUtils.getPhotoMarkerBitmap(track, context);
        for (TrackPhoto trackPhoto : trackPhotos) {
            TrackLocation trackLocation = trackPhoto.getTrackLocation();
            if (Utils.isNull(trackLocation)) {
                continue;
            }
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude()))
                    .icon(icon));
            // The tag pairs the photo with its track UUID, because a TrackPhoto alone does not say
            // which track it belongs to when several tracks are shown.
            marker.setTag(new TrackPhotoAndTrackUUID(trackPhoto, track.getUUID()));

            result.add(marker);
        }

        return result;
    }

    /**
     * Builds the start and end markers of another track with the same icon. Both titles summarise
     * the track, and each title's duration is measured from the track start to that marker's own
     * location. Any exception is swallowed and null is returned.
     */
    public static MarkersHolder getLightTrackStartEndMarkers(GoogleMap googleMap, Track track, List<TrackLocation> trackLocationList, Polyline lightPolyline, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(track) ||
                Utils.isNull(trackLocationList) || trackLocationList.isEmpty()
            ) {
            return null;
        }

        try {
            // One descriptor is shared by both markers, so the start and end markers of a track
            // look identical and are told apart only by their tag types.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap( MapCommonUtils.getStartEndMarkerBitmap(track, context) );

            MarkerOptions markerOptionsStart = new MarkerOptions();
            TrackLocation trackLocationFirst = ListUtils.getFirst(trackLocationList);

            if (!Utils.isNull(trackLocationFirst)) {
                markerOptionsStart.position(new LatLng(trackLocationFirst.getLatitude(), trackLocationFirst.getLongitude()));
                markerOptionsStart.icon(descriptor);
                // The format arguments, in order, are: start date, short start time, formatted
                // distance, unit text, elapsed time, and the comment cut to 40 characters (empty
                // when there is none). For example, a first fix 45 s after the start passes 45000
                // ms as the elapsed time.
                markerOptionsStart.title(context.getString(R.string.other_track_marker_format_string, track.getStartDateFormatted(),
                        track.getStartTimeShortFormatted(),
                        TrackUtils.getDistanceFormatted(track, context),
                        MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                        DateUtils.getShortDurationFormatted(trackLocationFirst.getTimeStamp().getTime() - track.getStartTime().getTime()),
                        (!Utils.isNull(track.getComment())) ? StringUtils.left(track.getComment(), 40, true) : StringUtils.EMPTY_STRING));
                // Anchor (0.3, 0.9) places the icon so that the point is near its lower left, not
                // at its centre.
                markerOptionsStart.anchor(0.3f, 0.9f);
            }

            MarkerOptions markerOptionsEnd = new MarkerOptions();
            TrackLocation trackLocationEnd = ListUtils.getLast(trackLocationList);
            if (!Utils.isNull(trackLocationEnd)) {
                markerOptionsEnd.position(new LatLng(trackLocationEnd.getLatitude(), trackLocationEnd.getLongitude()));
                markerOptionsEnd.icon(descriptor);
                markerOptionsEnd.title(context.getString(R.string.other_track_marker_format_string, track.getStartDateFormatted(),
                        track.getStartTimeShortFormatted(),
                        TrackUtils.getDistanceFormatted(track, context),
                        MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                        DateUtils.getShortDurationFormatted(trackLocationEnd.getTimeStamp().getTime() - track.getStartTime().getTime()),
                        (!Utils.isNull(track.getComment())) ? StringUtils.left(track.getComment(), 40, true) : StringUtils.EMPTY_STRING));
                markerOptionsEnd.anchor(0.3f, 0.9f);
            }

            // The START_OTHER_TRACK_MARKER and END_OTHER_TRACK_MARKER types are not filtered out
            // by the info-window click listener, so tapping these markers' info windows opens the
            // track.
            Marker markerStart = googleMap.addMarker(markerOptionsStart);
            markerStart.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.START_OTHER_TRACK_MARKER));
            Marker markerEnd = googleMap.addMarker(markerOptionsEnd);
            markerEnd.setTag(new TrackMarkerTag(track, TrackMarkerTag.TrackMarkerTypes.END_OTHER_TRACK_MARKER));

            return new MarkersHolder(markerStart, markerEnd);
        } catch (Exception ex) {
            // map errors are ignored, no markers are returned
        }

        return null;
    }

    /**
     * Adds a POI marker with an icon from MapCommonUtils. It is anchored at bottom centre so the
     * pin's tip sits on the coordinates, and it is tagged with the POI for the click handler.
     * Returns null on bad input or any exception.
     */
    public static Marker getPOIMarker(GoogleMap googleMap, POI poi, MapSupport mapSupport, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(poi) ||
                Utils.isNull(context)
        ) {
            return null;
        }

        Marker result = null;
        try {
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap( MapCommonUtils.getPOIMarkerBitmap(poi, context) );

            result = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(poi.getLatitude(), poi.getLongitude()))
                    .icon(descriptor).anchor(0.5f, 1.0f));
            if (!Utils.isNull(result)) {
                result.setTag(poi);
            }
        } catch (Exception ex) {
            Log.e(TAG, "getPOIMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }

        return result;
    }

    /**
     * Configures the map once it is ready: it enables the location dot when permission allows,
     * installs the custom info window, and routes info-window taps according to the marker tag.
     * The fragment's context is read again at each tap because it may have changed since setup.
     */
    public static void initMapControls(SupportMapFragment mapSupportFragment, Fragment userFragment) {
        if (    Utils.isNull(mapSupportFragment) ||
                Utils.isNull(userFragment)
        ) {
            return;
        }

        mapSupportFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                try {
                    setMyLocationEnabledWithCheckPermission(googleMap, userFragment.getContext(), true);
                    // The custom info window is installed only when the context is an Activity;
                    // otherwise the map keeps its default info window.
                    if (userFragment.getContext()  instanceof Activity) {
                        googleMap.setInfoWindowAdapter(new MarkerInfoWindow((Activity)userFragment.getContext() ));
                    }
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            if (Utils.isNullVarArgs(userFragment, userFragment.getContext())) {
                                return;
                            }
                            // The window is hidden before navigating, so it is already closed when
                            // the user returns to the map.
                            marker.hideInfoWindow();

                            Object object = marker.getTag();
                            if (Utils.isNull(object)) {
                                return;
                            }

                            // Tapping a POI opens the POI list on that POI. An Activity context
                            // starts it for a result with REQUEST_POI_LIST so the host activity
                            // gets the outcome; any other context just starts it.
                            if (object instanceof POI) {
                                Intent intent = POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI,
                                                    ((POI)object).getUUID(),
                                                    userFragment.getContext());
                                if (userFragment.getContext()  instanceof Activity) {
                                    ((Activity)userFragment.getContext()).startActivityForResult(intent, RequestCodes.REQUEST_POI_LIST);
                                } else {
                                    UIUtils.startActivity(intent, userFragment.getContext());
                                }
                                return;
                            }

                            UUID trackUUID = null;
                            if (object instanceof TrackMarkerTag) {
                                TrackMarkerTag trackMarkerTag = (TrackMarkerTag)object;
                                // Start and end markers of the main track, including the finish
                                // flag, lead nowhere; only other-track markers and location
                                // comments yield a track UUID.
                                if (TrackMarkerTag.TrackMarkerTypes.START_MARKER.equals(trackMarkerTag.getMarkerType()) ||
                                        TrackMarkerTag.TrackMarkerTypes.END_MARKER.equals(trackMarkerTag.getMarkerType())
                                   ) {
                                    return;
                                }
                                trackUUID = ((TrackMarkerTag) object).getTrack().getUUID();
                            } else if (object instanceof TrackComment) {
                                trackUUID = ((TrackComment)object).getTrackUUID();
                            }

                            // Any other tag, such as a photo or a distance label, leaves the UUID
                            // null, so the tap does nothing more than close the window.
                            if (Utils.isNull(trackUUID)) {
                                return;
                            }

                            Intent i = TrackListActivity.newIntentCustomTrack(trackUUID, userFragment.getContext());
                            if (!Utils.isNull(userFragment.getContext())) {
                                userFragment.getContext().startActivity(i);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "initMapControls: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }
            }
        });
    }

    /**
     * Moves the camera so that both corners fit inside the screen, with a margin on each side. The
     * move is immediate and not animated.
     */
    public static void moveCameraToTrackData(GoogleMap googleMap, LatLng corner1, LatLng corner2, Context context) {
        if (Utils.isNullVarArgs(googleMap, corner1, corner2, context)) {
            return;
        }

        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                .include(corner1)
                .include(corner2)
                .build();

        int margin = context.getResources().getDimensionPixelSize(R.dimen.map_inset_margin);
        // The overload with explicit width and height uses the full display size. This lets the
        // call work even before the map view is laid out, whereas the padding-only overload fails
        // until layout is done.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, context.getResources().getDisplayMetrics().widthPixels, context.getResources().getDisplayMetrics().heightPixels, margin));
    }

    /**
     * Does nothing when the track has no location data. Otherwise the locations returned by
     * getMinTrackLocation and getMaxTrackLocation are used as opposite corners of the bounds.
     */
    public static void moveCameraToTrackData(GoogleMap googleMap, Track track, Context context) {
        if (Utils.isNullVarArgs(googleMap, track, context)) {
            return;
        }

        if (Utils.isNull(track.getTrackData()) || track.getTrackData().isEmpty()) {
            return;
        }

        TrackLocation minTrackLocation = track.getMinTrackLocation();
        TrackLocation maxTrackLocation = track.getMaxTrackLocation();

        moveCameraToTrackData(googleMap,
                new LatLng(minTrackLocation.getLatitude(), minTrackLocation.getLongitude()),
                new LatLng(maxTrackLocation.getLatitude(), maxTrackLocation.getLongitude()),
                context
        );
    }

    /**
     * Replaces the view's layout params with new RelativeLayout params, so the view must sit in a
     * RelativeLayout. A negative value for an edge means "do not pin this edge". For example,
     * left=10, top=-1, right=-1, bottom=20 pins the view to the parent's start and bottom with
     * margins of 10 and 20.
     */
    private static void moveView(View view, int left, int top, int right, int bottom,
                                 boolean centerHorizontal,
                                 boolean centerVertical)
    {
        try {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            if (left>=0){
                // Both START and LEFT (and END and RIGHT below) are set, so that alignment works
                // whether or not the layout resolves relative directions.
                params.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            }
            if (top>=0){
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            }
            if (right>=0){
                params.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            }
            if (bottom>=0){
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            }
            if (centerHorizontal) {
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            }
            if (centerVertical) {
                params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            }

            // All four values are used as margins, including the negative ones that mark unpinned
            // edges.
            params.setMargins(left, top, right, bottom);

            view.setLayoutParams(params);
        }
        catch (Exception e)
        {
            Log.e(TAG, "moveView() - failed: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Finds the zoom-in button by its tag and moves its parent, which holds both zoom buttons, so
     * the pair moves together.
     */
    private static void moveZoomControls(View rootView, int left, int top, int right, int bottom,
            boolean centerHorizontal,
            boolean centerVertical)
    {
        final View zoomIn = rootView.findViewWithTag(GOOGLEMAP_ZOOMIN_BUTTON);
        final View zoomParent = (View)zoomIn.getParent();

        if (zoomParent!=null)
            moveView(zoomParent, left, top, right, bottom, centerHorizontal, centerVertical);
    }

    /**
     * Turns the map's my-location layer on or off only if fine or coarse location permission is
     * granted, because the map throws a SecurityException without it. Without permission the call
     * is a silent no-op.
     */
    private static void setMyLocationEnabledWithCheckPermission(GoogleMap googleMap, Context context, boolean newVal) {
        if (Utils.isNull(googleMap) || Utils.isNull(context)) {
            return;
        }

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(newVal);
        // The built-in my-location button is always hidden, whatever newVal is, so only the blue
        // dot layer is controlled here.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    }

    /**
     * Counterpart of initMapControls: once the map is ready, it turns the my-location layer off,
     * subject to the same permission check.
     */
    public static void shutdownMapControls(SupportMapFragment mapSupportFragment) {
        if (Utils.isNull(mapSupportFragment)) {
            return;
        }

        mapSupportFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                setMyLocationEnabledWithCheckPermission(googleMap, mapSupportFragment.getContext(), false);
            }
        });
    }

    /**
     * Shows or hides each distance marker for the current camera zoom, but only when the optimize
     * setting is on; otherwise it leaves the markers' visibility unchanged. It can be called again
     * after the camera moves.
     */
    public static void updateDistanceMarkers(GoogleMap googleMap, List<Marker> markersList, Context context) {
        if (    Utils.isNull(googleMap) ||
                Utils.isNull(markersList) ||
                Utils.isNull(context)
        ) {
            return;
        }

        boolean optimize = Settings.get(context).isMapDistanceMarkersOptimize();

        if (!optimize) {
            return;
        }

        float zoom = googleMap.getCameraPosition().zoom;

        Iterator it = markersList.iterator();
        while (it.hasNext()) {
            Marker marker = (Marker) it.next();
            // DistanceMarker decides visibility from the marker and the zoom; this loop only
            // supplies one zoom value, read once, for all markers.
            DistanceMarker.updateVisible(marker, zoom);
        }
    }
}
