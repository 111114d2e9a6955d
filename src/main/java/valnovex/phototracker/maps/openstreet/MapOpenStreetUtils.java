/*
 * Builds osmdroid map overlays for the tracker: the user's own track as a clickable polyline with
 * start, end, finish, distance and comment markers; lighter polylines and markers for other users'
 * tracks; POI markers; editable point markers; and photo markers. Track points go from
 * TrackLocation through TrackUtils to LatLng, then through getLatLngAsGeoPoints to GeoPoint,
 * before reaching a Polyline. Some methods add overlays to the MapView themselves, while the
 * getLight..., getPOIMarker and createOtherTrackCommentMarker methods only build them for the
 * caller to add. Marker taps open info windows keyed by track, comment or POI UUID, and the
 * MapSupport callback is handed through to them. clearTrackData and updateDistanceMarkers act on
 * whatever overlays are on the map at that moment, picking them out by class.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MapUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * All members are static and the class holds no state, so every call works only on the MapView and
 * the arguments it is given.
 */
public class MapOpenStreetUtils {

    private static final String TAG = "MapOpenStreetUtils";

    /**
     * Draws the user's own track onto the map, and does nothing when any argument is null or the
     * location list is empty. The polyline may use smoothed points, while the distance markers are
     * measured on the raw locations passed in. Overlays are added in this order: polyline,
     * distance markers, start, end, the optional finish flag, then comment markers. osmdroid draws
     * later overlays over earlier ones.
     */
    public static Polyline addTrackData(final MapView map, final Track track, List<TrackLocation> locations, boolean hasFinish, final MapSupport callback, final Context context) {

        if(Utils.isNull(map)
            || Utils.isNull(track)
            || Utils.isNull(locations)
            || locations.isEmpty()
            || Utils.isNull(context)) {
            return null;
        }

        // Smoothing is a user setting read on each call; with it off, the given list is used
        // unchanged.
        boolean mapSmoothTrack = Settings.get(context).isMapSmoothTrack();
        List<TrackLocation> geoPointsLatLng;
        if(mapSmoothTrack) {
            geoPointsLatLng = MapUtils.smoothTrack(locations);
        } else {
            geoPointsLatLng = locations;
        }
        List<LatLng> trackLatLngData = TrackUtils.getTrackDataAsLatLng(geoPointsLatLng);

        // A TrackPolyline rather than a plain Polyline is what lets clearTrackData pick this line
        // out and remove it later.
        TrackPolyline polyLine = new TrackPolyline();
        final List<GeoPoint> geoPoints = getLatLngAsGeoPoints(trackLatLngData);
        polyLine.setPoints(geoPoints);
        // A tap anywhere on the line opens a REGULAR_TRACK info window at the tapped point. The
        // location handed to it is built from that point with longitude passed first, and a null
        // takes the place of a stored location. Returning true marks the tap as handled.
        polyLine.setOnClickListener(new Polyline.OnClickListener() {
            @Override
            public boolean onClick(Polyline polyline, MapView mapView, GeoPoint eventPos) {
                TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(track.getUUID(), null,
                        map, TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK,
                        new TrackLocation(eventPos.getLongitude(), eventPos.getLatitude()), callback, context);
                infoWindow.open(polyline, eventPos, 0, 0);
                return true;
            }
        });

        map.getOverlayManager().add(polyLine);

        // Distance markers are built only when this setting is on. updateDistanceMarkers runs
        // right after adding them, so the new markers get the current zoom level at once.
        boolean mapDistanceMarkers = Settings.get(context).isMapDistanceMarkers();
        if(mapDistanceMarkers) {
            List<Marker> distMarkers = getDistanceMarkers(track, locations, map, callback, context);
            map.getOverlays().addAll(distMarkers);
            updateDistanceMarkers(map, context);
        }

        // Start and end icons are centred on their points by the 0.5, 0.5 anchor; 16 and 10 are
        // the sizes handed to addMarker. addMarker returns null when decoding or building fails,
        // so each anchor is set only on a real marker.
        Marker marker = addMarker(track, map, ListUtils.getFirst(trackLatLngData), R.mipmap.ic_start_point, 16, callback, context);
        if(!Utils.isNull(marker)) {
            marker.setAnchor(0.5f, 0.5f);
        }
        marker = addMarker(track, map, ListUtils.getLast(trackLatLngData), R.mipmap.ic_end_point, 10, callback, context);
        if(!Utils.isNull(marker)) {
            marker.setAnchor(0.5f, 0.5f);
        }
        // The finish flag sits on the same last point as the end marker. Its bottom-centre anchor
        // makes the flag stand on the point, and because it is added after the end marker it is
        // drawn over it.
        if(hasFinish) {
            marker = addMarker(track, map, ListUtils.getLast(trackLatLngData), R.mipmap.ic_finish_solid_flag, 30, callback, context);
            if(!Utils.isNull(marker)) {
                marker.setAnchor(0.5f, 1.0f);
            }
        }
        // getCommentMarkers returns null on a database error or a missing comment list, which is
        // why the result is checked before adding.
        List<Marker> commentMarkers = getCommentMarkers(track, map, callback, context);
        if(!Utils.isNull(commentMarkers)) {
            map.getOverlays().addAll(commentMarkers);
        }
        return null;
    }

