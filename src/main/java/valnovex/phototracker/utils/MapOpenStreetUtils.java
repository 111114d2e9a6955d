/*
 * Turns recorded tracks, photos and Flickr results into osmdroid overlays on a MapView, and builds
 * lighter overlays for other users' tracks. The marker and polyline subclasses double as type
 * tags: clearTrackData removes plain Polylines and UserMarkers (including distance and photo
 * markers) but keeps OtherTrackPolyline, OtherTrackUserMarker and CurrentLocationMarker.
 * addTrackData, addTrackPhotos and addFlickrPhotos add their overlays to the map themselves.
 * getLightTrackData and getLightTrackStartEndMarkers only build and return overlays, so the caller
 * must add them. Their info windows widen the shared OtherTrackPolyline while open and can open
 * the track in the track list.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.sanselan.util.Debug;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;

/**
 * Utils for work with OpenStreetMap
 */
public class MapOpenStreetUtils {

    /**
     * Log tag used by the error handlers in addMarker, getLightTrackData and
     * getLightTrackStartEndMarkers.
     */
    private static final String TAG = "PhotoTracker";

    /**
     * Derives from BaseMarker but not from UserMarker, so clearTrackData never removes it along
     * with the track overlays.
     */
    public static class CurrentLocationMarker extends BaseMarker {
        public CurrentLocationMarker(MapView mapView) {
            super(mapView);
        }
    }

    /**
     * Marker type that clearTrackData removes; the start, end, finish, photo, Flickr and distance
     * markers built here are all of this type or a subclass of it.
     */
    public static class UserMarker extends BaseMarker {
        public UserMarker(MapView mapView) {
            super(mapView);
        }
    }

    /**
     * Common base whose only change is that a marker with no icon set reports no hit in hitTest.
     */
    public static class BaseMarker extends Marker {
        public BaseMarker(MapView mapView) {
            super(mapView);
        }

        @Override
        public boolean hitTest(final MotionEvent event,  MapView mapView) {
            // mIcon is the icon field inherited from Marker; while it is null the marker ignores
            // taps instead of running the normal hit test.
            if (Utils.isNull(mIcon)){
                return false;
            }
            return super.hitTest(event, mapView);
        }
    }

    /**
     * Distance label marker; its related object must be the Long distance set by
     * getDistanceMarkers, which updateVisible reads to thin the labels out as the zoom drops.
     */
    public static class DistanceMarker extends UserMarker {
        public DistanceMarker(MapView mapView) {
            super(mapView);
        }

        //-------------------------------------------------------------------------------------------------
        public void updateVisible(double zoom) {
            // Unboxes the related object, so a missing object throws NullPointerException and a
            // non-Long object throws ClassCastException.
            long distance = (long)this.getRelatedObject();
            // Each later line overrides the value only inside its own zoom band. At zoom 13 every
            // label shows; at 11 only multiples of 5; at 10 multiples of 10; at 9 multiples of 50;
            // at 8 multiples of 100; below 7.6 none. For example, label 15 shows at zoom 11 (15 %
            // 5 == 0) but hides at 10 (15 % 10 == 5).
            boolean visible = zoom >= 12.6;
            visible = zoom >= 10.6 && zoom < 12.6 ? distance % 5 == 0 : visible;
            visible = zoom >= 9.6 && zoom < 10.6 ? distance % 10 == 0 : visible;
            visible = zoom >= 8.6 && zoom < 9.6 ? distance % 50 == 0 : visible;
            visible = zoom >= 7.6 && zoom < 8.6 ? distance % 100 == 0 : visible;
            this.setVisible(visible);
        }
    }

    /**
     * Start or end marker of another user's track; clearTrackData keeps it, and mFakeColor stores
     * the track color it was built with.
     */
    public static class OtherTrackUserMarker extends UserMarker {
        private int mFakeColor; // distinct color of the track

        OtherTrackUserMarker(MapView mapView, int fakeColor) {
            super(mapView);
            setFakeColor(fakeColor);
        }

        private void setFakeColor(int color) {
            mFakeColor = color;
        }

        public int getFakeColor() {
            return mFakeColor;
        }
    }

