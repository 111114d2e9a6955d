/*
 * Shows a track and related content on a Yandex MapKit map view. Track, route and selection state
 * come from MapBaseRouteFragment. onCreateView makes one child MapObjectCollection for each kind
 * of content (Flickr photos, track polyline, start and end markers, distance markers, other
 * tracks, POIs, info windows, route, geo location, user locations), so each kind can be cleared
 * without touching the rest. updateBitmapsUI leads to updateTrackDataUI, which redraws the track
 * and registers the camera and input listeners. From then on every camera change posts
 * updateOtherMapDataUI, which records the visible bounds and restarts the other-track, POI and
 * Flickr searches. Placemark taps carry the object's user data to onMarkerClick, which picks a
 * context menu or an activity by the data's type.
 */
package valnovex.phototracker.maps.yandex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.logo.Alignment;
import com.yandex.mapkit.logo.HorizontalAlignment;
import com.yandex.mapkit.logo.VerticalAlignment;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
import com.yandex.mapkit.map.CameraUpdateReason;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.InputListener;
import com.yandex.mapkit.map.Map;
import com.yandex.mapkit.map.MapObject;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.MapObjectTapListener;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.mapkit.map.PolylineMapObject;
import com.yandex.mapkit.map.VisibleRegion;
import com.yandex.mapkit.mapview.MapView;
import com.yandex.runtime.image.ImageProvider;
import com.yandex.runtime.ui_view.ViewProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrPhotosHolder;
import valnovex.phototracker.fragment.ActivityEnabledListener;
import valnovex.phototracker.fragment.MapBaseFragment;
import valnovex.phototracker.fragment.MapBaseRouteFragment;
import valnovex.phototracker.fragment.MapModes;
import valnovex.phototracker.fragment.OnMapSupportEditPOIPointCallback;
import valnovex.phototracker.fragment.OnMapSupportEditTrackPointsCallback;
import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.POISearchCompleted;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoAndTrackUUID;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.AsyncBitmapLoaderForMapTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MapYandexSupportFragment extends MapBaseRouteFragment {

    private static final String TAG = "MapYandexSupport";

    /**
     * Zoom that posMapToTrackLocation enforces as a minimum when asked to zoom. A camera that is
     * already closer keeps its own zoom.
     */
    private static final float CENTER_MAP_ZOOM_LEVEL = 14.0f;
    private static final int MAX_ZOOM_LEVEL = 19;

    /**
     * Bundle keys written by newInstance. isReadonly reads the read-only flag back under the
     * second key.
     */
    private static final String ARG_TRACK_TAG = "MapBaseFragment.track_uuid";
    private static final String ARG_READ_ONLY_TAG = "MapBaseFragment.read_only";

    /**
     * Request codes for started activities. onActivityResult handles the pager code itself and
     * passes every other code to the superclass.
     */
    private static final int REQUEST_CODE_TRACK_IMAGES_PAGER = 24;
    private static final int REQUEST_CODE_POI_LIST = 15;

    /**
     * Assigned in onCreateView from the layout. Methods that can run before that, or after the
     * view is gone, check it for null first.
     */
    private MapView mMapView = null;

    /**
     * Child collections of the map's root object collection, all created in onCreateView. Clearing
     * one removes only that kind of content.
     */
    private MapObjectCollection mFlickrMarkerCollection;
    private MapObjectCollection mOtherTracksCollection;
    private MapObjectCollection mPOIsCollection;
    private MapObjectCollection mInfoWindowCollection;
    private MapObjectCollection mRouteCollection;
    private MapObjectCollection mRoutePolylineCollection;
    private MapObjectCollection mCurrentGeoLocationCollection;
    private MapObjectCollection mUserLocationsCollection;
    private MapObjectCollection mPolylineMarkersCollection;
    private MapObjectCollection mStartAndEndMarkersCollection;
    private MapObjectCollection mDistanceMarkerCollection;

    /**
     * Created lazily by createStopMarker and set back to null by clearRouteMarkersUI. The
     * placemarks themselves live in mRouteCollection.
     */
    private List<PlacemarkMapObject> mStopMarkers;
    private PlacemarkMapObject mRouteFromMarker;
    private PlacemarkMapObject mRouteToMarker;
    /**
     * Created once, lazily, by updateCurrentLocationMarker and only moved after that. It is added
     * to the root collection, not to a child collection, so clearing the child collections leaves
     * it in place.
     */
    private PlacemarkMapObject mLocationMarker;
    private PlacemarkMapObject mCurrentGeoLocationMarker;

    /**
     * Buffers handed to the other-track and POI search tasks. They are cleared together with their
     * collections when other tracks are hidden.
     */
    private final List<MapObject> mBufferMapObjects = new ArrayList<>();
    private final List<MapObject> mPOIBufferMapObjects = new ArrayList<>();
    /**
     * Flickr placemarks returned by MapYandexUtils.addFlickrPhotos. updatePhotoFlickrUI empties
     * the list before adding a new set.
     */
    private List<PlacemarkMapObject> mFlickerMarkers = null;

    /**
     * State of a track point being moved. clearMovingState resets all of it, and an index of -1
     * marks that no point is selected.
     */
    private PlacemarkMapObject mMoveTrackPointMarker;
    private Polyline mMoveTrackPointPolyline;
    /**
     * Copy of the point before the move. rollbackMoveTrackPointMode writes it back into the track
     * data if the point changed.
     */
    private TrackLocation mBackupMovePointTrackLocation;
    private int mMoveTrackPointIndex;
    private PlacemarkMapObject mMoveTrackPointReceiverOverlay = null;
    private OnMapSupportEditTrackPointsCallback mOnMapSupportCallback;

    private TrackMarkerInfoWindow mInfoWindow;
    /**
     * Map object of the info window shown last. Its user data and tap listener send a tap on the
     * window back through onMarkerClick.
     */
    private MapObject mMapInfoWindowObject;

    /**
     * True until updateTrackDataUI has fitted the camera to the track once. onCreateView sets it
     * to true again, so each new view gets exactly one automatic fit.
     */
    boolean mMoveMapCamera = true;

    private POIMarkerInfoWindow mPOIInfoWindow;

    private OtherTracksYandexSearchTask mOtherTracksSearchTask = null;
    private POIsYandexSearchTask mPOIsYandexSearchTask = null;

    private boolean mMoveTrackPointStarted = false;

    /**
     * Fragment reference used by the anonymous listener classes to reach onMarkerClick and to pass
     * as the callback owner.
     */
    private final MapYandexSupportFragment mThisForCallback = this;

    /**
     * Result of the last MapYandexUtils.addTrackData call. updateOtherMapDataUI refreshes its
     * distance markers on camera moves.
     */
    private MapYandexTrackDescriptor mMapYandexTrackDescriptor;

    /**
     * Packs the track UUID and the read-only flag into a Bundle. The same Bundle goes to the base
     * factory together with the mode before it is attached to the new fragment; the base factory's
     * return value is discarded.
     */
    public static MapYandexSupportFragment newInstance(final UUID trackUUID, final boolean readOnly, final MapModes mode) {
        final Bundle args = new Bundle();
        args.putSerializable(ARG_TRACK_TAG, trackUUID);
        args.putBoolean(ARG_READ_ONLY_TAG, readOnly);
        MapBaseFragment.newInstance(args, mode);

        final MapYandexSupportFragment fragment = new MapYandexSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_map_yandex;
    }

    /**
     * Adds a stop marker to the route collection and records it in mStopMarkers. A null point or a
     * detached fragment, where getContext() is null, leaves the map unchanged.
     */
    @Override
    protected void createStopMarker(GeoPoint stopPoint) {
        if (Utils.isNull(stopPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (Utils.isNull(mStopMarkers)) {
            mStopMarkers = new ArrayList<>();
        }

        // The start-point icon is scaled to a 14 dp width. If decoding or scaling gives no bitmap,
        // no marker is added.
        Bitmap bitmap = BitmapUtils.scaleToFitWidth(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point),
                        DpToPxAndPxToDpUtils.convertDpToPixel(14));
        if (Utils.isNull(bitmap)) {
            return;
        }
        ImageProvider image = ImageProvider.fromBitmap(bitmap);
        PlacemarkMapObject marker = mRouteCollection.addPlacemark(new Point(stopPoint.getLatitude(), stopPoint.getLongitude()), image);
        // Stores the stop point as a MapKit Point so mStopPointMarkerTapListener can read it back
        // and open the stop context menu at the right place.
        marker.setUserData(MapYandexUtils.geoPointToPoint(stopPoint));
        marker.addTapListener(mStopPointMarkerTapListener);
        mStopMarkers.add(marker);
    }

    /**
     * Draws the finish flag at the route destination. Any previous flag is removed first, so at
     * most one exists.
     */
    @Override
    protected void createRouteToMarker(GeoPoint routeToPoint) {
        if (Utils.isNull(routeToPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (!Utils.isNull(mRouteToMarker)) {
            mRouteCollection.remove(mRouteToMarker);
        }

        Bitmap bitmap = BitmapUtils.scaleToFitWidth(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag),
                        DpToPxAndPxToDpUtils.convertDpToPixel(30));
        if (Utils.isNull(bitmap)) {
            return;
        }
        ImageProvider image = ImageProvider.fromBitmap(bitmap);
        mRouteToMarker = mRouteCollection.addPlacemark(new Point(routeToPoint.getLatitude(), routeToPoint.getLongitude()), image);
        // Anchor (0.5, 1.0) is the bottom centre of the icon, so the foot of the flag sits on the
        // destination rather than the middle of the image.
        mRouteToMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
    }

    /**
     * Draws the route start marker. Any previous start marker is removed first, so only one
     * remains.
     */
    @Override
    protected void createRouteFromMarker(GeoPoint routeFromPoint) {
        if (Utils.isNull(routeFromPoint) || Utils.isNull(getContext())) {
            return;
        }

        if (!Utils.isNull(mRouteFromMarker)) {
            mRouteCollection.remove(mRouteFromMarker);
        }

        Bitmap bitmap = BitmapUtils.scaleToFitWidth(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point),
                DpToPxAndPxToDpUtils.convertDpToPixel(14));
        if (Utils.isNull(bitmap)) {
            return;
        }
        ImageProvider image = ImageProvider.fromBitmap(bitmap);
        mRouteFromMarker = mRouteCollection.addPlacemark(new Point(routeFromPoint.getLatitude(), routeFromPoint.getLongitude()), image);
        // Anchor (0.5, 0.5) centres the round start icon on the point.
        mRouteFromMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
    }

    /**
     * Clears everything in mRouteCollection, which also holds the route polyline and its connector
     * lines. The fields are nulled so the create methods don't try to remove placemarks that are
     * already gone.
     */
    private void clearRouteMarkersUI() {
        mRouteCollection.clear();
        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers = null;
    }

    private void clearRoutesUI() {
        mRoutePolylineCollection.clear();
    }

    /**
     * Resets the base route state first, then removes the markers and lines that showed it.
     */
    @Override
    public void clearRoutes() {
        super.clearRoutes();
        clearRouteMarkersUI();
        clearRoutesUI();
    }

    /**
     * Cancels the running other-tracks search with interruption allowed and drops the reference,
     * so the next search starts a new task.
     */
    private void cancelOtherTracksOpenStreetSearchTask() {
        if (!Utils.isNull(mOtherTracksSearchTask)) {
            mOtherTracksSearchTask.cancel(true);
            mOtherTracksSearchTask = null;
        }
    }

    private void cancelPOIsOpenStreetSearchTask() {
        if (!Utils.isNull(mPOIsYandexSearchTask)) {
            mPOIsYandexSearchTask.cancel(true);
            mPOIsYandexSearchTask = null;
        }
    }

    /**
     * Styles a route line as a dashed 5-pixel stroke. The mask is ORed into the resolved colour,
     * so it can only set bits. For example, with mask 0x88000000 a resolved colour 0x00336699
     * becomes 0x88336699, and mask 0 leaves the colour as resolved.
     */
    private void initRoutePolyline(final PolylineMapObject overlay, int colorResId, int alphaMask) {
        if (Utils.isNull(getContext()) || Utils.isNull(overlay)) {
            return;
        }
        overlay.setStrokeColor(ContextCompat.getColor(getContext(), colorResId) | alphaMask);
        overlay.setStrokeWidth(5f);
        overlay.setDashLength(40f);
        overlay.setDashOffset(20f);
    }

    /**
     * Draws a short dashed connector between two points in mRouteCollection. The mask is 0, so the
     * connector colour keeps its resource alpha.
     */
    private void createConnectPolyline(final Point p1, final Point p2) {
        Polyline polyline = new Polyline();
        final List<Point> geoPoints = ListUtils.createObjectList(p1, p2);
        polyline = new Polyline(geoPoints);
        final PolylineMapObject polylineMapObject = mRouteCollection.addPolyline(polyline);
        initRoutePolyline(polylineMapObject, R.color.route_connector_color, 0);
    }

    /**
     * Draws the current road of the route. A missing route or road, or a detached fragment,
     * returns without drawing.
     */
    @Override
    public void drawRoadUI(final boolean positionMap) {
        if (Utils.isNull(getRoute()) || Utils.isNull(getContext())) {
            return;
        }
        final Road freeRoad = getRoute().getCurrentRoad();
        if (Utils.isNull(freeRoad)) {
            return;
        }

        // All map object changes happen in a block run on the activity's UI thread.
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            // Old route objects are removed before new ones are added, so repeated calls don't
            // stack copies of the route.
            clearRoutesUI();
            clearRouteMarkersUI();

            // RoadManager.buildRoadOverlay turns the road into polyline points. They are converted
            // to LatLng and then to MapKit Points for the path.
            final List<LatLng> latLngPoints = MapCommonUtils.convertGeoPoint2LatLngList(
                    RoadManager.buildRoadOverlay(freeRoad).getActualPoints());

            //add path
            final Polyline polyline = new Polyline(MapYandexUtils.getLatLngAsPoints(latLngPoints));
            final PolylineMapObject polylineMapObject = mRouteCollection.addPolyline(polyline);
            initRoutePolyline(polylineMapObject, R.color.route_color, 0x88000000);

            //add connectors
            final Point pRouteFrom = MapYandexUtils.getLatLngAsPoint(MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteFromPoint()));
            final Point pRouteTo = MapYandexUtils.getLatLngAsPoint(MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteToPoint()));

            // The drawn road need not start or end exactly at the requested points. Connectors
            // join the requested start to the road's first point and the requested end to its last
            // point.
            final Point pFirstPoint = MapYandexUtils.getLatLngAsPoint(ListUtils.getFirst(latLngPoints));
            final Point pLastPoint = MapYandexUtils.getLatLngAsPoint(ListUtils.getLast(latLngPoints));

            createConnectPolyline(pRouteFrom, pFirstPoint);
            createConnectPolyline(pRouteTo, pLastPoint);

            // The markers are created after the lines, in the same collection as the path and
            // connectors.
            createRouteFromMarker(getRoute().getRouteFromPoint());
            createRouteToMarker(getRoute().getRouteToPoint());
            if (!Utils.isNull(getRoute().getStopPoints())) {
                for (final GeoPoint stopPoint : getRoute().getStopPoints()) {
                    createStopMarker(stopPoint);
                }
            }

            mMapView.invalidate();

            // The camera is fitted to the road only when the caller asks for it, so redrawing an
            // existing route can keep the current view.
            if (positionMap) {
                moveCameraToRouteRoad(freeRoad);
            }
        }));
    }

    /**
     * Fits the camera to the bounds stored in the base fragment. The SW and NE corners become a
     * BoundingBox, and the map computes a camera position that shows it. A 0-second smooth
     * animation makes the move immediate. Any exception is logged and not rethrown.
     */
    private void moveCameraToCurrentBounds() {
        try {
            if (Utils.isNull(getCurrentBounds()) || Utils.isNull(mMapView)) {
                return;
            }
            final BoundingBox boundingBox = new BoundingBox(
                    new Point(getCurrentBounds().southwest.latitude,getCurrentBounds().southwest.longitude)
                    ,
                    new Point(getCurrentBounds().northeast.latitude,getCurrentBounds().northeast.longitude)
            );
            final CameraPosition cameraPosition = mMapView.getMap().cameraPosition(Geometry.fromBoundingBox(boundingBox));
            mMapView.getMap().move(
                    cameraPosition,
                    new Animation(Animation.Type.SMOOTH, 0.0f),
                    null);
        } catch (Exception e) {
            Log.e(TAG, "moveCameraToCurrentBounds: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Goes through the normal camera-move path, which posts updateOtherMapDataUI to refresh bounds
     * and searches.
     */
    @Override
    public void forceCameraMoveUI() {
        onCameraMove();
    }

    @Override
    public void moveCameraToGeoTrackLocation() {
        // override here to pick up geo track location, not current
        buildCurrentBoundsByLocation(Settings.get(getContext()).getGeoMarkedLocation());
        // Uses the bounds just built around the stored geo-marked location.
        moveCameraToCurrentBounds();
    }

    /**
     * Fits the camera to the road's own bounding box, taking the south-west and north-east corners
     * from its edges.
     */
    @Override
    protected void moveCameraToRouteRoad(final Road road) {
        if (Utils.isNullVarArgs(mMapView, road)) {
            return;
        }

        final LatLng southWest = new LatLng(road.mBoundingBox.getLatSouth(), road.mBoundingBox.getLonWest());
        final LatLng northEast = new LatLng(road.mBoundingBox.getLatNorth(), road.mBoundingBox.getLonEast());
        MapYandexUtils.moveCameraToPoints(mMapView, southWest, northEast);
    }

    @Override
    protected void moveCameraToTrackData(final Track track, boolean move, Context context) {
        // The arguments are not used; the current track is always fitted with move set to true.
        MapYandexUtils.moveCameraToTrackData(mMapView, getTrack(), true, getContext());
    }

    /**
     * Only RESULT_OK results are handled; other results return at once without reaching the
     * superclass. For the images pager, the returned photo list replaces the track's photos, the
     * photos are redrawn and OK is passed on as this screen's result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_TRACK_IMAGES_PAGER) {
            if (!Utils.isNull(getTrack()) && !Utils.isNull(data)) {
                getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                updateBitmapsUI();
                setActivityResultOK();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The moved position is already in the track data, so committing only drops the move state and
     * redraws.
     */
    @Override
    public void commitMoveTrackPointMode() {
        clearMovingState();
        updateContentUI();
    }

    /**
     * Writes the backup back only if the stored index is still inside the track data and the point
     * actually changed. The edit callback is notified only when something was restored.
     */
    @Override
    public void rollbackMoveTrackPointMode() {
        if (!Utils.isNull(mBackupMovePointTrackLocation) &&
            !Utils.isNull(getTrack()) &&
            !Utils.isNull(getTrack().getTrackData()) &&
            mMoveTrackPointIndex >= 0 && mMoveTrackPointIndex < getTrack().getTrackData().size())
        {
            if (!mBackupMovePointTrackLocation.equals(getTrack().getTrackData().get(mMoveTrackPointIndex))) {
                getTrack().getTrackData().set(mMoveTrackPointIndex, mBackupMovePointTrackLocation);
                if (!Utils.isNull(mOnMapSupportCallback)) {
                    mOnMapSupportCallback.onTrackChanged(getTrack());
                }
            }
        }
        clearMovingState();
        updateContentUI();
    }

    /**
     * Resets every move field. An index of -1 makes later range checks in
     * rollbackMoveTrackPointMode fail.
     */
    private void clearMovingState() {
        mBackupMovePointTrackLocation = null;
        mMoveTrackPointMarker = null;
        mMoveTrackPointPolyline = null;
        mMoveTrackPointReceiverOverlay = null;
        mMoveTrackPointIndex = -1;
        setMoveTrackPointStarted(false);
    }

    /**
     * Redraws the track first. With mini photos turned off in Settings it only invalidates the
     * view. Otherwise it loads the photo bitmaps in the background into the shared bitmap map and
     * redraws the track again when loading finishes.
     */
    @Override
    public void updateBitmapsUI() {
        updateTrackDataUI();
        startLiveTrackTimerIfNeed();

        if (!Settings.get(getContext()).isMapMiniPhotos()) {
            if (!Utils.isNull(mMapView)) {
                mMapView.postInvalidate();
            }
            return;
        }

        // A copy of the photo list is handed to the loader, so changes to the track's list during
        // loading don't affect the task. With no track the loader gets null.
        final ArrayList<TrackPhoto> trackPhotos = !Utils.isNull(getTrack()) ?
                new ArrayList<>(getTrack().getPhotoFiles()) :
                null;

        (new AsyncBitmapLoaderForMapTask(trackPhotos, getBitmapHashMap(), getContext(),
                getLoading_photos_progressbar_frame(), new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport obj) {
                        // Redraws once loading finishes so the track photos can use the new
                        // bitmaps from the shared map. Only onTaskCompleted reacts; the other
                        // callbacks are empty.
                        updateTrackDataUI();
                        if (!Utils.isNull(mMapView)) {
                            mMapView.postInvalidate();
                        }
                    }

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {
                    }

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {
                    }

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> comments) {
                    }

                    @Override
                    public void onTaskFailed(String error) {
                    }
                })).executeAsync();
    }

    /**
     * Map-level input. A plain tap closes any info window. A long tap opens the route context menu
     * anchored at the tapped screen position, then closes info windows.
     */
    private final InputListener mInputListener = new InputListener() {
        @Override
        public void onMapTap(final Map map, final Point point) {
            closeAllInfoWindows();
        }

        @Override
        public void onMapLongTap(final Map map, final Point point) {
            // Converts the world point to screen pixels so the popup anchor view can be placed
            // under the finger.
            final ScreenPoint sp = mMapView.getMapWindow().worldToScreen(point);

            final View tempPopupParentMenuView = getTempPopupParentMenuView(sp);
            showContextMenuRoute(MapYandexUtils.pointToGeoPoint(point), tempPopupParentMenuView);

            closeAllInfoWindows();
        }
    };

    @Override
    public void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback onMapSupportEditPOIPointCallback) {
    }

    @Override
    public void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback onMapSupportEditTrackPointsCallback) {
    }

    // region Map Points UI
    @Override
    public void updateContentUI() {
        // Redraws only the track. Other-track, POI and Flickr content refreshes through camera
        // moves.
        reloadTrackData();
    }
    /**
     * Gives the location marker the largest float z-index so it draws above placemarks with lower
     * z-index. It is called after content that could cover it is added. Exceptions are only
     * logged.
     */
    private void upLocationMarker() {
        try {
            if (Utils.isNull(mLocationMarker)) {
                return;
            }
            // on top
            mLocationMarker.setZIndex(Float.MAX_VALUE);
        } catch (Exception e) {
            Log.e(TAG, "upLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    protected void updateCurrentLocationMarker(final Location location) {
        // The Android Location is converted to a TrackLocation, and the overload below does the
        // work.
        updateCurrentLocationMarker(getTrackLocationByLocation(location));
    }

    /**
     * Runs on the main looper. On first use it creates the location marker; after that it only
     * moves it. In follow-me mode it then recentres the map without changing zoom. Exceptions are
     * logged.
     */
    @Override
    protected void updateCurrentLocationMarker(final TrackLocation trackLocation) {
        if (Utils.isNull(getContext()) || Utils.isNull(trackLocation)) {
            return;
        }

        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Utils.isNull(mLocationMarker)) {
                        // in view mode the marker is created only for online tracks
                        if (!MapModes.TRACK_VIEW.equals(getMapMode()) || getTrack().isOnline()) {
                            if (Utils.isNull(getContext())) {
                                return;
                            }

                            // For an online track in view mode, the marker shows the track owner's
                            // avatar cut to a circle at 40 dp. In every other case, or if the
                            // avatar gives no bitmap, the 32 dp location icon is used.
                            Bitmap bitmap = null;
                            if (!Utils.isNull(getTrack()) && getTrack().isOnline() && (MapModes.TRACK_VIEW.equals(getMapMode()))) {
                                final User user = UserDbHelper.get(getContext()).getUserById(getTrack().getUserUUID());
                                bitmap = BitmapUtils.getCircleBitmap(UserAvatarHelper.getAvatarImage(user, getContext()));
                                bitmap = BitmapUtils.scaleToFitWidth(
                                        bitmap,
                                        DpToPxAndPxToDpUtils.convertDpToPixel(40));
                            }
                            if (Utils.isNull(bitmap)) {
                                bitmap = BitmapUtils.scaleToFitWidth(
                                        BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_my_location),
                                                DpToPxAndPxToDpUtils.convertDpToPixel(32));
                            }
                            // With neither bitmap available, no marker is created. A later call
                            // tries again because mLocationMarker stays null.
                            if (Utils.isNull(bitmap)) {
                                return;
                            }
                            ImageProvider image = ImageProvider.fromBitmap(bitmap);
                            mLocationMarker = mMapView.getMap().getMapObjects().addPlacemark(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()), image);
                            // Anchored at the bottom centre so the pin's tip marks the position.
                            mLocationMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));

                            final TextView textView = new TextView(getContext());
                            textView.setText(String.format("%s", GpsUtils.formatGoogleMap(trackLocation.getLatitude(), trackLocation.getLongitude(), true)));
                            new ViewProvider(textView);
                            textView.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            mMapView.postInvalidate();
                        }
                    } else {
                        mLocationMarker.setGeometry(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()));
                    }

                    if (isFollowMeMap()) {
                        // Passing false keeps the current zoom, so following the user doesn't undo
                        // the user's own zoom.
                        posMapToTrackLocation(trackLocation, false);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "updateCurrentLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            }
        });
    }

    private void enterMoveTrackPointMode(final Object data) {
    }

    /**
     * One shared Runnable, so every camera event posts the same object.
     */
    private final Runnable mRunnableOnCameraMove = this::updateOtherMapDataUI;

    /**
     * Posts the refresh to the view's queue instead of running it inside the camera callback. The
     * bounds read and the searches happen after the current event has returned.
     */
    private void onCameraMove() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.post(mRunnableOnCameraMove);
    }

    /**
     * Rebuilds every user location marker from the given list. Each marker shows the user's avatar
     * as a 40 dp circle, or the 32 dp default avatar icon if that gives no bitmap. Users with no
     * bitmap at all are skipped. The UserLocation is stored as user data.
     */
    @Override
    public void updateUserLocationMarkers(final List<UserLocation> userLocations) {
        if (Utils.isNull(getContext())) {
            return;
        }
        // Clearing first drops the markers of users who are no longer in the list.
        if (!Utils.isNull(mUserLocationsCollection)) {
            mUserLocationsCollection.clear();
        }
        for (final UserLocation userLocation : userLocations) {
            Bitmap bitmap = BitmapUtils.getCircleBitmap(
                    UserAvatarHelper.getAvatarImage(
                            UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID()), getContext()
                    ));
            bitmap = BitmapUtils.scaleToFitWidth(bitmap,
                    DpToPxAndPxToDpUtils.convertDpToPixel(40));
            if (Utils.isNull(bitmap)) {
                bitmap = BitmapUtils.scaleToFitWidth(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar),
                        DpToPxAndPxToDpUtils.convertDpToPixel(32));
            }
            if (Utils.isNull(bitmap)) {
                continue;
            }
            ImageProvider image = ImageProvider.fromBitmap(bitmap);
            PlacemarkMapObject userLocationMapObject = mUserLocationsCollection.addPlacemark(new Point(userLocation.getLatitude(), userLocation.getLongitude()), image);
            userLocationMapObject.setUserData(userLocation);
            userLocationMapObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
            mMapView.postInvalidate();
        }
    }

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setRetainInstance(true) keeps this fragment instance across configuration changes of the
        // host activity.
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // MapKitFactory.initialize must be called before a MapView is used, so it is
                // requested here in onCreate, before onCreateView inflates the map. The location
                // permission check is requested at the same point.
                MapKitFactory.initialize(activity);
                PermissionsLocationHelper.checkLocationPermissions(activity);
            }
        });
    }

    /**
     * Request code 1 is taken here and ignored. Every other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout; the map view is then found in its container view.
        super.onCreateView(inflater, container, savedInstanceState);

        View v = super.getContainerView();

        mMapView = v.findViewById(R.id.yandex_map);

        // Moves the MapKit logo to the bottom-left corner.
        mMapView.getMap().getLogo().setAlignment(new Alignment(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM));

        // The collections are created before anything is drawn. Every later add or clear depends
        // on them being non-null.
        mFlickrMarkerCollection = mMapView.getMap().getMapObjects().addCollection();
        mPolylineMarkersCollection = mMapView.getMap().getMapObjects().addCollection();
        mStartAndEndMarkersCollection = mMapView.getMap().getMapObjects().addCollection();
        mDistanceMarkerCollection = mMapView.getMap().getMapObjects().addCollection();

        mOtherTracksCollection = mMapView.getMap().getMapObjects().addCollection();
        mPOIsCollection = mMapView.getMap().getMapObjects().addCollection();
        mInfoWindowCollection = mMapView.getMap().getMapObjects().addCollection();
        mRouteCollection = mMapView.getMap().getMapObjects().addCollection();
        mRoutePolylineCollection = mMapView.getMap().getMapObjects().addCollection();
        mCurrentGeoLocationCollection = mMapView.getMap().getMapObjects().addCollection();
        mUserLocationsCollection = mMapView.getMap().getMapObjects().addCollection();

        // Starts from the current GPS position. mMoveMapCamera is set so the first track draw fits
        // the camera to the track once.
        posMapToCurrentGPSLocation();
        mMoveMapCamera = true;

        onPostCreateView();

        return v;
    }

    /**
     * MapKit needs both the view and the factory stopped. The view is stopped first, the reverse
     * of onStart.
     */
    @Override
    public void onStop() {
        // mapkit control
        mMapView.onStop();
        MapKitFactory.getInstance().onStop();

        super.onStop();
    }

    @Override
    public void onPause() {
        // Turns GPS off while paused and drops any running other-tracks search.
        getGPSProvider().turnOffGPSLocation();

        cancelOtherTracksOpenStreetSearchTask();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume redraws the track and reloads photo bitmaps.
        updateBitmapsUI();
    }

    /**
     * Starts the factory first, then the view, the reverse of onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // mapkit control
        MapKitFactory.getInstance().onStart();
        mMapView.onStart();
    }

    /**
     * Runs on the activity's UI thread. It reloads the track and plays a sound for online tracks
     * in view mode. It then keeps the location marker on top and refreshes the sound button.
     */
    @Override
    protected void updateMapDataUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            reloadTrackData();

            if (MapModes.TRACK_VIEW.equals(getMapMode()) && (getTrack().isOnline())) {
                playSoundIfNeed(getTrack());
            }

            updateCurrentLocationMarker((TrackLocation) null);
            upLocationMarker();
            updateSoundButtonUI();

            mMapView.invalidate();
        }));
    }

    /**
     * Handles a tap by the type of the placemark's user data. TrackLocation opens the geo location
     * menu at the marker. POI opens the POI list. A UUID, set on other-track info windows, opens
     * that track in the track list. FlickrPhoto and TrackPhoto open the image pager.
     * TrackPhotoAndTrackUUID opens the pager for another track loaded from the database. Null or
     * any other type does nothing.
     */
    public void onMarkerClick(Object markerData) {
        if (Utils.isNull(markerData)) {
            return;
        }
        if (markerData instanceof TrackLocation) {
            final TrackLocation trackLocation = (TrackLocation) markerData;
            // The menu anchor is placed at the marker's own screen position, not the tap position.
            final View tempPopupParentMenuView = getTempPopupParentMenuView(mMapView.getMapWindow().worldToScreen(new Point(trackLocation.getLatitude(), trackLocation.getLongitude())));
            showContextMenuGeoLocationMarker(trackLocation.toGeoPoint(), tempPopupParentMenuView);
        } else if (markerData instanceof POI) {
            final POI poi = (POI) markerData;
            final Intent intent = POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI, poi.getUUID(), getContext());
            // Started for a result when the context is an Activity. Otherwise it is started
            // normally and no result comes back.
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE_POI_LIST);
            }
            else {
                UIUtils.startActivity(intent, getContext());
            }
            closeAllInfoWindows();
        } else if (markerData instanceof UUID) {
            UIUtils.startActivity(TrackListActivity.newIntentCustomTrack(((UUID) markerData), getContext()), getContext());
            closeAllInfoWindows();
        } else if (markerData instanceof FlickrPhoto) {
            final FlickrPhoto markerFlickrPhoto = (FlickrPhoto) markerData;
            // The pager for Flickr reads photos from FlickrPhotosHolder, so nothing opens when the
            // holder is empty.
            if (Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) || (FlickrPhotosHolder.get().getFlickrPhotos().isEmpty())) {
                return;
            }

            final Intent intent = TrackImagesPagerActivity.newIntentFlickr(!Utils.isNull(getTrack())? getTrack().getUUID(): null, markerFlickrPhoto.getName(), getContext());
            UIUtils.startActivity(intent, getContext());
        } else if (markerData instanceof TrackPhoto) {
            final TrackPhoto markerTrackPhoto = (TrackPhoto) markerData;
            if (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles()) || (getTrack().getPhotoFiles().isEmpty())) {
                return;
            }

            // Opens the pager on the current track's photos at the tapped photo. Edit rights
            // follow the fragment's read-only argument.
            final Intent intent = TrackImagesPagerActivity.newIntent(getTrack().getUUID(),
                    (ArrayList<TrackPhoto>)getTrack().getPhotoFiles(),
                    markerTrackPhoto.getName(),
                    isReadonly(),
                    getContext());

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    // Started from the fragment, so the result reaches this fragment's
                    // onActivityResult under REQUEST_CODE_TRACK_IMAGES_PAGER, where the returned
                    // photo list is applied.
                    MapYandexSupportFragment.this.startActivityForResult(intent, REQUEST_CODE_TRACK_IMAGES_PAGER);
                }
            });
        } else if (markerData instanceof TrackPhotoAndTrackUUID) {
            final TrackPhotoAndTrackUUID  markerTrackPhotoAndTrackUUID = (TrackPhotoAndTrackUUID) markerData;
            final Track track = TrackDbHelper.get(getContext()).getTrack(markerTrackPhotoAndTrackUUID.getTrackUUID());
            if (Utils.isNull(track)) {
                return;
            }

            final User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            // Read-only unless the signed-in user owns the track. With current user A and owner B,
            // or with no signed-in user, the result is true; with A owning the track, it is false.
            final boolean readOnly = Utils.isNull(currentUser) || (!(currentUser.getUUID().equals(track.getUserUUID())));

            final Intent intent = TrackImagesPagerActivity.newIntent(track.getUUID(),
                    (ArrayList<TrackPhoto>)track.getPhotoFiles(),
                    markerTrackPhotoAndTrackUUID.getTrackPhoto().getName(),
                    readOnly,
                    getContext());

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    // Started from the activity, so the result goes to the activity's
                    // onActivityResult rather than straight to this fragment.
                    activity.startActivityForResult(intent, REQUEST_CODE_TRACK_IMAGES_PAGER);
                }
            });
        }
    }

    /**
     * Info windows are only ever added to mInfoWindowCollection, so clearing it closes all of them
     * at once.
     */
    private void closeAllInfoWindows() {
        if (Utils.isNull(mInfoWindowCollection)) {
            return;
        }

        mInfoWindowCollection.clear();
    }

    /**
     * Reads the Point that createStopMarker stored and opens the stop marker menu there. It
     * returns false when there is no point, so the tap isn't consumed, and true otherwise.
     */
    private final MapObjectTapListener mStopPointMarkerTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject marker, Point point) {
            final Point p = (Point) marker.getUserData();
            if (Utils.isNull(p)) {
                return false;
            }
            final ScreenPoint sp = mMapView.getMapWindow().worldToScreen(p);

            final View tempPopupParentMenuView = getTempPopupParentMenuView(sp);
            showContextMenuStopMarker(MapYandexUtils.pointToGeoPoint(p), tempPopupParentMenuView);

            closeAllInfoWindows();
            return true;
        }
    };

    /**
     * A 1x1-pixel view placed inside the map view at a screen point, used as the anchor for popup
     * menus. The previous anchor is removed first, so at most one exists. For example, point
     * (120.6, 45.2) gives left and top margins of 121 and 45.
     */
    private View tempPopupMenuParentView = null;
    protected View getTempPopupParentMenuView(final ScreenPoint sp) {
        if (!Utils.isNull(tempPopupMenuParentView)) {
            mMapView.removeView(tempPopupMenuParentView);
        }

        tempPopupMenuParentView = new View(getContext());

        FrameLayout.LayoutParams tempPopupMenuParentViewParams = new FrameLayout.LayoutParams(1, 1);
        tempPopupMenuParentViewParams.leftMargin = Math.round(sp.getX());
        tempPopupMenuParentViewParams.topMargin = Math.round(sp.getY());
        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        mMapView.addView(tempPopupMenuParentView, tempPopupMenuParentViewParams);

        return tempPopupMenuParentView;
    }

    /**
     * Shared tap handler. It sends the placemark's user data to onMarkerClick and always consumes
     * the tap.
     */
    private final MapObjectTapListener mMapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject marker, Point point) {
            mThisForCallback.onMarkerClick(marker.getUserData());
            return true;
        }
    };

    /**
     * Opens an info window for an other-track placemark whose user data is a
     * MapYandexMapObjectDescriptor. It uses the descriptor's track location, or the tapped point
     * if there is none. The window's user data is the track UUID, so tapping the window reaches
     * the UUID branch of onMarkerClick. It returns false, leaving the tap unconsumed, when the
     * data is missing or no window was created.
     */
    private final MapObjectTapListener mMapObjectOtherTrackTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(final MapObject marker, Point geoPoint) {
            final Object markerData = marker.getUserData();
            if (Utils.isNull(getContext()) || Utils.isNull(markerData) || !(markerData instanceof MapYandexMapObjectDescriptor)) {
                return false;
            }
            final MapYandexMapObjectDescriptor markerMapYandexMapObjectDescriptor = (MapYandexMapObjectDescriptor) markerData;
            mInfoWindow = new TrackMarkerInfoWindow(markerMapYandexMapObjectDescriptor.getTrackUUID(),
                     null,
                    mInfoWindowCollection,
                    TrackMarkerInfoWindowStyleEnum.OTHER_TRACK,
                    (!Utils.isNull(markerMapYandexMapObjectDescriptor.getTrackLocation()))? markerMapYandexMapObjectDescriptor.getTrackLocation(): new TrackLocation(geoPoint.getLongitude(), geoPoint.getLatitude()),
                    mThisForCallback,
                    getContext());
            mMapInfoWindowObject = mInfoWindow.showInfoWindow(!Utils.isNull(markerMapYandexMapObjectDescriptor.getTrackLocation()));

            if (Utils.isNull(mMapInfoWindowObject)) {
                return false;
            }
            mMapInfoWindowObject.setUserData(markerMapYandexMapObjectDescriptor.getTrackUUID());
            mMapInfoWindowObject.addTapListener(mMapObjectTapListener);
            return true;
        }
    };

    /**
     * Opens an info window for a POI placemark. The window keeps the POI as user data, so tapping
     * it reaches the POI branch of onMarkerClick and opens the POI list.
     */
    private final MapObjectTapListener mMapObjectPOITapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject marker, Point point) {
            final Object markerData = marker.getUserData();
            if (Utils.isNull(getContext()) || Utils.isNull(markerData) || !(markerData instanceof POI)) {
                return false;
            }
            final POI markerPOI = (POI) markerData;
            mPOIInfoWindow = new POIMarkerInfoWindow(markerPOI.getUUID(),
                    mInfoWindowCollection,
                    mThisForCallback,
                    getContext());
            mMapInfoWindowObject = mPOIInfoWindow.showInfoWindow(true);

            if (Utils.isNull(mMapInfoWindowObject)) {
                return false;
            }
            mMapInfoWindowObject.setUserData(markerPOI);
            mMapInfoWindowObject.addTapListener(mMapObjectTapListener);
            return true;
        }
    };

    /**
     * Every camera change triggers a refresh, whether or not the move has finished, so a single
     * drag can post many refreshes.
     */
    private final CameraListener mCameraListener = new CameraListener() {
        @Override
        public void onCameraPositionChanged(Map map, CameraPosition cameraPosition, CameraUpdateReason cameraUpdateReason, boolean b) {
            onCameraMove();
        }
    };

    /**
     * Restarts the other-track search for the current bounds. If other tracks are hidden, it
     * clears their placemarks and buffer and returns. A running search is cancelled before a new
     * one starts, so only the latest bounds produce results. Without stored bounds, nothing starts
     * and the spinner stays hidden.
     */
    private void startOtherTracksSearch() {
        setVisibility(getLoading_tracks_progressbar_frame(), false);

        if (!isShowOtherTracks()) {
            mOtherTracksCollection.clear();
            mBufferMapObjects.clear();
            return;
        }

        cancelOtherTracksOpenStreetSearchTask();
        if (Utils.isNull(getCurrentBounds())) {
            return;
        }
        setVisibility(getLoading_tracks_progressbar_frame(), true);
        mOtherTracksSearchTask = new OtherTracksYandexSearchTask(
                mMapView,
                mOtherTracksCollection,
                mInfoWindowCollection,
                mBufferMapObjects,
                getTrack(),
                this,
                getCurrentPageItemContent(),
                getContext(),
                mMapObjectTapListener,
                mMapObjectOtherTrackTapListener,
                getOtherTracksSearchCompleted());
        mOtherTracksSearchTask.executeAsync(getCurrentBounds());
    }

    /**
     * Same pattern for POIs, also gated by the other-tracks option. The completion callback only
     * hides the POI spinner.
     */
    private void startPOISearch() {
        setVisibility(getLoading_poi_progressbar_frame(), false);

        if (!isShowOtherTracks()) {
            mPOIsCollection.clear();
            mPOIBufferMapObjects.clear();
            return;
        }

        cancelPOIsOpenStreetSearchTask();
        if (Utils.isNull(getCurrentBounds())) {
            return;
        }
        setVisibility(getLoading_poi_progressbar_frame(), true);
        mPOIsYandexSearchTask = new POIsYandexSearchTask(
                mMapView,
                mPOIsCollection,
                mInfoWindowCollection,
                mPOIBufferMapObjects,
                this,
                getContext(),
                mMapObjectPOITapListener,
                new POISearchCompleted() {
                    @Override
                    public void onTaskCompleted() {
                        setVisibility(getLoading_poi_progressbar_frame(), false);
                    }
                });
        mPOIsYandexSearchTask.executeAsync(getCurrentBounds());
    }

    /**
     * Builds bounds from the bottom-left and top-right corners of the visible region. They are
     * stored only when they differ from the zero bounds and from the stored bounds. The searches
     * then restart even if the bounds did not change. In the track point editor no searches or
     * distance marker updates run.
     */
    @Override
    public void updateOtherMapDataUI() {
        final VisibleRegion visibleRegion = mMapView.getMap().getVisibleRegion();
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder
                .include(new LatLng(visibleRegion.getBottomLeft().getLatitude(), visibleRegion.getBottomLeft().getLongitude()))
                .include(new LatLng(visibleRegion.getTopRight().getLatitude(), visibleRegion.getTopRight().getLongitude()));
        final LatLngBounds tempBounds = builder.build();
        if (!tempBounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS) && !tempBounds.equals(getCurrentBounds())) {
            setCurrentBounds(tempBounds);
        }
        if (!MapModes.TRACK_POINTS_EDITOR.equals(getMapMode())) {
            startOtherTracksSearch();
            startPOISearch();
            startFlickrSearch();
            if (!Utils.isNull(mMapYandexTrackDescriptor)) {
                // Distance markers are refreshed against the current map view whenever a track
                // descriptor exists.
                MapYandexUtils.updateDistanceMarkers(mMapYandexTrackDescriptor.getDistanceMarkers(), mMapView, getContext());
            }
        }
    }

    private void removeTrackPoint(final Object data) {
    }

    /**
     * Moves one zoom step closer around the current target over 0.3 s. Azimuth and tilt are reset
     * to 0. For example, zoom 12.4 becomes 13.4.
     */
    @Override
    protected void zoomIn() {
        if (Utils.isNull(mMapView) || Utils.isNull(mMapView.getMap())) {
            return;
        }
        mMapView.getMap().move(
                new CameraPosition(mMapView.getMap().getCameraPosition().getTarget(), mMapView.getMap().getCameraPosition().getZoom() + 1, 0.0f, 0.0f),
                new Animation(Animation.Type.SMOOTH, 0.3f),
                null);
    }

    /**
     * Moves one zoom step out around the current target over 0.3 s, also resetting azimuth and
     * tilt.
     */
    @Override
    protected void zoomOut() {
        if (Utils.isNull(mMapView) || Utils.isNull(mMapView.getMap())) {
            return;
        }
        mMapView.getMap().move(
                new CameraPosition(mMapView.getMap().getCameraPosition().getTarget(), mMapView.getMap().getCameraPosition().getZoom() - 1, 0.0f, 0.0f),
                new Animation(Animation.Type.SMOOTH, 0.3f),
                null);
    }

    /**
     * Redraws the geo-marked location from Settings. Clearing first keeps at most one marker. Its
     * TrackLocation user data sends taps to the geo location menu in onMarkerClick. Exceptions are
     * logged.
     */
    @Override
    protected void updateGeoLocationMarker() {
        try {
            if (!Utils.isNull(mCurrentGeoLocationCollection)) {
                mCurrentGeoLocationCollection.clear();
            }
            if (Utils.isNull(getContext())) {
                return;
            }
            final TrackLocation geoLocation = Settings.get(getContext()).getGeoMarkedLocation();
            if (Utils.isNull(geoLocation)) {
                return;
            }

            Bitmap bitmap = BitmapUtils.scaleToFitWidth(
                        BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_location_2),
                        DpToPxAndPxToDpUtils.convertDpToPixel(32));
            if (Utils.isNull(bitmap)) {
                return;
            }
            ImageProvider image = ImageProvider.fromBitmap(bitmap);

            mCurrentGeoLocationMarker = mCurrentGeoLocationCollection.addPlacemark(new Point(geoLocation.getLatitude(), geoLocation.getLongitude()), image);
            mCurrentGeoLocationMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1.0f)));
            mCurrentGeoLocationMarker.setUserData(geoLocation);

            mCurrentGeoLocationMarker.addTapListener(mMapObjectTapListener);
        } catch (Exception e) {
            Log.e(TAG, "updateGeoLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    protected void updatePhotoFlickrUI(final List<FlickrPhoto> flickrPhotos) {
        // The list is saved in the holder before the view check, so the Flickr branch of
        // onMarkerClick and the pager can use it even without a map.
        FlickrPhotosHolder.get().setFlickrPhotos(flickrPhotos);

        if (Utils.isNull(mMapView)) {
            return;
        }

        if (!Utils.isNull(mFlickrMarkerCollection)) {
            mFlickrMarkerCollection.clear();
        }

        ListUtils.clear(mFlickerMarkers);

        if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && (FlickrPhotosHolder.get().getFlickrPhotos().size() > 0)) {
            // Adds one placemark for each held photo, all using the shared tap handler. The
            // location marker is then raised back above them.
            mFlickerMarkers = MapYandexUtils.addFlickrPhotos(
                    mMapView,
                    mFlickrMarkerCollection,
                    FlickrPhotosHolder
                    .get()
                    .getFlickrPhotos(), mMapObjectTapListener, getContext());

            upLocationMarker();
        }

        mMapView.postInvalidate();
        // The Flickr spinner is hidden whether or not any photos were drawn.
        UIUtils.setVisibility(getLoadingFlickrProgressBar(), false);
    }

    /**
     * With no arguments the map is treated as read-only. Otherwise the flag from newInstance
     * decides.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true;
        }
        return getArguments().getBoolean(ARG_READ_ONLY_TAG);
    }

    private void reloadTrackViewData() {
        if (Utils.isNull(getTrack())) {
            return;
        }

        // Copies of the track points and photos are taken before posting, so the drawing uses the
        // lists as they were at call time.
        final List<TrackLocation> trackData = (
                !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getTrackData())) ?
                new ArrayList<>(getTrack().getTrackData()) :
                null;
        final List<TrackPhoto> trackPhotos = (
                !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles())) ?
                new ArrayList<>(getTrack().getPhotoFiles()) :
                null;

        final MapYandexSupportFragment mapYandexSupportFragment = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Old track objects are cleared before the new ones are added, so redraws don't
                // duplicate the polyline or markers. The boolean passed to addTrackData is true
                // only for a finished track in view mode, meaning view mode and not online.
                MapYandexUtils.clearTrackData(mMapView, mPolylineMarkersCollection, mStartAndEndMarkersCollection, mDistanceMarkerCollection);
                mMapYandexTrackDescriptor = MapYandexUtils.addTrackData(mMapView, mPolylineMarkersCollection, mDistanceMarkerCollection, mStartAndEndMarkersCollection, getTrack(), trackData, (getMapMode() == MapModes.TRACK_VIEW) && (!getTrack().isOnline()), mapYandexSupportFragment, getContext());

                MapYandexUtils.addTrackPhotos(mMapView, trackPhotos, getBitmapHashMap(), mMapObjectTapListener, getContext());
            }
        });
    }

    private void updateMoveTrackPointPolyline() {
    }

    private void reloadTrackEditData() {
        if (Utils.isNull(getTrack())) {
            return;
        }
    }

    /**
     * Chooses the edit path in the track point editor and the view path in every other mode.
     * Without a track, nothing happens.
     */
    private void reloadTrackData() {
        if (Utils.isNull(getTrack())) {
            return;
        }
        if (getMapMode() == MapModes.TRACK_POINTS_EDITOR) {
            reloadTrackEditData();
        } else {
            reloadTrackViewData();
        }
    }

    private void refreshMapView() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.post(() -> mMapView.refreshDrawableState());
    }

    /**
     * Reloads the track. After layout it fits the camera once, guarded by mMoveMapCamera, then
     * runs the camera-move refresh so searches start without waiting for a gesture. It then
     * registers the camera and input listeners on the UI thread.
     */
    private void updateTrackDataUI() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        if ((!Utils.isNull(getTrack()))) {
            reloadTrackData();
            mMapView.post(() -> {
                if (mMoveMapCamera) {
                    MapYandexUtils.moveCameraToTrackData(mMapView, getTrack(), false, getContext());
                    mMoveMapCamera = false;
                }
                onCameraMove();
                upLocationMarker();
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapView.getMap().addCameraListener(mCameraListener);
                mMapView.getMap().addInputListener(mInputListener);
            }
        });
    }

    @Override
    protected void posMapToCurrentGPSLocation() {
        // The base class computes bounds around the GPS position, and the camera is fitted to them
        // here.
        super.posMapToCurrentGPSLocation();
        moveCameraToCurrentBounds();
    }
    /**
     * Centres the map on a track location on the main looper. With zoom set, the camera is first
     * brought up to at least CENTER_MAP_ZOOM_LEVEL. For example, zoom 10 becomes 14 and zoom 16
     * stays 16. Without zoom, the current zoom is kept. Azimuth and tilt are reset to 0.
     */
    @Override
    public void posMapToTrackLocation(final TrackLocation trackLocation, final boolean zoom) {
        if (Utils.isNull(trackLocation) || Utils.isNull(mMapView) || Utils.isNull(mMapView.getMap())) {
            return;
        }
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (zoom) {
                    if (mMapView.getMap().getCameraPosition().getZoom() < CENTER_MAP_ZOOM_LEVEL) {
                        mMapView.getMap().move(
                                new CameraPosition(mMapView.getMap().getCameraPosition().getTarget(), CENTER_MAP_ZOOM_LEVEL, 0.0f, 0.0f),
                                new Animation(Animation.Type.SMOOTH, 0.3f),
                                null);
                    }
                }
                mMapView.getMap().move(
                        new CameraPosition(new Point(trackLocation.getLatitude(), trackLocation.getLongitude()), zoom ? Math.max(mMapView.getMap().getCameraPosition().getZoom(), CENTER_MAP_ZOOM_LEVEL) : mMapView.getMap().getCameraPosition().getZoom(), 0.0f, 0.0f),
                        new Animation(Animation.Type.SMOOTH, 0.3f),
                        null);
            }
        });

    }

    @Override
    protected void showMapLayersMapMenu(final int x, final int y) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                final List<MenuObject> menuObjects = new ArrayList<>();
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, activity.getString(R.string.switch_to_yandex_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_map, activity.getString(R.string.switch_to_open_street_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_vk, activity.getString(R.string.switch_to_rustore_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_google_map, activity.getString(R.string.switch_to_google_map)));

                // Indexes are counted from the end of the four-item list, giving 1, 2 and 3. Index
                // 0 is the Yandex item.
                final int menuIndexOpenStreetMap = menuObjects.size() - 3;
                final int menuIndexRuStoreMap = menuObjects.size() - 2;
                final int menuIndexGoogleMap = menuObjects.size() - 1;

                final ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
                        MenuHelper.getMenuParams(menuObjects, 56, MenuHelper.IMAGE_ITEM_SIZE_DEFAULT),
                        true, false, false, 0, x, y, 0);
                mMenuDialogFragment.setItemClickListener((view, position, setChecked) -> {
                    if (position == menuIndexOpenStreetMap) {
                        Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
                    }
                    else if (position == menuIndexRuStoreMap) {
                        Settings.get(getContext()).setMapEngine(Settings.MapEngines.RUSTORE_MAP);
                    }
                    else if (position == menuIndexGoogleMap) {
                        Settings.get(getContext()).setMapEngine(Settings.MapEngines.GOOGLE_MAP);
                    }
                    else {
                        // Choosing Yandex only saves the setting, since this fragment already
                        // shows that engine and no restart is needed.
                        Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                    }

                    // switching to another map engine needs a restart
                    if ((position == menuIndexOpenStreetMap) || (position == menuIndexRuStoreMap) || (position == menuIndexGoogleMap)) {
                        closeSelectMapMenuAndRestart(mMenuDialogFragment);
                    }
                });
                // The dialog is not shown once the activity is finishing.
                if (activity.isFinishing()) {
                    return;
                }
                mMenuDialogFragment.show(getParentFragmentManager(), ContextMenuDialogFragment.TAG);
            }
        });
    }

    private boolean showContextMenuForTrackLocation(final Object data) {
        return true;
    }

    public boolean isMoveTrackPointStarted() {
        return mMoveTrackPointStarted;
    }

    public void setMoveTrackPointStarted(boolean moveTrackPointStarted) {
        this.mMoveTrackPointStarted = moveTrackPointStarted;
    }
}