    /**
     * Walks the raw locations, summing the distance between consecutive points, and creates a
     * marker each time the whole-number part of the running total grows. Example: steps of 0.4,
     * 0.4 and 0.4 units give totals of 0.4, 0.8 and 1.2, so only the third point gets a marker,
     * labelled 1. A single step from 0.8 to 2.3 yields one marker labelled 2, so label 1 never
     * appears. The markers are returned, not added to the map here.
     */
    private static List<Marker> getDistanceMarkers(final Track track, final List<TrackLocation> locations, final MapView map,
                                                   final MapSupport callback, final Context context) {

        List<Marker> result = new ArrayList<Marker>();
        if (Utils.isNullVarArgs(track, locations, map)) {
            return result;
        }
        // prevItem starts at the first location, so the first pass measures that location against
        // itself; prevItem then moves forward at the end of each pass.
        TrackLocation prevItem = ListUtils.getFirst(locations);
        Long distanceTextCurrent = 0L;
        float distance = 0f;
        TrackLocation distanceLocationCurrent = null;
        Settings.DistanceUnits distanceUnits = Settings.get(context).getDistanceUnits();
        for (final TrackLocation trackLocation : locations) {
            if (Utils.isNull(distanceLocationCurrent)) {
                distanceLocationCurrent = trackLocation;
            }
            double distInMetres = DistanceUtils.distanceBetween(prevItem, trackLocation) / 1000.0; // toMiles function uses kilometers
            // The step in kilometres goes through MetricsUtils.toMiles with the configured units,
            // and that result, not the kilometre value, is what accumulates in distance.
            double distanceInMiles = MetricsUtils.toMiles(distInMetres, distanceUnits);
            distance += distanceInMiles;
            // The cast truncates toward zero, so 1.99 becomes 1. distanceTextCurrent keeps the
            // last label used, so the same whole number never produces a second marker.
            long distToDisplay = (long) distance;
            // a marker is placed each time the whole distance unit count grows
            if (distToDisplay > distanceTextCurrent) {
                distanceTextCurrent = distToDisplay;
                // A failure while building one marker is logged and skipped, and the loop goes on
                // so later markers still appear. distanceTextCurrent has already moved on, so the
                // failed number is not tried again.
                try {
                    DistanceMarker distMarker = new DistanceMarker(map);
                    final GeoPoint mapLocation = new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude());
                    distMarker.setPosition(mapLocation);

                    // The label is the map_distance_marker layout filled with the number and the
                    // unit text, then rendered to a bitmap by IconGenerator. Its background is
                    // removed so only the layout shows.
                    IconGenerator iconGenerator = new IconGenerator(context);
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.map_distance_marker, null);
                    TextView valueTextView = (TextView) view.findViewById(R.id.distance_text_view);
                    valueTextView.setText(String.valueOf(distanceTextCurrent));
                    TextView metricsTextView = (TextView) view.findViewById(R.id.distance_metrics_text_view);
                    metricsTextView.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

                    iconGenerator.setContentView(view);
                    iconGenerator.setBackground(null);
                    Bitmap iconBitmap = iconGenerator.makeIcon();

                    Drawable iconDrawable = new BitmapDrawable(context.getResources(), iconBitmap);
                    distMarker.setIcon(iconDrawable);

                    // The real bitmap height is captured so that a tap opens the info window one
                    // icon height above the marker position.
                    final int iImgHeight = iconBitmap.getHeight();
                    final UUID trackUUID = track.getUUID();
                    // The click handler holds a new TrackLocation built from this location,
                    // together with the track UUID, rather than the loop variable.
                    final TrackLocation localTrackLocation = new TrackLocation(trackLocation);
                    distMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                            @Override
                            public boolean onMarkerClick(Marker marker, MapView openStreetMapView) {
                                // This info window gets the stored location and a null point, the
                                // reverse of the polyline tap, which passes a null location and
                                // the tapped point.
                                TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, localTrackLocation,
                                        openStreetMapView, TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK, null, callback, openStreetMapView.getContext());
                                infoWindow.open(marker, marker.getPosition(), 0, -iImgHeight);
                                return true;
                            }
                        });

                    // The related object is the whole-number label as a Long.
                    distMarker.setRelatedObject(Long.valueOf(distanceTextCurrent));
                    result.add(distMarker);
                }
                catch (Exception ex) {
                    //Error retrieving distance icon;
                    Log.w(TAG, "getDistanceMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                }
            }
            prevItem = trackLocation;
        }

        return result;
    }

    /**
     * Loads the track's active top-level comments of type COMMENT_LOCATION from the comment
     * database and makes a marker for each one that has a position. It returns null when an
     * argument is null, the list is null or any step throws, and an empty list when no comment
     * qualifies. The markers are not added to the map here.
     */
    private static List<Marker> getCommentMarkers(final Track track, final MapView map,
                                                  final MapSupport callback, final Context context) {

        try {
            if (Utils.isNull(track) || Utils.isNull(map) || Utils.isNull(context)) {
                return null;
            }

            CommentDbHelper commentDbHelper = CommentDbHelper.get(context);
            List<TrackComment> commentList = commentDbHelper.getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
            if(Utils.isNull(commentList)) {
                return null;
            }
            List<Marker> resultList = new ArrayList<Marker>();

            // One scaled bitmap is decoded before the loop and shared by every comment marker,
            // instead of decoding the resource once per comment.
            Bitmap bitmap = createCommentsBitmap(context);

            for (TrackComment comment : commentList) {
                // A comment at exactly 0.0 latitude and 0.0 longitude is treated as having no
                // location and is skipped. A comment at latitude 0.0 and longitude 5.0 still gets
                // a marker.
                if((comment.getLatitude() == 0.0) && (comment.getLongitude() == 0.0)) {
                    continue;
                }
                Marker marker = createCommentMarker(track, comment, map, bitmap, callback, context);
                if (Utils.isNull(marker)) {
                    continue;
                }
                resultList.add(marker);
            }
            return resultList;
        } catch (Exception ex) {
            Log.w(TAG, "getCommentMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }

    }

    /**
     * The own-track comment icon is scaled to height 60 and the other-track one below to 50. The
     * comment info windows open with vertical offsets of -60 and -50, matching these values.
     */
    private static Bitmap createCommentsBitmap(Context context) {
        return BitmapUtils.scaleToFitHeight(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map),
                60);
    }

    private static Bitmap createOtherTrackCommentBitmap(Context context) {
        return BitmapUtils.scaleToFitHeight(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map_light),
                50);
    }

    /**
     * Single-marker entry point: it decodes a fresh comment bitmap on every call, then delegates
     * to the overload that takes the bitmap.
     */
    static Marker createCommentMarker(final Track track, final TrackComment comment, final MapView map,
                                      final MapSupport callback, final Context context) {
        Bitmap bitmap = createCommentsBitmap(context);
        return createCommentMarker(track, comment, map, bitmap, callback, context);
    }

    /**
     * Builds a TrackUserMarker, so clearTrackData removes comment markers together with the track.
     * The icon is anchored at its bottom centre and the comment itself is the related object. The
     * marker is not added to the map; any exception is logged and null returned.
     */
    private static Marker createCommentMarker(final Track track, final TrackComment comment, final MapView map,
                                             Bitmap bitmap, final MapSupport callback, final Context context) {

        try {
            TrackUserMarker marker = new TrackUserMarker(map);

            GeoPoint position = new GeoPoint(comment.getLatitude(), comment.getLongitude());
            marker.setPosition(position);
            marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
            marker.setRelatedObject(comment);
            marker.setAnchor(0.5f, 1.0f);

            final UUID trackUUID = track.getUUID();
            final UUID trackCommentUUID = comment.getUUID();
            // Only the two UUIDs are captured, not the Track or comment objects. The info window
            // receives false here, while the other-track comment markers pass true.
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    TrackMarkerCommentInfoWindow infoWindow = new TrackMarkerCommentInfoWindow(trackUUID, trackCommentUUID, mapView, false, callback, mapView.getContext());
                    infoWindow.open(marker, marker.getPosition(), 0, -60);
                    return true;
                }
            });

            return marker;
        } catch (Exception ex) {
            Log.w(TAG, "createCommentMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Adds one icon marker at a point and returns it, or returns null when an argument is null or
     * building fails. The resource is decoded and passed to scaleToFitWidth with imageHeightDp
     * converted to pixels, so the value sets the icon width. The marker is a TrackUserMarker and
     * is added to the map here, so callers only adjust its anchor.
     */
    private static Marker addMarker(Track track, MapView map, LatLng point, Integer markerResourceId,
                                    final int imageHeightDp, final MapSupport callback, final Context context) {

        try {
            if(Utils.isNullVarArgs(track, map, point, context)) {
                return null;
            }
            TrackUserMarker marker = new TrackUserMarker(map);

            Bitmap bitmapSrc = BitmapFactory.decodeResource(context.getResources(), markerResourceId);
            Bitmap bitmap = BitmapUtils.scaleToFitWidth(bitmapSrc, DpToPxAndPxToDpUtils.convertDpToPixel(imageHeightDp));

            marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));

            final UUID trackUUID = track.getUUID();
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    // callback may be null in this handler, since addTrackEditData passes null for
                    // it.
                    TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, mapView,TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK, callback, mapView.getContext());
                    infoWindow.open(marker, marker.getPosition(), 0, -imageHeightDp);
                    return true;
                }
            });

            marker.setPosition(new GeoPoint(point.latitude, point.longitude));

            map.getOverlays().add(marker);

            return marker;
        }
        catch (Exception ex) {
            Log.w(TAG, "addMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Zooms the map so the track's minimum and maximum locations, as reported by Track, both fit.
     * It does nothing on null arguments or empty track data.
     */
    public static void moveCameraToTrackData(MapView map, Track track, boolean animation, Context context) {

        if(Utils.isNull(map) || Utils.isNull(track) || Utils.isNull(context) || Utils.isNull(track.getTrackData()) || track.getTrackData().isEmpty()) {
            return;
        }


        TrackLocation minLocation = track.getMinTrackLocation();
        TrackLocation maxLocation = track.getMaxTrackLocation();

        LatLng min = new LatLng(minLocation.getLatitude(), minLocation.getLongitude());
        LatLng max = new LatLng(maxLocation.getLatitude(), maxLocation.getLongitude());

        LatLngBounds.Builder builder = new LatLngBounds.Builder()
                .include(min)
                .include(max);
        builder.build();

        // osmdroid's BoundingBox takes north, east, south and west in that order, so the max point
        // gives the north-east corner and the min point the south-west corner.
        BoundingBox boundingBox = new BoundingBox(max.latitude, max.longitude, min.latitude, min.longitude);
        map.zoomToBoundingBox(boundingBox, animation);
    }

    /**
     * Builds, but does not add, a polyline for another user's track. Smoothing follows its own
     * setting, separate from the one for the user's own track. It returns null on null or empty
     * input or on any exception.
     */
    public static OtherTrackPolyline getLightTrackData(MapView map, final Track track, List<TrackLocation> locations,
                                                       final MapSupport callback, final Context context) {
        if(Utils.isNull(map)
            || Utils.isNull(track)
            || Utils.isNull(locations)
            || locations.isEmpty()
            || Utils.isNull(context)) {
            return null;
        }

        try {
            boolean otherTracksMapSmoothTrack = Settings.get(context).isOtherTracksMapSmoothTrack();
            List<TrackLocation> latLngs;
            if (otherTracksMapSmoothTrack) {
                latLngs = MapUtils.smoothTrack(locations);
            } else {
                latLngs = locations;
            }

            List<LatLng> trackLatLngData = TrackUtils.getTrackDataAsLatLng(latLngs);
            OtherTrackPolyline polyLine = new OtherTrackPolyline();
            final List<GeoPoint> geoPoints = getLatLngAsGeoPoints(trackLatLngData);
            polyLine.setPoints(geoPoints);
            // The line takes the track colour from MapCommonUtils.getTrackColor and starts in its
            // un-highlighted state.
            polyLine.setColor(MapCommonUtils.getTrackColor(track, context));
            polyLine.unHighLight();

            final UUID trackUUID = track.getUUID();
            polyLine.setOnClickListener(new Polyline.OnClickListener() {
                @Override
                public boolean onClick(Polyline polyline, MapView openStreetMapView, GeoPoint position) {
                    // A tap opens an OTHER_TRACK info window for this track at the tapped point.
                    TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, openStreetMapView,
                            TrackMarkerInfoWindowStyleEnum.OTHER_TRACK, callback, context);
                    infoWindow.open(polyline, position, 0, 0);
                    return true;
                }
            });

            // The track UUID string is stored as the related object, so code holding only the
            // overlay can tell which track it belongs to.
            polyLine.setRelatedObject(track.getUUID().toString());

            return polyLine;
        }
        catch (Exception ex) {
            Log.e(TAG, "getLightTrackData: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Makes one marker for each photo that has a location, all sharing one bitmap from
     * MapCommonUtils.getPhotoMarkerBitmap. Each carries a TrackPhotoAndTrackUUID, so the shared
     * click listener gets both the photo and its track. An empty photo list gives an empty list,
     * and the markers are not added to the map.
     */
    public static List<OtherTrackUserMarker> getLightTrackPhotoMarkers(MapView map, Track track, List<TrackPhoto> trackPhotos, final Context context,
                                             final Marker.OnMarkerClickListener markerClickListener) {
        if(Utils.isNull(map)
                || Utils.isNull(track)
                || Utils.isNull(trackPhotos)
                || Utils.isNull(context)) {
            return null;
        }

        try {
            List<OtherTrackUserMarker> resultList = new ArrayList<OtherTrackUserMarker>();
            Bitmap photoBitmap = MapCommonUtils.getPhotoMarkerBitmap(track, context);
            for (TrackPhoto item : trackPhotos) {
                TrackLocation itemLocation = item.getTrackLocation();
                if (Utils.isNull(itemLocation)) {
                    continue;
                }
                OtherTrackUserMarker marker = new OtherTrackUserMarker(map, MapCommonUtils.getTrackColor(track, context));

                GeoPoint position = new GeoPoint(itemLocation.getLatitude(), itemLocation.getLongitude());
                marker.setPosition(position);
                marker.setIcon(new BitmapDrawable(context.getResources(), photoBitmap));
                marker.setRelatedObject(new TrackPhotoAndTrackUUID(item, track.getUUID()));
                marker.setOnMarkerClickListener(markerClickListener);

                resultList.add(marker);
            }
            return resultList;
        }
        catch (Exception ex){
            Log.w(TAG, "getLightTrackPhotoMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Other-track counterpart of getCommentMarkers: it runs the same query and skips comments at
     * 0.0, 0.0 in the same way, but uses the lighter, smaller bitmap and OtherTrackUserMarker
     * markers. It returns null on null input, a null list or an exception.
     */
    public static List<OtherTrackUserMarker> getLightTrackCommentsMarkers(final Track track, final MapView map,
                                                                          final MapSupport callback, final Context context) {
        if (Utils.isNull(track) || Utils.isNull(map) || Utils.isNull(context)) {
            return null;
        }
        try {
            CommentDbHelper commentDbHelper = CommentDbHelper.get(context);
            List<TrackComment> commentList = commentDbHelper.getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
            if(Utils.isNull(commentList)) {
                return null;
            }
            List<OtherTrackUserMarker> resultList = new ArrayList<OtherTrackUserMarker>();

            Bitmap bitmap = createOtherTrackCommentBitmap(context);

            for (TrackComment comment : commentList) {
                if((comment.getLatitude() == 0.0) && (comment.getLongitude() == 0.0)) {
                    continue;
                }
                OtherTrackUserMarker marker = createOtherTrackCommentMarker(track, comment, map, bitmap, callback, context);
                resultList.add(marker);
            }
            return resultList;
        } catch (Exception ex) {
            Log.w(TAG, "getLightTrackCommentsMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Decodes a fresh light comment bitmap per call and delegates to the public overload.
     */
    static OtherTrackUserMarker createOtherTrackCommentMarker(final Track track,
                                                            final TrackComment comment,
                                                            final MapView map,
                                                            final MapSupport callback,
                                                            final Context context) {
        Bitmap bitmap = createOtherTrackCommentBitmap(context);
        return createOtherTrackCommentMarker(track, comment, map, bitmap, callback, context);
    }

    /**
     * Builds, without adding, an OtherTrackUserMarker in the track colour, anchored at the icon's
     * bottom centre, with the comment as related object. It has no try block, unlike the own-track
     * version, so an exception reaches the caller.
     */
    public static OtherTrackUserMarker createOtherTrackCommentMarker(final Track track, final TrackComment comment,
                                                                     final MapView map, Bitmap bitmap,
                                                                     final MapSupport callback,
                                                                     final Context context) {
        GeoPoint position = new GeoPoint(comment.getLatitude(), comment.getLongitude());
        final UUID trackUUID = track.getUUID();
        final UUID trackCommentUUID = comment.getUUID();

        OtherTrackUserMarker marker = new OtherTrackUserMarker(map, MapCommonUtils.getTrackColor(track, context));
        marker.setPosition(position);
        marker.setIcon(new BitmapDrawable(context.getResources(), bitmap));
        marker.setRelatedObject(comment);
        marker.setAnchor(0.5f, 1.0f);

        marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                // This info window gets true, where own-track comment markers pass false.
                TrackMarkerCommentInfoWindow infoWindow = new TrackMarkerCommentInfoWindow(trackUUID, trackCommentUUID, mapView, true, callback, mapView.getContext());
                infoWindow.open(marker, marker.getPosition(), 0, -50);
                return true;
            }
        });

        return marker;
    }

    /**
     * Builds, but does not add, start and end markers for another user's track and returns them
     * together in a MarkersHolder. It returns null on null or empty input or on any exception.
     */
    public static MarkersHolder getLightTrackStartEndMarkers(final MapView map, final Track track, List<TrackLocation> locations,
                                                             final MapSupport callback, final Context context) {
        if(Utils.isNull(map)
            || Utils.isNull(locations)
            || Utils.isNull(context)
            || Utils.isNull(track)
            || locations.isEmpty()) {
            return null;
        }

        try {

            UserDbHelper.get(context).getUserById(track.getUserUUID());

            OtherTrackUserMarker startMarker = new OtherTrackUserMarker(map, MapCommonUtils.getTrackColor(track, context));
            // One BitmapDrawable is shared by both markers, so start and end show the same icon.
            BitmapDrawable iconDrawable = new BitmapDrawable(context.getResources(), MapCommonUtils.getStartEndMarkerBitmap(track, context));
            startMarker.setIcon(iconDrawable);
            final UUID trackUUID = track.getUUID();
            startMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker startMarker, MapView mapView) {
                    // The handler opens the window on the map and context given to this method,
                    // not on the mapView passed to the click.
                    final TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, map, TrackMarkerInfoWindowStyleEnum.OTHER_TRACK, callback, context);
                    infoWindow.open(startMarker, startMarker.getPosition(), 0, -70);
                    return true;
                }
            });
            startMarker.setPosition(new GeoPoint(ListUtils.getFirst(locations).getLatitude(), ListUtils.getFirst(locations).getLongitude()));
            // The related objects are strings: "Start marker " or "End marker " followed by the
            // track UUID.
            startMarker.setRelatedObject("Start marker " + track.getUUID().toString());
            // Anchor 0.3, 0.9 places the point a little left of centre, near the icon's bottom
            // edge.
            startMarker.setAnchor(0.3f, 0.9f);

            OtherTrackUserMarker endMarker = new OtherTrackUserMarker(map, MapCommonUtils.getTrackColor(track, context));
            endMarker.setIcon(iconDrawable);
            endMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker endMarker, MapView mapView) {
                    final TrackMarkerInfoWindow infoWindow = new TrackMarkerInfoWindow(trackUUID, map, TrackMarkerInfoWindowStyleEnum.OTHER_TRACK, callback,context);
                    infoWindow.open(endMarker, endMarker.getPosition(),0, -70);
                    return true;
                }
            });
            endMarker.setPosition(new GeoPoint(ListUtils.getLast(locations).getLatitude(), ListUtils.getLast(locations).getLongitude()));
            endMarker.setRelatedObject("End marker " + track.getUUID().toString());
            endMarker.setAnchor(0.3f, 0.9f);

            return new MarkersHolder(startMarker, endMarker);
        }
        catch (Exception ex){
            Log.w(TAG, "getLightTrackStartEndMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Builds, without adding, a marker for one POI in the colour from MapCommonUtils.getPOIColor.
     * It holds the POI as related object and is anchored at its bottom centre. A tap opens a
     * POIMarkerInfoWindow keyed by the POI UUID, 90 pixels above the point. It returns null on
     * null input or on any exception.
     */
    public static POIMarker getPOIMarker(final MapView map, POI poi, final MapSupport callback, final Context context) {

        if(Utils.isNull(map)
                || Utils.isNull(context)
                || Utils.isNull(poi) ) {
            return null;
        }

        try {
            POIMarker marker = new POIMarker(map, MapCommonUtils.getPOIColor(poi, context));
            marker.setIcon(new BitmapDrawable(context.getResources(), MapCommonUtils.getPOIMarkerBitmap(poi, context)));

            final UUID poiUUID = poi.getUUID();
            marker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    POIMarkerInfoWindow infoWindow = new POIMarkerInfoWindow(poiUUID, map, callback, context);
                    infoWindow.open(marker, marker.getPosition(), 0, -90);
                    return true;
                }
            });
            marker.setPosition(new GeoPoint(poi.getLatitude(), poi.getLongitude()));
            marker.setRelatedObject(poi);
            marker.setAnchor(0.5f, 1.0f);
            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "getPOIMarkers: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }

    }

    /**
     * Converts each LatLng into a GeoPoint, keeping the order; an empty list gives an empty list.
     * The list must not be null, since a for-each over null throws NullPointerException.
     */
    public static List<GeoPoint> getLatLngAsGeoPoints(List<LatLng> geoPointsLatLng) {
        List<GeoPoint> geoPoints = new ArrayList<>();
        for(LatLng latLng : geoPointsLatLng) {
            geoPoints.add(new GeoPoint(latLng.latitude, latLng.longitude));
        }
        return geoPoints;
    }

    /**
     * Adds a plain UserMarker at the location with no info window, so a tap does only what the
     * listener set by the caller does.
     */
    private static Marker addEditMarker(Track track, MapView map, final TrackLocation location,
                                        Drawable bitmap, MapSupport callback, final Context context) {

        try {
            UserMarker marker = new UserMarker(map);

            marker.setIcon(bitmap);
            GeoPoint position = new GeoPoint(location.getLatitude(), location.getLongitude());
            marker.setPosition(position);
            marker.setInfoWindow(null);

            map.getOverlays().add(marker);

            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "addEditMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Works like addEditMarker but builds a TrackUserMarker, so clearTrackData also removes the
     * POI edit marker.
     */
    private static Marker addEditPOIMarker(MapView map, final TrackLocation trackLocation,
                                        Drawable bitmap) {

        try {
            TrackUserMarker marker = new TrackUserMarker(map);

            marker.setIcon(bitmap);
            GeoPoint position = new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude());
            marker.setPosition(position);
            marker.setInfoWindow(null);

            map.getOverlays().add(marker);

            return marker;
        } catch (Exception ex) {
            Log.e(TAG, "addEditPOIMarker: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Draws a track for editing: a plain Polyline 3 pixels wide, start, end and finish icons, and
     * one small marker per recorded location for the caller's listener. The raw locations are used
     * with no smoothing, so each point marker lies on a vertex of the line. It returns the line,
     * or null for null or empty input.
     */
    public static Polyline addTrackEditData(MapView map, Track track, List<TrackLocation> locations,
                                      Marker.OnMarkerClickListener markerClickListener, final Context context) {

        if(Utils.isNull(map)
                || Utils.isNull(track)
                || Utils.isNull(locations)
                || locations.isEmpty()
                || Utils.isNull(context)) {
            return null;
        }

        List<LatLng> geoPoints = TrackUtils.getTrackDataAsLatLng(locations);
        // A plain Polyline is not a TrackPolyline, so clearTrackData does not remove this line.
        Polyline line = new Polyline();
        List<GeoPoint> geoPointsLatLng = getLatLngAsGeoPoints(geoPoints);
        line.setPoints(geoPointsLatLng);
        line.setWidth(3.0f);
        map.getOverlayManager().add(line);

        // Add start end points labels;
        Marker marker = addMarker(track, map, ListUtils.getFirst(geoPoints), R.mipmap.ic_start_point, 16, null, context);
        if(!Utils.isNull(marker)) {
            marker.setAnchor(0.5f, 0.5f);
        }
        marker = addMarker(track, map, ListUtils.getLast(geoPoints), R.mipmap.ic_end_point, 10, null, context);
        if(!Utils.isNull(marker)) {
            marker.setAnchor(0.5f, 0.5f);
        }

        // The finish flag is always added in edit mode; there is no hasFinish flag here as in
        // addTrackData.
        Marker finishMarker = addMarker(track, map, ListUtils.getLast(geoPoints), R.mipmap.ic_finish_solid_flag, 30, null, context);
        if(!Utils.isNull(finishMarker)) {
            finishMarker.setAnchor(0.5f, 1.0f);
        }


        // One 14 dp start-point icon is decoded and scaled once, and the same drawable is shared
        // by every point marker.
        Bitmap bitmapSrc = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_start_point);
        Bitmap bitmap = BitmapUtils.scaleToFitWidth(bitmapSrc, DpToPxAndPxToDpUtils.convertDpToPixel(14));

        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        // each editable point marker keeps its index in the track as related object
        int i =0;
        // i counts up from 0 as markers are made, so the first location's marker holds 0, the
        // second 1, and so on.
        for (final TrackLocation item : locations) {
            Marker userMarker = addEditMarker(track, map, item, bitmapDrawable, null, context);
            if(!Utils.isNull(userMarker)) {
                userMarker.setOnMarkerClickListener(markerClickListener);
                userMarker.setRelatedObject(i++);
                userMarker.setAnchor(0.5f, 0.5f);
            }
        }

        return line;
    }

    /**
     * Adds one marker for editing a POI at its location, with the POI as related object and the
     * caller's listener, anchored at its bottom centre. The icon is scaled to width 90. Null
     * arguments end the call with nothing added.
     */
    public static void addPOIEditData(final MapView map, POI poi,
                                                final Marker.OnMarkerClickListener markerClickListener,
                                                final Context context) {

        if (Utils.isNull(map) || Utils.isNull(poi) || Utils.isNull(context)) {
            return;
        }

        Bitmap bitmapSrc = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_location_2);
        Bitmap bitmap = BitmapUtils.scaleToFitWidth(bitmapSrc, 90);

        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
        Marker userMarker = addEditPOIMarker(map, poi.getTrackLocation(), bitmapDrawable);
        if(!Utils.isNull(userMarker)) {
            userMarker.setOnMarkerClickListener(markerClickListener);
            userMarker.setRelatedObject(poi);
            userMarker.setAnchor(0.5f, 1.0f);
        }
    }

    /**
     * Removes the user's own track overlays: every TrackPolyline, TrackUserMarker and
     * DistanceMarker, which includes comment markers and the POI edit marker. Matches are
     * collected first and removed with removeAll afterwards, because removing from the overlay
     * list while the for-each walks it can throw ConcurrentModificationException. Other overlays,
     * such as the plain Polyline from addTrackEditData, stay.
     */
    public static void clearTrackData(MapView mapView) {
        if(Utils.isNull(mapView)) {
            return;
        }
        List<Overlay> overlaysToRemove = new ArrayList<>();
        for(Overlay item : mapView.getOverlays()) {
            if(!((item instanceof TrackPolyline)
                    || (item instanceof TrackUserMarker) || (item instanceof DistanceMarker))) {
                continue;
            }
            overlaysToRemove.add(item);
        }
        mapView.getOverlays().removeAll(overlaysToRemove);
    }

    /**
     * Adds one marker per Flickr photo, all sharing one grey photo icon scaled to height 50, with
     * the FlickrPhoto as related object. Markers are both added to the map and returned. Null
     * comes back for null arguments or an exception, and any markers already added before an
     * exception stay on the map.
     */
    public static ArrayList<Marker> addFlickrPhotos(MapView map, List<FlickrPhoto> flickrPhotos,
                                                    Marker.OnMarkerClickListener markerClickListener,
                                                    final Context context) {
        if(Utils.isNullVarArgs(map, flickrPhotos, context)) {
            return null;
        }

        try {
            ArrayList<Marker> markers = new ArrayList<>();

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_photo_grey);
            bitmap = BitmapUtils.scaleToFitHeight(bitmap, 50);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);

            for (FlickrPhoto item : flickrPhotos) {
                if (Utils.isNull(map)) {
                    continue;
                }
                UserMarker newMarker = new UserMarker(map);
                newMarker.setPosition(new GeoPoint(item.getLatitude(), item.getLongitude()));
                newMarker.setIcon(drawable);
                newMarker.setRelatedObject(item);
                newMarker.setOnMarkerClickListener(markerClickListener);

                map.getOverlays().add(newMarker);
                markers.add(newMarker);
            }
            return markers;
        } catch (Exception ex) {
            Log.w(TAG, "addFlickrPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Adds a marker for each located track photo. Nothing is returned, errors are only logged, and
     * markers added before an exception stay on the map.
     */
    public static void addTrackPhotos(MapView map, List<TrackPhoto> trackPhotos,
                                      HashMap<String, Bitmap> miniPhotos,
                                      Marker.OnMarkerClickListener markerClickListener,
                                      final Context context) {
        try {
            if(Utils.isNullVarArgs(map, trackPhotos, miniPhotos, context)) {
                return;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.mipmap.ic_photo);
            bitmap = BitmapUtils.scaleToFitHeight(bitmap, 70);
            for (TrackPhoto item : trackPhotos) {
                TrackLocation itemLocation = item.getTrackLocation();
                if (Utils.isNull(itemLocation)) {
                    continue;
                }
                // The setting is read again for each photo. With it on, the icon is looked up in
                // miniPhotos by file name first, then by Flickr photo id, and otherwise falls back
                // to the default icon. Example: a photo with no file-name entry but a matching
                // Flickr id gets that thumbnail; with neither key present it gets the photo icon
                // scaled to height 70.
                boolean isMiniPhotos = Settings.get(context).isMapMiniPhotos();
                Bitmap bmp = bitmap;
                if (isMiniPhotos) {
                    bmp = miniPhotos.get(item.getPhotoFileName());
                    if (Utils.isNull(bmp)) {
                        bmp = miniPhotos.get(item.getFlickrPhotoid());
                    }
                    if (Utils.isNull(bmp)) {
                        bmp = bitmap;
                    }
                }
                UserMarker marker = new UserMarker(map);

                GeoPoint position = new GeoPoint(itemLocation.getLatitude(), itemLocation.getLongitude());
                marker.setPosition(position);
                marker.setIcon(new BitmapDrawable(context.getResources(), bmp));
                marker.setRelatedObject(item);
                marker.setOnMarkerClickListener(markerClickListener);

                map.getOverlays().add(marker);
            }
        }
        catch (Exception ex){
            Log.w(TAG, "addTrackPhotos: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Does nothing unless the optimize setting is on. In that case it passes the current
     * fractional zoom level to updateVisible on every DistanceMarker on the map. addTrackData
     * calls it right after adding distance markers.
     */
    public static void updateDistanceMarkers(MapView mapView, final Context context) {
        if(Utils.isNull(mapView) || Utils.isNull(context)) {
            return;
        }
        boolean distanceMarkersOptimize = Settings.get(context).isMapDistanceMarkersOptimize();
        if(!distanceMarkersOptimize) {
            return;
        }
        for (Overlay item : mapView.getOverlays()) {
            if (item instanceof DistanceMarker) {
                DistanceMarker distanceMarker = (DistanceMarker) item;
                distanceMarker.updateVisible(mapView.getZoomLevelDouble());
            }
        }
    }

}
