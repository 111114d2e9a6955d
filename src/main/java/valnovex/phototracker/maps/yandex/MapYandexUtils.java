/*
 * Draws track data on a Yandex MapKit map and moves its camera. This covers track lines, start,
 * end and finish markers, distance markers, comment, photo, POI and Flickr markers, and
 * conversions between LatLng, GeoPoint and Point. The caller owns the MapObjectCollection
 * instances that are passed in, and clearTrackData empties three of them. addTrackData is the main
 * drawing path: it optionally smooths the points, draws the polyline, builds distance markers,
 * adds start and end icons and places comment markers. The getLight* and POI helpers attach user
 * data and a tap listener to each object, so that a tap handler can tell which track, photo,
 * comment or POI was hit.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.ui.IconGenerator;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.MapCommonUtils;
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

public class MapYandexUtils {

    private static final String TAG = "MapYandexUtils";


    public static Point geoPointToPoint(GeoPoint location) {
        return new Point(location.getLatitude(), location.getLongitude());
    }


    public static GeoPoint pointToGeoPoint(Point location) {
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }


    /**
     *  Moves the camera smoothly so that the box between the two points is visible
     *
     */
    public static void moveCameraToPoints(final MapView mapView, LatLng southWestPoint, LatLng northEastPoint) {
        // The first point becomes the south-west corner and the second the north-east corner, so
        // swapped arguments give a different box.
        BoundingBox box = new BoundingBox(
                new Point(southWestPoint.latitude, southWestPoint.longitude),
                new Point(northEastPoint.latitude, northEastPoint.longitude));
        // The map computes a camera position that fits the whole box in the current view.
        CameraPosition cameraPosition = mapView.getMap().cameraPosition(Geometry.fromBoundingBox(box));
        mapView.getMap().move(
                cameraPosition,
                new Animation(Animation.Type.SMOOTH, 0.3f),
                null);
    }


    public static void moveCameraToTrackData(final MapView mapView, Track track, boolean animation, Context context) {
        // An empty track returns early because the min and max locations below need at least one
        // point.
        if( Utils.isNull(mapView) || Utils.isNull(track) || Utils.isNull(context) || Utils.isNull(track.getTrackData()) || track.getTrackData().isEmpty() ) {
            return;
        }
        // The track's minimum and maximum locations are used as opposite corners of the bounding
        // box that the camera is fitted to.
        final TrackLocation southWestTrackLocation = track.getMinTrackLocation();
        final TrackLocation northEastTrackLocation = track.getMaxTrackLocation();

        if( animation ) {
            moveCameraToPoints(
                    mapView,
                    new LatLng(southWestTrackLocation.getLatitude(), southWestTrackLocation.getLongitude()),
                    new LatLng(northEastTrackLocation.getLatitude(), northEastTrackLocation.getLongitude()));
        } else {
            // Without animation the same box is built directly from Point values, and the camera
            // jumps there instead of passing through LatLng and a smooth move.
            BoundingBox box = new BoundingBox(
                    new Point(southWestTrackLocation.getLatitude(), southWestTrackLocation.getLongitude()),
                    new Point(northEastTrackLocation.getLatitude(), northEastTrackLocation.getLongitude()));
            mapView.getMap().move(mapView.getMap().cameraPosition(Geometry.fromBoundingBox(box)));
        }
    }


    /**
     * A null collection is skipped, so callers may pass only the collections they actually
     * created.
     */
    private static void clearMapObjectCollection(final MapObjectCollection mapObjectCollection) {
        if( Utils.isNull(mapObjectCollection) ) {
            return;
        }
        mapObjectCollection.clear();
    }


    /**
     * Each collection is cleared independently, but a null mapView skips all three, even when the
     * collections themselves exist.
     */
    public static void clearTrackData(final MapView mapView,
                               final MapObjectCollection trackMapObjectCollection,
                               final MapObjectCollection distanceMapObjectCollection,
                               final MapObjectCollection trackCommentsMapObjectCollection)
    {
        if( Utils.isNull(mapView) ) {
            return;
        }

        clearMapObjectCollection(trackMapObjectCollection);
        clearMapObjectCollection(distanceMapObjectCollection);
        clearMapObjectCollection(trackCommentsMapObjectCollection);
    }


    public static Point getLatLngAsPoint(LatLng latLng) {
        // A null LatLng maps to a null Point rather than throwing.
        if (Utils.isNull(latLng)) {
            return null;
        }

        return new Point(latLng.latitude, latLng.longitude);
    }


    /**
     * Keeps order and size, so a null entry in the input becomes a null Point at the same index;
     * the list itself must not be null.
     */
    public static List<Point> getLatLngAsPoints(List<LatLng> trackDataAsLatLng) {
        List<Point> points = new ArrayList<>();
        for (LatLng latLng : trackDataAsLatLng) {
            points.add(getLatLngAsPoint(latLng));
        }

        return points;
    }


    /**
     * The resource bitmap is scaled to a width of scalePixel dp converted to pixels. Any failure
     * while decoding or adding is logged and turned into null, which is why every caller checks
     * the result.
     */
    private static PlacemarkMapObject addMarker(Track track, MapView mapView, LatLng latLng, MapObjectCollection markerCollection, Integer bitmapId, int scalePixel,
                                            MapSupport mapSupport, Context context) {
        try {
            Bitmap bitmap = BitmapUtils.scaleToFitWidth(
                    BitmapFactory.decodeResource(context.getResources(), bitmapId),
                    DpToPxAndPxToDpUtils.convertDpToPixel(scalePixel)
            );
            ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);

            PlacemarkMapObject marker;
            // With no collection the placemark falls back to the map's root object collection.
            if (!Utils.isNull(markerCollection)) {
                marker = markerCollection.addPlacemark(
                        new Point(latLng.latitude, latLng.longitude),
                        imageProvider
                );
            } else {
                marker = mapView.getMap().getMapObjects().addPlacemark(
                        new Point(latLng.latitude, latLng.longitude),
                        imageProvider
                );
            }

            return marker;
        } catch (Exception e) {
            Log.e(TAG, "addMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }


    /**
     * Returns null when there is nothing to draw. Otherwise it returns the line and the distance
     * markers, which is null when that setting is off. trackMapObjectCollection must be non-null
     * because the polyline is added to it without a check.
     */
    public static MapYandexTrackDescriptor addTrackData(final MapView mapView,
                                                        final MapObjectCollection trackMapObjectCollection,
                                                        final MapObjectCollection distanceMapObjectCollection,
                                                        final MapObjectCollection trackCommentsMapObjectCollection,
                                                        final Track track,
                                                        final List<TrackLocation> trackData,
                                                        final boolean active,
                                                        MapSupport mapSupport, Context context)
    {
        if( Utils.isNull(mapView) || Utils.isNull(track) || Utils.isNull(trackData) || trackData.isEmpty() || Utils.isNull(context) ) {
            return null;
        }

        List<TrackLocation> trackDataList;
        Settings appSettings = Settings.get(context);
        // With smoothing on, the line and the start and end icons use the smoothed points, while
        // distance markers are still measured on the original trackData.
        if( appSettings.isMapSmoothTrack() ) {
            trackDataList = MapUtils.smoothTrack(trackData);
        } else {
            trackDataList = trackData;
        }

        List<LatLng> trackDataAsLatLng = TrackUtils.getTrackDataAsLatLng(trackDataList);
        List<Point> trackDataPoint = getLatLngAsPoints(trackDataAsLatLng);
        // The whole track becomes one polyline object, so changing the colour or width later
        // affects the full track.
        PolylineMapObject trackLine = trackMapObjectCollection.addPolyline(new Polyline(trackDataPoint));
        trackLine.setStrokeColor(Color.BLACK);
        trackLine.setStrokeWidth(2);

        List<PlacemarkMapObject> distanceMarkers = null;
        if( appSettings.isMapDistanceMarkers() ) {
            // The distance collection is cleared inside getDistanceMarkers before it is refilled,
            // so calling addTrackData again does not stack a second set of distance markers.
            distanceMarkers = getDistanceMarkers(track, trackData, distanceMapObjectCollection, mapSupport, context);
            // Applies the current zoom once right away, so marker visibility is correct before the
            // first camera change.
            updateDistanceMarkers(distanceMarkers, mapView, context);
        }

        // The start icon is 16 dp wide and the end icon 10 dp. Both go into the comments
        // collection, so clearing that collection removes them as well.
        PlacemarkMapObject startPointMarker = addMarker(track, mapView, ListUtils.getFirst(trackDataAsLatLng), trackCommentsMapObjectCollection, R.mipmap.ic_start_point, 16, mapSupport, context);
        if( !Utils.isNull(startPointMarker) ) {
            // A centre anchor of (0.5, 0.5) puts the middle of the dot on the track point.
            startPointMarker.setIconStyle( new IconStyle().setAnchor(new PointF(0.5f, 0.5f)) );
        }

        PlacemarkMapObject endPointMarker = addMarker(track, mapView, ListUtils.getLast(trackDataAsLatLng), trackCommentsMapObjectCollection, R.mipmap.ic_end_point, 10, mapSupport, context);
        if( !Utils.isNull(endPointMarker) ) {
            endPointMarker.setIconStyle( new IconStyle().setAnchor(new PointF(0.5f, 0.5f)) );
        }

        // The finish flag is drawn only for an active track, on top of the end icon at the same
        // last point.
        if( active ) {
            PlacemarkMapObject endFlagPointMarker = addMarker(track, mapView, ListUtils.getLast(trackDataAsLatLng), trackCommentsMapObjectCollection,
                    R.mipmap.ic_finish_solid_flag, 30, mapSupport, context
            );
            if( !Utils.isNull(endFlagPointMarker) ) {
                // A bottom-centre anchor of (0.5, 1.0) stands the flag's base on the point instead
                // of centring it there.
                endFlagPointMarker.setIconStyle( new IconStyle().setAnchor(new PointF(0.5f, 1.0f)) );
            }
        }

        // comment markers are placed directly on the map's own objects
        getCommentMarkers(track, mapView, mapSupport, context);

        // Comment markers created just above are not part of the returned descriptor.
        return new MapYandexTrackDescriptor(trackLine, distanceMarkers);
    }









    /**
     * Unlike getCommentMarkers, this returns an empty list rather than null on bad input, and it
     * adds to the given collection, which must be non-null once comments exist.
     */
    public static List<MapObject> getLightTrackCommentsMarkers(final Track track,
                                                         final MapView mapView,
                                                         final MapObjectCollection trackCommentCollection,
                                                         MapSupport mapSupport, Context context)
    {
        List<MapObject> commentMarkers = new ArrayList<>();

        if( Utils.isNull(track) || Utils.isNull(mapView) || Utils.isNull(context) ) {
            return commentMarkers;
        }

        // Only top-level active comments of the "COMMENT_LOCATION" kind are loaded for the track.
        List<TrackComment> trackComments = CommentDbHelper.get(context).getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
        if( Utils.isNull(trackComments) ) {
            return commentMarkers;
        }

        // One bitmap and one image provider are built once and shared by every comment marker in
        // the loop.
        final Bitmap bitmap = createOtherTrackCommentBitmap(context);
        final ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
        for(final TrackComment trackComment : trackComments) {
            // A comment at exactly (0, 0) is treated as having no location and is skipped; a
            // comment with only one coordinate at zero is still drawn.
            if( trackComment.getLatitude() == 0 && trackComment.getLongitude() == 0 ) {
                continue;
            }

            final PlacemarkMapObject marker = trackCommentCollection.addPlacemark(
                    new Point(trackComment.getLatitude(), trackComment.getLongitude()),
                    imageProvider
            );
            // The TrackComment itself is stored so that a tap can open that comment.
            marker.setUserData(trackComment);
            commentMarkers.add(marker);
        }
        return commentMarkers;
    }


    /**
     * The track colour comes from MapCommonUtils for this track, and the width is 0.5. Any
     * exception is logged and gives null.
     */
    public static PolylineMapObject getLightTrackData(MapView mapView, MapObjectCollection mapObjectCollection, Track track, List<LatLng> trackData, MapObjectTapListener tapListener,
                                                MapSupport mapSupport, Context context)
    {
        if( Utils.isNull(mapView) || Utils.isNull(track) || ListUtils.isEmpty(trackData) || Utils.isNull(context) ) {
            return null;
        }

        PolylineMapObject polylineMapObject;

        try {

            polylineMapObject = mapObjectCollection.addPolyline(new Polyline(getLatLngAsPoints(trackData)));
            polylineMapObject.setStrokeColor(MapCommonUtils.getTrackColor(track, context));
            polylineMapObject.setStrokeWidth(0.5f);

            // The descriptor carries no location, so a tap on the line can identify only the track
            // and not a point on it.
            polylineMapObject.setUserData(new MapYandexMapObjectDescriptor(track.getUUID(), null));
            polylineMapObject.addTapListener(tapListener);

            return polylineMapObject;
        } catch (Exception e) {
            Log.e(TAG, "getLightTrackData: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }


    /**
     * Both markers go into photoMapObjectCollection; trackMapObjectCollection is not touched. If
     * an exception happens after the first marker is added, the returned list holds only that one
     * marker.
     */
    public static List<MapObject> getLightTrackStartEndMarkers(MapView mapView,
                                                               MapObjectCollection photoMapObjectCollection,
                                                               MapObjectCollection trackMapObjectCollection,
                                                               Track track,
                                                               List<TrackLocation> trackData,
                                                               final MapObjectTapListener tapListener,
                                                               MapSupport mapSupport, Context context)
    {
        List<MapObject> markers = new ArrayList<>();
        if( Utils.isNull(mapView) || Utils.isNull(trackData) || Utils.isNull(context) || Utils.isNull(track) || trackData.isEmpty() ) {
            return markers;
        }

        try {
            UserDbHelper.get(context).getUserById(track.getUserUUID());
            // One icon from MapCommonUtils serves both the start and end markers.
            final ImageProvider imageProvider = ImageProvider.fromBitmap(
                    MapCommonUtils.getStartEndMarkerBitmap(track, context)
            );

            final TrackLocation firstTrackLocation = ListUtils.getFirst(trackData);
            PlacemarkMapObject placemarkMapObject = photoMapObjectCollection.addPlacemark(
                    new Point(firstTrackLocation.getLatitude(), firstTrackLocation.getLongitude()),
                    imageProvider
            );
            // The anchor (0.3, 0.9) pins a point near the lower left of the icon to the location,
            // not its centre.
            placemarkMapObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.3f, 0.9f)));
            placemarkMapObject.setUserData(new MapYandexMapObjectDescriptor(track.getUUID(), firstTrackLocation));
            placemarkMapObject.addTapListener(tapListener);
            markers.add(placemarkMapObject);

            // For a one-point track, the first and last locations are the same, so two markers are
            // stacked on one spot.
            final TrackLocation lastTrackLocation = ListUtils.getLast(trackData);
            placemarkMapObject = photoMapObjectCollection.addPlacemark(
                    new Point(lastTrackLocation.getLatitude(), lastTrackLocation.getLongitude()),
                    imageProvider
            );
            placemarkMapObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.3f, 0.9f)));
            placemarkMapObject.setUserData(track.getUUID());
            // The stored descriptor carries the last location, so a tap handler can tell the end
            // marker from the start marker.
            placemarkMapObject.setUserData(new MapYandexMapObjectDescriptor(track.getUUID(), lastTrackLocation));
            placemarkMapObject.addTapListener(tapListener);
            markers.add(placemarkMapObject);

        } catch (Exception e) {
            Log.e(TAG, "getLightTrackStartEndMarkers: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        return markers;
    }


    /**
     * Returns null for missing input or on any failure, including a POI whose track location is
     * null; the collection must be non-null.
     */
    public static MapObject getPOIMarker(final MapView mapView, MapObjectCollection mapObjectCollection, POI poi, final MapObjectTapListener tapListener, Context context) {
        if( Utils.isNull(mapView) || Utils.isNull(context) || Utils.isNull(poi) ) {
            return null;
        }

        PlacemarkMapObject placemarkMapObject;

        try {
            final ImageProvider imageProvider = ImageProvider.fromBitmap(
                    MapCommonUtils.getPOIMarkerBitmap(poi, context)
            );

            final TrackLocation trackLocation = poi.getTrackLocation();
            placemarkMapObject = mapObjectCollection.addPlacemark(
                    new Point(trackLocation.getLatitude(), trackLocation.getLongitude()),
                    imageProvider
            );
            // A bottom-centre anchor makes the tip of the pin point at the POI location.
            placemarkMapObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
            placemarkMapObject.setUserData(poi);
            placemarkMapObject.addTapListener(tapListener);

            return placemarkMapObject;
        } catch (Exception e) {
            Log.e(TAG, "getPOIMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }


    /**
     * An empty list is returned for null input. Photos without a location are skipped, so the
     * result can be shorter than trackPhotos.
     */
    public static List<MapObject> getLightTrackPhotoMarkers(MapView mapView, MapObjectCollection mapObjectCollection, Track track, List<TrackPhoto> trackPhotos, Context context,
                                                      final MapObjectTapListener tapListener)
    {
        List<MapObject> markers = new ArrayList<>();
        if( Utils.isNull(mapView) || Utils.isNull(track) || Utils.isNull(trackPhotos) || Utils.isNull(context) ) {
            return markers;
        }

        // One marker bitmap for the track is shared by all of its photos.
        final ImageProvider imageProvider = ImageProvider.fromBitmap(
                MapCommonUtils.getPhotoMarkerBitmap(track, context)
        );

        for( final TrackPhoto trackPhoto : trackPhotos ) {
            TrackLocation trackLocation = trackPhoto.getTrackLocation();
            if( Utils.isNull(trackLocation) ) {
                continue;
            }

            final PlacemarkMapObject marker = mapObjectCollection.addPlacemark(
                    new Point(trackLocation.getLatitude(), trackLocation.getLongitude()),
                    imageProvider
            );
            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.3f, 0.9f)));
            // The photo and its track UUID are stored together, because the tap listener is shared
            // and needs both.
            marker.setUserData(new TrackPhotoAndTrackUUID(trackPhoto, track.getUUID()));
            marker.addTapListener(tapListener);

            markers.add(marker);
        }

        return markers;
    }


    /**
     * Markers go straight into the map's root objects and are not returned, so they are not
     * removed by clearTrackData unless one of the collections given there is that root collection.
     */
    public static void addTrackPhotos(final MapView mapView, List<TrackPhoto> trackPhotos, HashMap<String, Bitmap> miniPhotos, MapObjectTapListener tapListener, Context context) {
        if( Utils.isNullVarArgs(mapView, trackPhotos, miniPhotos, context) ) {
            return;
        }

        // The generic photo icon is scaled to a height of 70. If it cannot be produced, no photos
        // are drawn at all.
        Bitmap scaledBitmap = BitmapUtils.scaleToFitHeight(
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo), 70
        );
        if( Utils.isNull(scaledBitmap) ) {
            return;
        }

        for( final TrackPhoto trackPhoto : trackPhotos ) {
            TrackLocation trackLocation = trackPhoto.getTrackLocation();
            if( Utils.isNull(trackLocation) ) {
                continue;
            }

            Bitmap bitmap;
            // When mini photos are enabled, the lookup tries the file name first, then the Flickr
            // photo id, and finally falls back to the generic icon. For example, a photo with no
            // local file but a cached Flickr thumbnail shows that thumbnail.
            if( Settings.get(context).isMapMiniPhotos() ) {
                bitmap = miniPhotos.get(trackPhoto.getPhotoFileName());
                if( Utils.isNull(bitmap) ) {
                    bitmap = miniPhotos.get(trackPhoto.getFlickrPhotoid());
                }
                if( Utils.isNull(bitmap) ) {
                    bitmap = scaledBitmap;
                }
            } else {
                bitmap = scaledBitmap;
            }

            ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
            PlacemarkMapObject marker = mapView.getMap().getMapObjects().addPlacemark(
                    new Point(trackLocation.getLatitude(), trackLocation.getLongitude()),
                    imageProvider
            );
            marker.setUserData(trackPhoto);
            marker.addTapListener(tapListener);
            marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
            // A Float.MAX_VALUE z-index draws photo markers above every other object with a lower
            // z-index.
            marker.setZIndex(Float.MAX_VALUE);
        }
    }


    /**
     * Null comes back for null arguments, a failed icon or any exception, and an empty list for an
     * empty photo list. markerCollection must be non-null.
     */
    public static ArrayList<PlacemarkMapObject> addFlickrPhotos(final MapView mapView, MapObjectCollection markerCollection, List<FlickrPhoto> flickrPhotos, MapObjectTapListener tapListener, Context context) {
        if( Utils.isNull(mapView) || Utils.isNull(flickrPhotos) || Utils.isNull(context) ) {
            return null;
        }

        try {
            ArrayList<PlacemarkMapObject> clusterDescriptors = new ArrayList();
            // Flickr photos use a grey icon scaled to a height of 50, which makes them smaller
            // than the track photo icon of 70.
            Bitmap scaledBitmap = BitmapUtils.scaleToFitHeight(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_photo_grey), 50);
            if (Utils.isNull(scaledBitmap)) {
                return null;
            }

            ImageProvider imageProvider = ImageProvider.fromBitmap(scaledBitmap);
            for (FlickrPhoto flickrPhoto : flickrPhotos) {

                final PlacemarkMapObject marker = markerCollection.addPlacemark(new Point(flickrPhoto.getLatitude(), flickrPhoto.getLongitude()), imageProvider);
                marker.setUserData(flickrPhoto);
                marker.addTapListener(tapListener);
                clusterDescriptors.add(marker);
            }
            return clusterDescriptors;
        } catch (Exception e) {
            Log.e(TAG, "addFlickrPhotos: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return null;
    }




    /**
     * Decodes and scales a fresh comment bitmap on every call; the loop in getCommentMarkers uses
     * the overload that takes a shared bitmap instead.
     */
    private static PlacemarkMapObject createCommentMarker(Track track, TrackComment trackComment, MapView mapView, MapSupport mapSupport, Context context) {
        return createCommentMarker(track, trackComment, mapView, createCommentsBitmap(context), mapSupport, context);
    }


    /**
     * Adds the marker to the map's root objects rather than to a caller collection. A failure is
     * logged as a warning and gives null.
     */
    private static PlacemarkMapObject createCommentMarker(Track track, TrackComment trackComment, MapView mapView, Bitmap bitmap, MapSupport mapSupport, Context context) {
        try {
            ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
            PlacemarkMapObject marker = mapView.getMap().getMapObjects().addPlacemark(
                    new Point(trackComment.getLatitude(), trackComment.getLongitude()),
                    imageProvider
            );

            marker.setUserData(trackComment);

            track.getUUID();
            trackComment.getUUID();

            return marker;
        } catch (Exception e) {
            Log.w(TAG, "createCommentMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }


    /**
     * Own-track comment icon, scaled to a height of 60, compared with 50 for the lighter icon
     * below.
     */
    private static Bitmap createCommentsBitmap(Context context) {
        return BitmapUtils.scaleToFitHeight(
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map), 60
        );
    }


    private static Bitmap createOtherTrackCommentBitmap(Context context) {
        return BitmapUtils.scaleToFitHeight(
                BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_comment_map_light), 50
        );
    }


    /**
     * Returns null when input is missing, when no comments are found or on any exception, and
     * otherwise a list, possibly empty. Comments at (0, 0) and markers that fail to be created are
     * left out.
     */
    private static List<PlacemarkMapObject> getCommentMarkers(final Track track, final MapView mapView, MapSupport mapSupport, Context context) {
        try {
            if( Utils.isNull(track) || Utils.isNull(mapView) || Utils.isNull(context) ) {
                return null;
            }

            final List<TrackComment> trackComments = CommentDbHelper.get(context).getActiveCommentsTopLevel(track.getUUID(), "COMMENT_LOCATION");
            if (Utils.isNull(trackComments)) {
                return null;
            }

            final List<PlacemarkMapObject> markers = new ArrayList<>();
            final Bitmap bitmap = createCommentsBitmap(context);
            final ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
            for (final TrackComment trackComment : trackComments) {
                if( trackComment.getLatitude() == 0 && trackComment.getLongitude() == 0 ) {
                    continue;
                }

                final PlacemarkMapObject marker = createCommentMarker(track, trackComment, mapView, bitmap, mapSupport, context);
                if( Utils.isNull(marker) ) {
                    continue;
                }
                markers.add(marker);
            }

            return markers;
        } catch (Exception e) {
            Log.w(TAG, "getCommentMarkers: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }


    /**
     * A marker is added each time the running distance in the chosen unit passes another whole
     * number, and its label is that number. Distances from DistanceUtils are divided by 1000 and
     * converted by MetricsUtils.toMiles according to the unit setting.
     */
    private static List<PlacemarkMapObject> getDistanceMarkers(final Track track, List<TrackLocation> trackData, MapObjectCollection distanceMapObjectCollection, MapSupport mapSupport,
                                                         Context context)
    {
        List<PlacemarkMapObject> distanceMarkers = new ArrayList<>();

        // Starting prev at the first point means the first loop step measures that point against
        // itself.
        TrackLocation prevTrackLocation = ListUtils.getFirst(trackData);
        float distancePassedInMiles = 0;
        long distanceMilesRound = 0;
        TrackLocation distanceMarkerTrackLocation = null;
        Settings.DistanceUnits distanceUnits = Settings.get(context).getDistanceUnits();

        // Old distance markers are removed first, so repeated calls rebuild rather than duplicate.
        distanceMapObjectCollection.clear();

        for(TrackLocation trackLocation: trackData ) {
            if( Utils.isNull(distanceMarkerTrackLocation) ) {
                distanceMarkerTrackLocation = trackLocation;
            }

            // Worked example: running totals of 0.8, 1.3, 1.9 and 2.05 cast to 0, 1, 1 and 2.
            // Markers appear at the points reached at 1.3 (label 1) and 2.05 (label 2). A single
            // step from 0.9 to 3.2 adds only one marker, labelled 3.
            distancePassedInMiles += MetricsUtils.toMiles(DistanceUtils.distanceBetween(prevTrackLocation, trackLocation) / 1000.0, distanceUnits);
            // a marker is placed each time another whole distance unit is passed
            if( (long)distancePassedInMiles > distanceMilesRound ) {
                distanceMilesRound = (long)distancePassedInMiles;

                try {
                    // The label is drawn by inflating a layout, filling its number and unit text
                    // views, and rendering it to a bitmap through IconGenerator with no
                    // background.
                    IconGenerator distanceMarkerIconGenerator = new IconGenerator(context);
                    View markerContentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_distance_marker, null);
                    TextView textView = markerContentView.findViewById(R.id.distance_text_view);
                    String titleText = String.valueOf(distanceMilesRound);
                    textView.setText(titleText);
                    textView = markerContentView.findViewById(R.id.distance_metrics_text_view);
                    textView.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

                    distanceMarkerIconGenerator.setContentView(markerContentView);
                    distanceMarkerIconGenerator.setBackground(null);
                    Bitmap distanceMarkerBitmap = distanceMarkerIconGenerator.makeIcon();

                    ImageProvider imageProvider = ImageProvider.fromBitmap(distanceMarkerBitmap);
                    PlacemarkMapObject marker = distanceMapObjectCollection.addPlacemark(
                        new Point(trackLocation.getLatitude(), trackLocation.getLongitude()),
                        imageProvider
                    );
                    final int distanceMarkerYAnchor = distanceMarkerBitmap.getHeight();

                    String markerPath = track.getUUID() + String.valueOf(distanceMilesRound);

                    TrackLocation trackLocationClone = new TrackLocation(trackLocation);

                    // The bottom-centre anchor puts the label's lower edge on the track point.
                    marker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
                    // The whole distance value is stored as user data, so it can be read back from
                    // the marker.
                    marker.setUserData(distanceMilesRound);

                    distanceMarkers.add(marker);

                } catch (Exception e) {
                    // A failure for one marker is logged and the loop goes on, so later markers
                    // can still be created.
                    Log.e(TAG, "getDistanceMarkers: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }

            }
            prevTrackLocation = trackLocation;
        }

        return distanceMarkers;
    }


    /**
     *  Updates the visibility of the distance markers for the current zoom level,
     *  if distance markers optimization is turned on in the settings
     *
     * @param distanceMarkers
     * @param mapView
     * @param context
     */
    public static void updateDistanceMarkers(final List<PlacemarkMapObject> distanceMarkers, final MapView mapView, Context context) {
        if( Utils.isNull(mapView) || Utils.isNull(context) || ListUtils.isEmpty(distanceMarkers) ) {
            return;
        }
        // With the optimisation setting off, visibility is left as it is.
        if ( !Settings.get(context).isMapDistanceMarkersOptimize() ) {
            return;
        }


        // The zoom is read once and the same value is applied to each marker through
        // DistanceMarkerHelper.
        float zoom = mapView.getMap().getCameraPosition().getZoom();
        for(PlacemarkMapObject distanceMarker : distanceMarkers) {

            DistanceMarkerHelper.updateDistanceMarkerVisibility(distanceMarker, zoom);
        }
    }


}