    /**
     * Another user's track line, drawn 5 wide normally and 10 wide while one of its info windows
     * is open.
     */
    public static class OtherTrackPolyline extends Polyline {
        OtherTrackPolyline(){
            super();
        }
        void highLight() {
            this.setWidth(10);
        }
        void unHighLight(){
            this.setWidth(5);
        }
    }
    //-------------------------------------------------------------------------------------------------
    public static class OtherTrackMarkerInfoWindow extends BasicInfoWindow {
        /**
         * Track to open from the bubble, line to highlight (may be null), marker type that picks
         * the bubble image, and context used to start the activity.
         */
        Track mTrack;
        OtherTrackPolyline mOtherTrackPolyline;
        Context mContext;
        MapCommonUtils.OtherTrackMarkerTypes mOtherTrackMarkerType;

        public OtherTrackMarkerInfoWindow(final Track track, MapView mapView,
                                          final OtherTrackPolyline otherTrackPolyline,
                                          final MapCommonUtils.OtherTrackMarkerTypes otherTrackMarkerType,
                                          final Context context) {
            // The layout must contain marker_image_view and bubble_moreinfo, because onOpen looks
            // both up in mView.
            super(R.layout.marker_other_track_openstreet, mapView);
            mTrack = track;
            mOtherTrackPolyline = otherTrackPolyline;
            mOtherTrackMarkerType = otherTrackMarkerType;
            mContext = context;
        }

        @Override
        public void onOpen(Object item) {
            // Lets the base window fill in the bubble first, then widens the linked line so the
            // user can see which track the bubble belongs to.
            super.onOpen(item);
            if (!Utils.isNull(mOtherTrackPolyline)) {
                mOtherTrackPolyline.highLight();
            }

            ((ImageView) mView.findViewById(R.id.marker_image_view)).
                    setImageResource(MapCommonUtils.getMarkerImageResource(mOtherTrackMarkerType));

            // more info opens the track in the track list
            ((Button) mView.findViewById(R.id.bubble_moreinfo)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closes the bubble of the tapped overlay, if it has one, before leaving the
                    // map for the track list.
                    if (!Utils.isNull(item)) {
                        if (item instanceof OverlayWithIW) {
                            ((OverlayWithIW) item).closeInfoWindow();
                        }
                    }
                    // Opens MY_TRACKS only when a user is logged in and their UUID equals the
                    // track owner's UUID; with no current user or another owner the track opens in
                    // FEED.
                    User currentUser = CurrentUser.get(mContext).getCurrentUser();
                    Intent intent = TrackListActivity.newIntent(!Utils.isNull(currentUser) && currentUser.getUUID().equals(mTrack.getUserUUID()) ?
                            TrackListFragment.Modes.MY_TRACKS : TrackListFragment.Modes.FEED, mTrack, mContext);
                    mContext.startActivity(intent);
                }
            });
        }

        @Override
        public void onClose() {
            super.onClose();
            // Restores the width to 5 so only the track whose bubble is open stays highlighted.
            if (!Utils.isNull(mOtherTrackPolyline)) {
                mOtherTrackPolyline.unHighLight();
            }
        }
    }

    //-------------------------------------------------------------------------------------------------
    public static List<GeoPoint> getLatLngAsGeoPoints(List<LatLng> latLngTrackData) {
        // Copies each LatLng into a GeoPoint in the same order; an empty list gives an empty list.
        List<GeoPoint> latLngPoints = new ArrayList<>();
        for(LatLng point : latLngTrackData) {
            latLngPoints.add(new GeoPoint(point.latitude, point.longitude));
        }
        return latLngPoints;
    }
    //-------------------------------------------------------------------------------------------------
    public static void moveCameraToTrackData(MapView mapView,
                                             Track track, boolean animate, Context context) {
        // Does nothing when the map, track or context is null or the track has no data.
        if (Utils.isNull(mapView)){
            return;
        }
        if (Utils.isNull(track)){
            return;
        }
        if (Utils.isNull(context)){
            return;
        }
        if (Utils.isNull(track.getTrackData())){
            return;
        }
        if (track.getTrackData().isEmpty()){
            return;
        }

        // The track's min and max locations are used as the south-west and north-east corners of
        // the area to show.
        TrackLocation border1 = track.getMinTrackLocation();
        TrackLocation border2 = track.getMaxTrackLocation();

        final LatLng SOUTH_WEST = new LatLng(border1.getLatitude(), border1.getLongitude());
        final LatLng NORTH_EAST = new LatLng(border2.getLatitude(), border2.getLongitude());
        LatLngBounds latLngBounds = new LatLngBounds.Builder()
                .include(SOUTH_WEST)
                .include(NORTH_EAST)
                .build();

        // osmdroid's BoundingBox takes north, east, south, west in that order, hence north-east
        // first.
        BoundingBox bb = new BoundingBox(NORTH_EAST.latitude, NORTH_EAST.longitude, SOUTH_WEST.latitude, SOUTH_WEST.longitude);
        mapView.zoomToBoundingBox(bb, animate);
    }
    //-------------------------------------------------------------------------------------------------
    public static void clearTrackData(MapView mapView) {
        if (Utils.isNull(mapView)){
            return;
        }
        // Matches are collected first and removed afterwards, so the overlay list is never changed
        // while the loop iterates over it.
        List<Overlay> itemsForDeletion = new ArrayList<>();
        for (Overlay overlay : mapView.getOverlays()) {
            // Removes plain Polylines and UserMarkers (distance, photo, start, end and finish
            // markers) but keeps other users' tracks and their markers.
            if (overlay instanceof Polyline || overlay instanceof UserMarker) {
                if (!(overlay instanceof OtherTrackPolyline || overlay instanceof OtherTrackUserMarker)) {
                    itemsForDeletion.add(overlay);
                }
            }
        }
        mapView.getOverlays().removeAll(itemsForDeletion);
    }
    //-----------------------------------------------------------------------------------------------
    private static List<Marker> getDistanceMarkers(Track track, List<TrackLocation> trackData,
                                                   MapView mapView, Context context) {
        // Walks the raw points, adding up the distance between neighbours, and creates one marker
        // each time the whole-unit part of the running total passes the last labelled value.
        List<Marker> distanceMarkers = new ArrayList<>();

        // Starts from the first point, so the first step measures that point against itself.
        TrackLocation previousTrackLocation = ListUtils.getFirst(trackData);
        // Starting at 0 means the first marker appears once the total reaches 1 unit.
        Long nextMarkerDistance = 0l;
        Settings.DistanceUnits storageUnits = Settings.get(context).getDistanceUnits();

        float distance = 0;
        TrackLocation trackLocationWithNextMarker = null;
        TrackLocation startTrackLocation = null;
        Marker distanceMarker;
        for (TrackLocation trackLocation : trackData) {
            if (Utils.isNull(startTrackLocation)) {
                startTrackLocation = trackLocation;
            }
            // The raw distance is divided by 1000 and passed to MetricsUtils.toMiles with the
            // stored distance-unit setting; the running total stays a float, so fractions carry
            // over between steps.
            distance += MetricsUtils.toMiles(DistanceUtils.distanceBetween(previousTrackLocation, trackLocation)/1000.0, storageUnits);
            long currentDistance = (long)distance;

            // Example: totals 0.7, 1.3, 2.9 give markers 1 and 2. A single step from 1.9 to 3.2
            // gives marker 3 and no marker 2, because each point yields at most one marker.
            if (currentDistance > nextMarkerDistance) {
                nextMarkerDistance = currentDistance;
                trackLocationWithNextMarker = trackLocation;

                // An exception while building one marker drops only that marker; the walk
                // continues with the next point.
                try {
                    distanceMarker = new MapOpenStreetUtils.DistanceMarker(mapView);
                    distanceMarker.setPosition(new GeoPoint(
                            trackLocationWithNextMarker.getLatitude(), trackLocationWithNextMarker.getLongitude()));

                    // Renders the map_distance_marker layout into a bitmap, with the background
                    // removed so only the layout is drawn.
                    IconGenerator iconGenerator = new IconGenerator(context);
                    LayoutInflater inflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    View view = inflater.inflate(R.layout.map_distance_marker, null);
                    TextView textView;
                    textView = view.findViewById(R.id.distance_text_view);
                    textView.setText(String.valueOf(nextMarkerDistance));
                    textView = view.findViewById(R.id.distance_metrics_text_view);
                    textView.setText(MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context));

                    iconGenerator.setContentView(view);
					iconGenerator.setBackground(null);

                    distanceMarker.setIcon(new BitmapDrawable(context.getResources(), iconGenerator.makeIcon()));
                    // Title holds the distance with its unit, the time elapsed since the first
                    // point, and the clock time (track start plus that elapsed time, in the
                    // track's time zone, so a point 25 minutes in on a track that starts at 10:00
                    // shows 10:25). It also holds the altitude converted by toFeet with its unit.
                    distanceMarker.setTitle(
							context.getResources().getString(R.string.distance_marker_format_string,
                            nextMarkerDistance.toString() + " " + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                            DateUtils.getShortDurationFormatted(trackLocationWithNextMarker.getTimeStamp().getTime() - startTrackLocation.getTimeStamp().getTime()),
                            DateUtils.getShortTimeFormatted(new Date(track.getStartTime().getTime() + (trackLocationWithNextMarker.getTimeStamp().getTime() - startTrackLocation.getTimeStamp().getTime())), track.getTimeZone()),
                            MetricsUtils.toFeet(Double.valueOf(trackLocationWithNextMarker.getAltitude()), context).longValue(),
                                    MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, context)));

                    // Must stay a Long, because DistanceMarker.updateVisible casts it back to
                    // decide visibility.
                    distanceMarker.setRelatedObject(nextMarkerDistance);
                    distanceMarkers.add(distanceMarker);

                } catch (Exception e) {
                    // marker is skipped on error
                }
            }
            // Advances on every point, whether or not it got a marker, so each step measures only
            // the distance between neighbouring points.
            previousTrackLocation = trackLocation;
        }
        return distanceMarkers;
    }
    //-------------------------------------------------------------------------------------------------
    public static Polyline addTrackData(MapView mapView, Track track, List<TrackLocation> trackData,
                                        boolean addFinishFlag, Context context) {
        // Returns null without touching the map when any input is null or the data is empty.
        if (Utils.isNull(mapView)){
            return null;
        }
        if (Utils.isNull(track)){
            return null;
        }
        if (Utils.isNull(trackData)){
            return null;
        }
        if (trackData.isEmpty()){
            return null;
        }
        if (Utils.isNull(context)){
            return null;
        }

        // Smoothing changes only the drawn line; distance markers below are computed from the
        // unsmoothed trackData, so they can sit slightly off a smoothed line.
        List<TrackLocation> processedTrackData = Settings.get(context).isMapSmoothTrack() ?
                MapUtils.smoothTrack(trackData) : trackData;

        List<LatLng> latLngTrackData = TrackUtils.getTrackDataAsLatLng(processedTrackData);

        Polyline line = new Polyline();

        line.setPoints(getLatLngAsGeoPoints(latLngTrackData));
        // The line goes in first, and the markers are added after it, later in the overlay list,
        // so osmdroid draws them over the line.
        mapView.getOverlayManager().add(line);
        if(Settings.get(context).isMapDistanceMarkers()){
            List<Marker> distanceMarker = getDistanceMarkers(track, trackData, mapView, context);
            for (Marker marker : distanceMarker) {
                mapView.getOverlays().add(marker);
            }
        }

        // Start marker 16 dp wide at the first point, titled with the start time and centred on
        // the point.
        Marker startMarker = addMarker(mapView, ListUtils.getFirst(latLngTrackData),
                context.getString(R.string.begin_marker_format_string, track.getStartTimeShortFormatted()),
                R.mipmap.ic_start_point,  16, context);
        if (!Utils.isNull(startMarker)){
            startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        }

        // End marker 10 dp wide with a null title, so addMarker removes its info window and
        // tapping it opens no bubble.
        Marker endMarker = addMarker(mapView, ListUtils.getLast(latLngTrackData), null,
                R.mipmap.ic_end_point, 10, context);
        if (!Utils.isNull(endMarker)){
            endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
        }

        // The optional finish flag sits on the same last point and is anchored at its bottom
        // centre, so the flag stands on the point; it is added after the end marker and drawn over
        // it.
        if (addFinishFlag) {
            Marker finishMarker = addMarker(mapView, ListUtils.getLast(latLngTrackData),
                    context.getString(R.string.end_marker_format_string, track.getEndTimeShortFormatted()),
                    R.mipmap.ic_finish_solid_flag, 30, context);
            if (!Utils.isNull(finishMarker)){
                finishMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM);
            }
        }

        // Returns the line so the caller can keep a reference; only the guards above return null.
        return line;
    }
    //-------------------------------------------------------------------------------------------------
    private static Marker addMarker(MapView mapView, LatLng position, String title,
                                    Integer mapMarkerRes, int widthDp, Context context) {
        // Any failure while decoding, scaling or adding is logged and yields null, which every
        // caller checks before setting the anchor.
        try {
            Marker marker = new UserMarker(mapView);
            Bitmap source = BitmapFactory.decodeResource(context.getResources(), mapMarkerRes);
            // The width is given in dp and converted to pixels before scaling, so markers keep the
            // same size across screen densities.
            Bitmap markerIcon = BitmapUtils.scaleToFitWidth(source, DpToPxAndPxToDpUtils.convertDpToPixel(widthDp));
            marker.setIcon(new BitmapDrawable(context.getResources(), markerIcon));
            marker.setTitle(title);
            // A marker without a title gets no info window at all, so tapping it shows no empty
            // bubble.
            if (Utils.isNull(title)) {
                marker.setInfoWindow(null);
            }
            marker.setPosition(new GeoPoint(position.latitude, position.longitude));
            mapView.getOverlays().add(marker);
            return marker;

        } catch (Exception e) {
            Log.e(TAG, "addMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }
    //-------------------------------------------------------------------------------------------------
    public static OtherTrackPolyline getLightTrackData(MapView mapView, Track track, List<TrackLocation> trackData,
                                                       Context context) {
        // Returns null on any null input or empty data.
        if (Utils.isNull(mapView)){
            return null;
        }
        if (Utils.isNull(track)){
            return null;
        }
        if (Utils.isNull(trackData)){
            return null;
        }
        if (trackData.isEmpty()){
            return null;
        }
        if (Utils.isNull(context)){
            return null;
        }
        // Builds the line without adding it to the map, using the separate smoothing setting for
        // other users' tracks.
        try {
            List<TrackLocation> processedTrackData = Settings.get(context).isOtherTracksMapSmoothTrack() ?
                    MapUtils.smoothTrack(trackData) : trackData;
            List<LatLng> latLngTrackData = TrackUtils.getTrackDataAsLatLng(processedTrackData);

            OtherTrackPolyline line = new OtherTrackPolyline();
            line.setPoints(getLatLngAsGeoPoints(latLngTrackData));
            // The color comes from MapCommonUtils.getTrackColor, and unHighLight sets the starting
            // width of 5.
            int color = MapCommonUtils.getTrackColor(track, context);
            line.setColor(color);
            line.unHighLight();

            // If the owner is not in the local database the name part of the title is empty;
            // otherwise the full name is preferred over the short name.
            User user = UserDbHelper.get(context).getUserById(track.getUserUUID());
            line.setTitle(context.getString(R.string.other_track_marker_format_string,
                    !Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING,
                    track.getStartDateFormatted(),
                    track.getStartTimeShortFormatted(), track.getDurationTimeShortFormatted(),
                    TrackUtils.getDistanceFormatted(track, context),
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                    !Utils.isNull(track.getComment()) ? track.getComment() : StringUtils.EMPTY_STRING));

            // The info window is given this same line, so opening the line's own bubble highlights
            // it.
            line.setInfoWindow(new OtherTrackMarkerInfoWindow(track, mapView, line, MapCommonUtils.OtherTrackMarkerTypes.POLYLINE_MARKER, context));
            // The related object is the track UUID as a string, unlike the start and end markers,
            // whose strings carry a prefix.
            line.setRelatedObject(track.getUUID().toString());
            return line;

        } catch (Exception e) {
            Log.e(TAG, "getLightTrackData: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }

    //-------------------------------------------------------------------------------------------------
    // holder for the start and end markers of a track
    public static class MarkersHolder
    {
        /**
         * Pairs the start and end markers built by getLightTrackStartEndMarkers; the no-argument
         * constructor leaves both null.
         */
        private OtherTrackUserMarker mStartMarker;
        private OtherTrackUserMarker mEndMarker;

        public MarkersHolder() {
            super();
        }

        public MarkersHolder(OtherTrackUserMarker startMarker, OtherTrackUserMarker endMarker) {
            super();
            mStartMarker = startMarker;
            mEndMarker = endMarker;
        }

        public OtherTrackUserMarker getStartMarker() {
            return mStartMarker;
        }

        public OtherTrackUserMarker getEndMarker() {
            return mEndMarker;
        }
    }

    //-------------------------------------------------------------------------------------------------
    public static MarkersHolder getLightTrackStartEndMarkers(MapView mapView, final Track track, List<TrackLocation> trackData,
                                                          OtherTrackPolyline otherTrackPolyline,
                                                          Context context) {
        if (Utils.isNull(mapView)){
            return null;
        }
        if (Utils.isNull(trackData)){
            return null;
        }
        if (Utils.isNull(context)){
            return null;
        }
        if (Utils.isNull(track)){
            return null;
        }
        if (trackData.isEmpty()){
            return null;
        }
        if (Utils.isNull(context)){
            return null;
        }
        // The owner lookup and the icon drawable are created once and shared by both markers.
        try {
            User user = UserDbHelper.get(context).getUserById(track.getUserUUID());
            OtherTrackUserMarker startMarker = new OtherTrackUserMarker(mapView, MapCommonUtils.getTrackColor(track, context));
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), MapCommonUtils.getMarkerBitmap(track, context));

            startMarker.setIcon(bitmapDrawable);
            startMarker.setTitle(context.getString(R.string.other_track_marker_format_string,
                    !Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING,
                    track.getStartDateFormatted(),
                    track.getStartTimeShortFormatted(), track.getDurationTimeShortFormatted(),
                    TrackUtils.getDistanceFormatted(track, context),
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                    !Utils.isNull(track.getComment()) ? track.getComment() : StringUtils.EMPTY_STRING));

            // Passes in the caller's polyline, so opening the start marker's bubble widens that
            // track line; with a null polyline nothing is highlighted.
            startMarker.setInfoWindow(new OtherTrackMarkerInfoWindow(track, mapView, otherTrackPolyline, MapCommonUtils.OtherTrackMarkerTypes.START_MARKER, context));
            startMarker.setPosition(new GeoPoint(ListUtils.getFirst(trackData).getLatitude(), ListUtils.getFirst(trackData).getLongitude()));
            // The "Start marker " prefix keeps this related object distinct from the end marker's
            // and from the polyline's plain UUID.
            startMarker.setRelatedObject("Start marker " + track.getUUID().toString());
            // The point 30% from the icon's left edge and 90% down its height is the spot placed
            // on the coordinate.
            startMarker.setAnchor(0.3f, 0.9f);

            // Built like the start marker, but with the END_MARKER type and placed on the last
            // point.
            OtherTrackUserMarker endMarker = new OtherTrackUserMarker(mapView, MapCommonUtils.getTrackColor(track, context));
            endMarker.setIcon(bitmapDrawable);
            endMarker.setTitle(context.getString(R.string.other_track_marker_format_string,
                    !Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING,
                    track.getStartDateFormatted(),
                    track.getStartTimeShortFormatted(), track.getDurationTimeShortFormatted(),
                    TrackUtils.getDistanceFormatted(track, context),
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context),
                    !Utils.isNull(track.getComment()) ? track.getComment() : StringUtils.EMPTY_STRING));

            endMarker.setInfoWindow(new OtherTrackMarkerInfoWindow(track, mapView, otherTrackPolyline, MapCommonUtils.OtherTrackMarkerTypes.END_MARKER, context));
            endMarker.setPosition(new GeoPoint(ListUtils.getLast(trackData).getLatitude(), ListUtils.getLast(trackData).getLongitude()));
            endMarker.setRelatedObject("End marker " + track.getUUID().toString());
            endMarker.setAnchor(0.3f, 0.9f);

            // Both markers are returned without being added to the map; any exception above is
            // logged and returns null instead.
            return new MarkersHolder(startMarker, endMarker);

        } catch (Exception e) {
            Log.e(TAG, "getLightTrackStartEndMarkers: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            return null;
        }
    }
    //-------------------------------------------------------------------------------------------------
    public static void addTrackPhotos(MapView mapView, List<TrackPhoto> trackPhotos,
                                      HashMap<String, Bitmap> photosBitmap,
                                      Marker.OnMarkerClickListener clickListener, Context context){
        // Returns without adding anything when any argument is null.
        if (Utils.isNull(mapView)){
            return;
        }
        if (Utils.isNull(trackPhotos)){
            return;
        }
        if (Utils.isNull(photosBitmap)){
            return;
        }
        if (Utils.isNull(context)){
            return;
        }
        // The default picture icon is decoded and scaled once to height 70, then shared by every
        // photo that has no bitmap of its own.
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.picture_map);
        Bitmap defaultIcon = BitmapUtils.scaleToFitHeight(source, 70);
        Bitmap icon;
        for (TrackPhoto trackPhoto : trackPhotos) {
            // Photos without a track location are skipped.
            TrackLocation trackLocation = trackPhoto.getTrackLocation();
            if (!Utils.isNull(trackLocation)) {
                // With the performance setting on, the default icon is always used. Otherwise the
                // bitmap is looked up by photo file name, then by Flickr photo id, then falls back
                // to the default.
                if (!Utils.isNull(photosBitmap) && !Settings.get(context).isMapPerformance()) {
                    icon = photosBitmap.get(trackPhoto.getPhotoFileName());
                    if (Utils.isNull(icon)) {
                        icon = photosBitmap.get(trackPhoto.getFlickrPhotoid());
                    }
                    if (Utils.isNull(icon)) {
                        icon = defaultIcon;
                    }
                } else {
                    icon = defaultIcon;
                }
                Marker photoMarker = new UserMarker(mapView);
                photoMarker.setPosition(new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude()));
                photoMarker.setIcon(new BitmapDrawable(context.getResources(), icon));
                // The TrackPhoto is kept as the related object so the shared click listener can
                // tell which photo was tapped.
                photoMarker.setRelatedObject(trackPhoto);
                photoMarker.setOnMarkerClickListener(clickListener);
                mapView.getOverlays().add(photoMarker);
            }
        }
    }
    //-------------------------------------------------------------------------------------------------
    public static ArrayList<Marker> addFlickrPhotos(MapView mapView, List<FlickrPhoto> flickrPhotos,
                                      Marker.OnMarkerClickListener clickListener, Context context){
        // Returns null for a null map, list or context; otherwise returns the markers, which are
        // also added to the map.
        if (Utils.isNull(mapView)){
            return null;
        }
        if (Utils.isNull(flickrPhotos)){
            return null;
        }
        if (Utils.isNull(context)){
            return null;
        }
        if (Utils.isNull(context)){
            return null;
        }
        ArrayList<Marker> markers = new ArrayList<>();
        // One scaled drawable of height 50 is shared by all Flickr markers.
        Bitmap source = BitmapFactory.decodeResource(context.getResources(), R.drawable.picture_map);
        Bitmap bitmap = BitmapUtils.scaleToFitHeight(source, 50);
        BitmapDrawable icon = new BitmapDrawable(context.getResources(), bitmap);
        for (FlickrPhoto flickrPhoto : flickrPhotos) {
            Marker photoMarker = new UserMarker(mapView);

            photoMarker.setPosition(new GeoPoint(flickrPhoto.getLatitude(), flickrPhoto.getLongitude()));
            photoMarker.setIcon(icon);
            photoMarker.setRelatedObject(flickrPhoto);
            photoMarker.setOnMarkerClickListener(clickListener);
            mapView.getOverlays().add(photoMarker);
            // The returned list refers to the same markers that were added to the map; being
            // UserMarkers, they are also removed by clearTrackData.
            markers.add(photoMarker);
        }
        return markers;
    }
    //-------------------------------------------------------------------------------------------------
}
