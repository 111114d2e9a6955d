/*
 * Shows a track, a point of interest and their surroundings on an osmdroid MapView, and lets the
 * user edit track points and POI positions on the map. The base route fragment calls the public
 * and protected overrides, and each of them changes the map's overlay list. Track or POI data is
 * redrawn through MapOpenStreetUtils. Camera moves are routed through onCameraMove into
 * updateOtherMapDataUI, which stores the visible bounds and then starts the other-tracks, POI and
 * FlickrPhoto searches. While a point is being moved, a temporary overlay catches taps until a
 * commit or rollback clears the move state. The map's tile source comes from the layer stored in
 * Settings, and updateMapType applies it again after every layer change.
 */
package valnovex.phototracker.maps.openstreet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.DashPathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.MapBoxTileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.OfflineMapManagerActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.contextmenu.OnMenuItemLongClickListener;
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
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.POISearchCompleted;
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
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Used with the TRACK_VIEW, START_SCREEN, TRACK_POINTS_EDITOR and POI_POINT_EDITOR modes from
 * getMapMode, and also as the marker-click target for photo, FlickrPhoto and other-track markers.
 */
public class MapOpenStreetSupportFragment extends MapBaseRouteFragment {

    private static final String TAG = "MapOpenStreetSupport";
    /**
     * Highest zoom for the tile sources built in getMapTileSource and for the map itself
     * (setMaxZoomLevel in onCreateView).
     */
    private static final int MAX_ZOOM_LEVEL = 19;
    /**
     * Lowest zoom that posMapToTrackLocation keeps when it is asked to zoom. The view is raised to
     * this level only if it is currently zoomed further out.
     */
    private static final double CENTER_MAP_ZOOM_LEVEL = 14.0d;

    /**
     * Added once in onCreateView and centred horizontally. It stays in the overlay list for the
     * life of the view.
     */
    private ScaleBarOverlay mScaleBarOverlay;
    /**
     * Built lazily on the first usable location and then only moved. upLocationMarker keeps it
     * drawn above the other overlays.
     */
    private CurrentLocationMarker mLocationMarker;
    /**
     * Rebuilt from the stored geo-marked location each time updateGeoLocationMarker runs. The
     * previous instance is removed first.
     */
    private GeoTrackLocationMarker mGeoTrackLocationMarker;
    /**
     * Holds at most one running search. cancelOtherTracksOpenStreetSearchTask cancels it and sets
     * this field back to null before a new task is created.
     */
    private OtherTracksOpenStreetSearchTask mOtherTracksOpenStreetSearchTask = null;
    private POIOpenStreetSearchTask mPOIOpenStreetSearchTask = null;
    /**
     * True when the next updateTrackDataUI should fit the camera to the track or POI. Set in
     * onCreateView and cleared after the first fit, so later redraws leave the user's viewport
     * alone.
     */
    boolean mMoveMapCamera = true;
    private MapView mMapView = null;
    /**
     * Markers from the last FlickrPhoto draw. updatePhotoFlickrUI removes them before adding the
     * new set.
     */
    private List<Marker> mFlickerMarkers = null;

    /**
     * Explicit reference to this fragment, passed to the marker-click lambdas and to addTrackData
     * as the click target.
     */
    private final MapOpenStreetSupportFragment mThisForCallback = this;

    /**
     * Single scroll and zoom listener; updateTrackDataUI attaches it once per map view.
     */
    private final MapListener mMapListener = new MapListener() {
        @Override
        public boolean onScroll(ScrollEvent event) {
            onCameraMove();
            return false;
        }

        @Override
        public boolean onZoom(ZoomEvent event) {
            onCameraMove();
            return false;
        }
    };

    /**
     * Index into getTrack().getTrackData() of the point being moved. It comes from the marker's
     * related Integer and is reset to -1 by clearMovingState.
     */
    private int mMoveTrackPointIndex;
    /**
     * Copy of the moved point taken before any tap changes it. rollbackMoveTrackPointMode writes
     * it back at mMoveTrackPointIndex.
     */
    private TrackLocation mBackupMovePointTrackLocation;
    private Marker mMoveTrackPointMarker;
    private Polyline mMoveTrackPointPolyline;
    private MapEventsOverlay mMoveTrackPointReceiverOverlay = null;
    /**
     * Blocks the track-point context menu while a move is in progress, so a second move cannot
     * start on top of the first.
     */
    private boolean mMoveTrackPointStarted = false;
    /**
     * Copy of the POI location taken when POI move mode starts. It is restored on rollback and is
     * also the fixed end of the dashed line drawn during the move.
     */
    private TrackLocation mBackupMovePOILocation;
    private Marker mMovePOIPointMarker;
    private Polyline mMovePOIPointPolyline;
    private POI mMovePOI;
    private MapEventsOverlay mMovePOIPointReceiverOverlay = null;
    /**
     * Blocks the POI context menu while a POI move is in progress.
     */
    private boolean mMovePOIPointStarted = false;
    /**
     * Start and end markers of the drawn route. Both are recreated on every drawRoadUI.
     */
    private RouteMarker mRouteFromMarker;
    private RouteMarker mRouteToMarker;
    /**
     * Created on the first stop marker and set back to null by clearRouteMarkersUI.
     */
    private List<RouteMarker> mStopMarkers = null;
    /**
     * The road overlay plus two dashed connector lines. The connectors join the requested from/to
     * points to the first and last points of the computed road.
     */
    private Polyline mRoutePolyline;
    private Polyline mRouteConnectFromPolyline;
    private Polyline mRouteConnectToPolyline;

    private OnMapSupportEditTrackPointsCallback mOnMapSupportEditTrackPointsCallback;
    private OnMapSupportEditPOIPointCallback mOnMapSupportEditPOIPointCallback;

    /**
     * Markers of other users keyed by the user UUID as a string, so each user has at most one
     * marker, which is moved on later updates.
     */
    private final HashMap<String, CurrentLocationMarker> mUserLocationsMarkers = new HashMap<>();

    /**
     * Cancels with interruption and drops the reference. Calling it when no task exists does
     * nothing.
     */
    private void cancelOtherTracksOpenStreetSearchTask() {
        if (!Utils.isNull(mOtherTracksOpenStreetSearchTask)) {
            mOtherTracksOpenStreetSearchTask.cancel(true);
            mOtherTracksOpenStreetSearchTask = null;
        }
    }

    private void cancelPOIOpenStreetSearchTask() {
        if (!Utils.isNull(mPOIOpenStreetSearchTask)) {
            mPOIOpenStreetSearchTask.cancel(true);
            mPOIOpenStreetSearchTask = null;
        }
    }

    /**
     * Removes both the track-point and the POI move overlays and resets all move state, whichever
     * mode was active. remove on an overlay list given null or an absent item simply returns
     * false. This keeps commit, rollback and mode changes down to a single call.
     */
    private void clearMovingState() {
        mMapView.getOverlays().remove(mMoveTrackPointMarker);
        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMapView.getOverlays().remove(mMoveTrackPointReceiverOverlay);
        mBackupMovePointTrackLocation = null;
        mMoveTrackPointMarker = null;
        mMoveTrackPointPolyline = null;
        mMoveTrackPointReceiverOverlay = null;
        // -1 marks that no point is being moved.
        mMoveTrackPointIndex = -1;
        setMoveTrackPointStarted(false);
        mMapView.getOverlays().remove(mMovePOIPointMarker);
        mMapView.getOverlays().remove(mMovePOIPointPolyline);
        mMapView.getOverlays().remove(mMovePOIPointReceiverOverlay);
        mBackupMovePOILocation = null;
        mMovePOIPointMarker = null;
        mMovePOIPointPolyline = null;
        mMovePOIPointReceiverOverlay = null;
        mMovePOI = null;
        setMovePOIPointStarted(false);
    }

    /**
     * Takes the from, to and stop markers off the map and drops them. createStopMarker then starts
     * a fresh list.
     */
    private void clearRouteMarkersUI() {
        if (!Utils.isNull(mRouteFromMarker)) {
            mMapView.getOverlays().remove(mRouteFromMarker);
        }
        if (!Utils.isNull(mRouteToMarker)) {
            mMapView.getOverlays().remove(mRouteToMarker);
        }
        if (!Utils.isNull(mStopMarkers)) {
            for (RouteMarker stopMarker : mStopMarkers)  {
                mMapView.getOverlays().remove(stopMarker);
            }
        }
        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers = null;
    }

    /**
     * Removes the road polyline and both connector polylines. drawRoadUI calls this before adding
     * new ones, so only one route is shown at a time.
     */
    private void clearRoutesUI() {
        if (!Utils.isNull(mRoutePolyline)) {
            mMapView.getOverlays().remove(mRoutePolyline);
        }
        if (!Utils.isNull(mRouteConnectFromPolyline)) {
            mMapView.getOverlays().remove(mRouteConnectFromPolyline);
        }
        if (!Utils.isNull(mRouteConnectToPolyline)) {
            mMapView.getOverlays().remove(mRouteConnectToPolyline);
        }
        mRoutePolyline = null;
        mRouteConnectFromPolyline = null;
        mRouteConnectToPolyline = null;
    }

    /**
     * Builds a two-point line between the requested point and the road end, styled at alpha 70 so
     * it looks lighter than the road itself at 90.
     */
    private Polyline createConnectPolyline(GeoPoint fromPoint, GeoPoint toPoint) {
        Polyline connectPolyline = new Polyline();
        connectPolyline.addPoint(fromPoint);
        connectPolyline.addPoint(toPoint);
        initRoutePolyline(connectPolyline, R.color.route_connector_color, 70);
        return connectPolyline;
    }

    /**
     * Starts a drag-by-tap edit of the POI attached to the marker. It stores the POI and a backup
     * of its location, draws the guide line and brings the marker to the top. It then installs an
     * events overlay so each confirmed tap moves the POI. Markers whose related object is not a
     * POI are ignored.
     */
    private void enterMovePOIPointMode(Marker marker) {
        Object markerData = marker.getRelatedObject();
        if (Utils.isNull(markerData) || !(markerData instanceof POI)){
            return;
        }
        mMovePOIPointMarker = marker;
        POI poiToMove = (POI)markerData;
        mMovePOI = poiToMove;
        setMovePOIPointStarted(true);
        TrackLocation moveTrackLocation = mMovePOI.getTrackLocation();
        // The backup is a separate TrackLocation, so later setLatitude/setLongitude calls on the
        // POI leave it intact for rollback.
        mBackupMovePOILocation = new TrackLocation(moveTrackLocation);
        updateMovePOIPointPolyline();
        mMapView.getOverlays().remove(mMovePOIPointMarker);
        mMapView.getOverlays().add(mMovePOIPointMarker);    // to bring maker at top
        // callback track changed flag
        if (!Utils.isNull(mOnMapSupportEditPOIPointCallback)) {
            mOnMapSupportEditPOIPointCallback.onEnterMovePOIPointMode();
        }
        // attach handler on map to catch tap on map
        mMapView.getOverlays().remove(mMovePOIPointReceiverOverlay);
        // Each confirmed single tap writes the tapped coordinates into the POI, moves the marker,
        // redraws the guide line and reports the change. Returning false leaves the tap unconsumed
        // by this overlay.
        MapEventsReceiver receiver = new MapEventsReceiver(){
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                if (!Utils.isNull(mMovePOI)) {
                    mMovePOI.setLatitude(p.getLatitude());
                    mMovePOI.setLongitude(p.getLongitude());
                }
                mMovePOIPointMarker.setPosition(p);
                updateMovePOIPointPolyline();
                mMapView.getOverlays().remove(mMovePOIPointMarker);
                mMapView.getOverlays().add(mMovePOIPointMarker);    // to bring maker at top
                // callback track changed
                if (!Utils.isNull(mOnMapSupportEditPOIPointCallback)) {
                    mOnMapSupportEditPOIPointCallback.onPOIChanged(mMovePOI);
                }
                mMapView.postInvalidate();
                // postInvalidate is used so the redraw is queued rather than run inline.
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };
        mMovePOIPointReceiverOverlay = new MapEventsOverlay(receiver);
        mMapView.getOverlays().add(mMovePOIPointReceiverOverlay);
    }

    /**
     * Same flow as POI move mode, but for the track point whose list index is stored as the
     * marker's related Integer. Indices outside 0..size-1 leave the mode unstarted.
     */
    private void enterMoveTrackPointMode(Marker marker) {
        Object markerData = marker.getRelatedObject();
        if (!(markerData instanceof Integer)){
            return;
        }
        mMoveTrackPointMarker = marker;
        mMoveTrackPointIndex = (Integer)markerData;
        // The marker field and index are already assigned when this check fails, but the started
        // flag stays false, so the menu keeps working.
        if ((mMoveTrackPointIndex < 0) || (mMoveTrackPointIndex >= getTrack().getTrackData().size())) {
            return;
        }
        setMoveTrackPointStarted(true);
        TrackLocation moveTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
        // Copied before any tap edits the point, so the rollback sees the original coordinates
        // even though taps change the list element in place.
        mBackupMovePointTrackLocation = new TrackLocation(moveTrackLocation);
        updateMoveTrackPointPolyline();
        mMapView.getOverlays().remove(mMoveTrackPointMarker);
        mMapView.getOverlays().add(mMoveTrackPointMarker);    // to bring maker at top
        // callback track changed flag
        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
            mOnMapSupportEditTrackPointsCallback.onEnterMoveTrackPointMode();
        }
        // attach handler on map to catch tap on map
        mMapView.getOverlays().remove(mMoveTrackPointReceiverOverlay);
        // Taps change the TrackLocation object inside the track list directly. The track itself is
        // the edited state, and onTrackChanged receives the whole track.
        MapEventsReceiver receiver = new MapEventsReceiver(){
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
               // mMoveTrackPointIndex is read at tap time, so it must still point at the same
               // element. No list removal happens between entering the mode and committing or
               // rolling back.
               TrackLocation moveLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
               if (!Utils.isNull(moveLocation)) {
                   moveLocation.setLatitude(p.getLatitude());
                   moveLocation.setLongitude(p.getLongitude());
               }
               mMoveTrackPointMarker.setPosition(p);
               updateMoveTrackPointPolyline();
               mMapView.getOverlays().remove(mMoveTrackPointMarker);
               mMapView.getOverlays().add(mMoveTrackPointMarker);    // to bring maker at top
               // callback track changed
               if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
                   mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
               }
               return false;
            }
            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };
        mMoveTrackPointReceiverOverlay = new MapEventsOverlay(receiver);
        mMapView.getOverlays().add(mMoveTrackPointReceiverOverlay);
    }

    /**
     * Maps the layer stored in Settings to an osmdroid tile source. Unknown values fall back to
     * OpenTopo.
     */
    private OnlineTileSourceBase getMapTileSource() {
        switch (Settings.get(getContext()).getOpenStreetMapLayer()) {
            case HIKEBIKEMAP: {
                return TileSourceFactory.HIKEBIKEMAP;
            }
            case OFFLINE: {
                    // Offline tiles are served under the name of the selected offline map, across
                    // zoom levels 0 to MAX_ZOOM_LEVEL with 256-pixel PNG tiles. updateMapType also
                    // turns off the data connection for this layer.
                    return new XYTileSource(
                            Settings.get(getContext()).getOpenStreetOfflineCurrentMap(),
                            0, MAX_ZOOM_LEVEL, 256, ".png", new String[] {""});
            }
            case WIKIMEDIA: {
                return TileSourceFactory.WIKIMEDIA;
            }
            case DEFAULT: {
                // DEFAULT resolves to MAPNIK only in debug builds and to OpenTopo otherwise, which
                // matches the debug or disabled suffix shown on the first layer-menu entry.
                return ProtectUtils.isDebug() ? TileSourceFactory.MAPNIK : TileSourceFactory.OpenTopo;
            }
            case OUTDOORS: {
                // Without a context no access token can be read, so the outdoors layer falls back
                // to MAPNIK.
                if (Utils.isNull(getContext())) {
                    return TileSourceFactory.MAPNIK;
                }
                MapBoxTileSource outdoorsTiles = new MapBoxTileSource("MapBoxOutdoorsLabelled", 1, MAX_ZOOM_LEVEL, 256, ".png");
                outdoorsTiles.retrieveAccessToken(getContext());
                outdoorsTiles.setMapboxMapid("mapbox.outdoors");
                // Registering the source with TileSourceFactory makes it known by name to
                // osmdroid. A new instance is built and registered on every call.
                TileSourceFactory.addTileSource(outdoorsTiles);
                return outdoorsTiles;
            }
            case SATELLITE: {
                if (Utils.isNull(getContext())) {
                    return TileSourceFactory.MAPNIK;
                }
                MapBoxTileSource satellite = new MapBoxTileSource("MapBoxSatelliteLabelled", 1, MAX_ZOOM_LEVEL, 256, ".png");
                satellite.retrieveAccessToken(getContext());
                satellite.setMapboxMapid("mapbox.streets-satellite");
                TileSourceFactory.addTileSource(satellite);
                return satellite;
            }
            default:
                return TileSourceFactory.OpenTopo;
        }
    }

    /**
     * Shared styling for route lines: a width of 14 and a dash of 40 on, 20 off, with a colour
     * resource and an alpha from 0 to 255. It does nothing without a context, leaving the line in
     * its default style.
     */
    private void initRoutePolyline(Polyline polyline, int colorResId, int alpha) {
        if (Utils.isNull(getContext()) || Utils.isNull(polyline)) {
            return;
        }
        polyline.setWidth(14.0F);
        polyline.getOutlinePaint().setColor(ContextCompat.getColor(getContext(), colorResId));
        polyline.getOutlinePaint().setAlpha(alpha);
        polyline.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{40, 20}, 0));
    }

    /**
     * Reads the flag written by newInstance. When the fragment has no arguments it is treated as
     * read-only.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true;
        }
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

    /**
     * Converts the base class's LatLngBounds into an osmdroid BoundingBox, taking north and east
     * from the northeast corner and south and west from the southwest corner. It then posts a
     * non-animated zoom to that box. Failures are logged and not rethrown.
     */
    private void moveCameraToCurrentBounds() {
        try {
            if (Utils.isNull(getCurrentBounds()) || Utils.isNull(mMapView)) {
                return;
            }
            BoundingBox boundingBox = new BoundingBox(
                    getCurrentBounds().northeast.latitude,
                    getCurrentBounds().northeast.longitude,
                    getCurrentBounds().southwest.latitude,
                    getCurrentBounds().southwest.longitude);
            // Posted to the map view's message queue instead of zooming inline.
            mMapView.post(new Runnable() {
                @Override
                public void run() {
                    mMapView.zoomToBoundingBox(boundingBox, false);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "moveCameraToCurrentBounds: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Stores the track UUID and the read-only flag under MapBaseFragment keys in one bundle. The
     * same bundle is handed to MapBaseFragment.newInstance with the mode before it is set as this
     * fragment's arguments.
     */
    public static MapOpenStreetSupportFragment newInstance(UUID trackUUID, boolean readOnly, MapModes mode) {
        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackUUID);
        args.putBoolean("MapBaseFragment.read_only", readOnly);
        MapBaseFragment.newInstance(args, mode);
        MapOpenStreetSupportFragment fragment = new MapOpenStreetSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Every scroll and zoom event comes here. The work is posted, so a burst of events queues
     * several updateOtherMapDataUI runs, and each run reads the projection at the moment it
     * executes.
     */
    private void onCameraMove() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.post(this::updateOtherMapDataUI);
    }

    /**
     * Posted so the refresh runs on the view's thread and can be requested from any caller.
     */
    private void refreshMapView() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                mMapView.refreshDrawableState();
                mMapView.invalidate();
            }
        });
    }

    /**
     * Clears the drawn track data and redraws the single POI marker, whose click opens the POI
     * edit menu.
     */
    private void reloadPOIEditData() {
        if (Utils.isNull(getPOI())) {
            return;
        }
        MapOpenStreetUtils.clearTrackData(mMapView);
        // put marker to POI end point
        MapOpenStreetUtils.addPOIEditData(
                mMapView, getPOI(),
                (marker, mapView) -> showContextMenuForEditPOILocation(marker),
                getContext());
    }

    /**
     * Picks the redraw for the current mode: the POI editor and the track-points editor each have
     * their own layout, and every other mode, the start screen included, uses the view layout.
     */
    private void reloadTrackData()
    {
        switch (getMapMode())
        {
            case POI_POINT_EDITOR:
                reloadPOIEditData();
                break;
            case TRACK_POINTS_EDITOR:
                reloadTrackEditData();
                break;
            default:
                reloadTrackViewData();
                break;
        }
    }

    // TRACK_POINTS_EDITOR
    private void reloadTrackEditData() {
        // Redraws every track point as an editable marker. A click on a marker opens the point
        // menu, whose actions change getTrack().getTrackData() and then call back here.
        if (Utils.isNull(getTrack())) {
            return;
        }
        MapOpenStreetUtils.clearTrackData(mMapView);
        MapOpenStreetUtils.addTrackEditData(mMapView,
                getTrack(), getTrack().getTrackData(),
                (marker, mapView) -> showContextMenuForEditTrackLocation(marker),
                getContext());
    }

    /**
     * Redraws the track line and the photo markers in view modes. The photo and location lists are
     * copied first, so the utilities work on a snapshot rather than on the track's own lists.
     */
    private void reloadTrackViewData() {
        if (Utils.isNull(getTrack())) {
            return;
        }
        ArrayList<TrackPhoto> photoFiles = !Utils.isNull(getTrack())
                && !Utils.isNull(getTrack().getPhotoFiles()) ? new ArrayList<>(getTrack().getPhotoFiles()) : null;
        ArrayList<TrackLocation> trackData = !Utils.isNull(getTrack())
                && !Utils.isNull(getTrack().getTrackData()) ? new ArrayList<>(getTrack().getTrackData()) : null;
        MapOpenStreetUtils.clearTrackData(mMapView);
        // The flag argument is true only in TRACK_VIEW for a track that is not online.
        MapOpenStreetUtils.addTrackData(
                mMapView, getTrack(), trackData,
                (getMapMode() == MapModes.TRACK_VIEW)
                        && !getTrack().isOnline(),
                mThisForCallback, getContext());
        // Photo markers draw from getBitmapHashMap, which updateBitmapsUI fills asynchronously, so
        // a second redraw after loading shows the thumbnails.
        MapOpenStreetUtils.addTrackPhotos(
                mMapView,
                photoFiles,
                getBitmapHashMap(),
                (marker, mapView) -> mThisForCallback.onMarkerClick(marker.getRelatedObject()),
                getContext());
    }

    /**
     * Deletes every point after the tapped one (toEnd) or every point before it. For example, with
     * 10 points and index 3, toEnd clears subList(4,10) and leaves points 0 to 3. The other
     * direction clears subList(0,3), leaving 7 points with the tapped point at index 0. The tapped
     * point itself is always kept.
     */
    private void removeAllPointsToEdge(Marker marker, boolean toEnd) {
        Object markerData = marker.getRelatedObject();
        if (!(markerData instanceof Integer)){
            return;
        }
        int trackPointIndex = (Integer)markerData;
        if ((trackPointIndex < 0) || (trackPointIndex >= getTrack().getTrackData().size())) {
            return;
        }
        // subList uses an inclusive start and an exclusive end, so both ranges leave
        // trackPointIndex in place.
        int fromIndex = toEnd ? (trackPointIndex + 1) : (0);
        int toIndex = toEnd ? (getTrack().getTrackData().size()) : (trackPointIndex);
        if (toEnd) {
            getTrack().getTrackData().subList(fromIndex, toIndex).clear();
        } else {
            getTrack().getTrackData().subList(fromIndex, toIndex).clear();
        }
        // Marker related indices shift after a removal, so the whole edit layer is rebuilt instead
        // of patched.
        reloadTrackEditData();
        // callback track changed
        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
            mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
        }
    }

    /**
     * Removes one point by its marker index and rebuilds all markers so the later indices are
     * renumbered.
     */
    private void removeTrackPoint(Marker marker) {
        Object markerData = marker.getRelatedObject();
        if (!(markerData instanceof Integer)) {
            return;
        }
        int trackPointIndex = (Integer)markerData;
        if ((trackPointIndex < 0) || (trackPointIndex >= getTrack().getTrackData().size())) {
            return;
        }
        mMapView.getOverlays().remove(marker);
        getTrack().getTrackData().remove(trackPointIndex);
        reloadTrackEditData();
        // callback track changed
        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
            mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
        }
    }

    /**
     * Shows the POI point popup menu anchored at the marker position. It always returns true, so
     * the click counts as handled, even when nothing is shown because data is missing or a move is
     * already active.
     */
    private boolean showContextMenuForEditPOILocation(Marker marker) {
        if (Utils.isNull(marker) || Utils.isNull(marker.getRelatedObject()) || Utils.isNull(getContext())) {
            return true;
        }
        if (isMovePOIPointStarted()) {
            return true;
        }

        MenuBuilder menu = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.menu_poi_point, menu);

        // The popup needs an anchor View, so a 1x1 child view is placed in the map at the marker's
        // coordinates.
        MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menu, getTempPopupParentMenuView(marker.getPosition()));
        menuHelper.setForceShowIcon(true);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (item.getItemId() == R.id.menu_move_item) {
                    enterMovePOIPointMode(marker);
                }
                // Returning false from the callback leaves the rest of the menu item handling to
                // the menu framework.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });

        menuHelper.show();

        return true;
    }

    /**
     * Track-point popup menu with move, remove-one, remove-to-end and remove-to-beginning actions.
     * Each action reads the point index from the marker's related object.
     */
    private boolean showContextMenuForEditTrackLocation(Marker marker) {
        if (Utils.isNull(marker) || Utils.isNull(marker.getRelatedObject()) || Utils.isNull(getContext())) {
            return true;
        }
        // While a point is being moved, marker clicks only return true and no menu opens.
        if (isMoveTrackPointStarted()) {
            return true;
        }
        MenuBuilder menu = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.menu_track_point, menu);

        MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menu, getTempPopupParentMenuView(marker.getPosition()));
        menuHelper.setForceShowIcon(true);
        menu.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                if (item.getItemId() == R.id.menu_move_item) {
                    enterMoveTrackPointMode(marker);
                } else if (item.getItemId() == R.id.menu_remove_item) {
                    removeTrackPoint(marker);
                } else if (item.getItemId() == R.id.menu_remove_all_to_end) {
                    removeAllPointsToEdge(marker, true);
                } else if (item.getItemId() == R.id.menu_remove_all_to_begin) {
                    removeAllPointsToEdge(marker, false);
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        menuHelper.show();
        return true;
    }

    /**
     * Opens the offline map manager screen. The activity argument only gates the call; the intent
     * is built and started from the fragment's context.
     */
    private void showOfflineMapManagerFragment(Activity activity) {
        if (Utils.isNull(activity)) {
            return;
        }
        Intent offlineManagerIntent = OfflineMapManagerActivity.newIntent(getContext());
        UIUtils.startActivity(offlineManagerIntent, false, getContext());
    }

    /**
     * Stores the chosen offline map name, applies the tile source again and runs onResume and
     * updateUI to redraw with it.
     */
    @Deprecated
    private void showOfflineMapSelectDialog(Activity activity) {
        if (Utils.isNull(activity)) {
            return;
        }
        OfflineMapsHelper.showOfflineMapSelectDialog(getContext(), activity,
            new OfflineMapsHelper.OnCallback() {
                    @Override
                    public void OnCompleted(String currentOfflineMapName) {
                        Settings.get(getContext()).setOpenStreetOfflineCurrentMap(currentOfflineMapName);
                        // select it
                        updateMapType();
                        // update map
                        MapOpenStreetSupportFragment.this.onResume();
                        updateUI();
                    }
                });
    }

    /**
     * With the other-tracks setting off it only strips the other-track polylines and user markers
     * from the map. Otherwise it replaces any running search with one over the current bounds, and
     * completion goes through getOtherTracksSearchCompleted.
     */
    private void startOtherTracksSearch() {
        // The spinner is hidden first and shown again only when a search actually starts, so it
        // never stays visible after an early return.
        setVisibility(getLoading_tracks_progressbar_frame(), false);
        if (!isShowOtherTracks()) {
            List<Overlay> overlays = mMapView.getOverlays();
            // OSM
            for (Overlay overlay : new ArrayList<>(overlays)) {
                if ((overlay instanceof OtherTrackPolyline)
                        || (overlay instanceof OtherTrackUserMarker)) {
                    mMapView.getOverlays().remove(overlay);
                }
            }
            return;
        }
        // Only the latest viewport's search should finish, so a previous search is cancelled
        // before the new one starts.
        cancelOtherTracksOpenStreetSearchTask();
        if (!Utils.isNull(getCurrentBounds())) {
            setVisibility(getLoading_tracks_progressbar_frame(),  true);
            mOtherTracksOpenStreetSearchTask = new OtherTracksOpenStreetSearchTask(
                    mMapView, getTrack(), MapOpenStreetSupportFragment.this,
                    getCurrentPageItemContent(), getContext(),
                    (marker, mapView) -> mThisForCallback.onMarkerClick(marker.getRelatedObject()),
                    getOtherTracksSearchCompleted());
            mOtherTracksOpenStreetSearchTask.executeAsync(new LatLngBounds[]{getCurrentBounds()});
        }
    }

    /**
     * Same pattern for POI markers. It is gated by isShowOtherTracks, and its progress frame is
     * hidden in the task's completion callback.
     */
    private void startPOISearch() {
        if (!isShowOtherTracks()) {
            List<Overlay> overlays = mMapView.getOverlays();
            // OSM
            for (Overlay overlay : overlays) {
                if (overlay instanceof POIMarker) {
                    mMapView.getOverlays().remove(overlay);
                }
            }
            return;
        }
        cancelPOIOpenStreetSearchTask();
        if (!Utils.isNull(getCurrentBounds())) {
            setVisibility(getLoading_poi_progressbar_frame(),  true);
            mPOIOpenStreetSearchTask = new POIOpenStreetSearchTask(
                    mMapView, MapOpenStreetSupportFragment.this, getContext(),
                    (marker, mapView) -> mThisForCallback.onMarkerClick(marker.getRelatedObject()),
                    new POISearchCompleted() {
                        @Override
                        public void onTaskCompleted() {
                            setVisibility(getLoading_poi_progressbar_frame(), false);
                        }
                    });
            mPOIOpenStreetSearchTask.executeAsync(new LatLngBounds[]{getCurrentBounds()});
        }
    }

    /**
     * Removes and re-adds the location marker so it ends last in the overlay list and is drawn
     * above track and photo overlays. It does nothing if the view or marker does not exist yet.
     */
    private void upLocationMarker() {
        if (Utils.isNullVarArgs(mMapView, mLocationMarker)) {
            return;
        }
        mMapView.getOverlays().remove(mLocationMarker);
        mMapView.getOverlays().add(mLocationMarker);
    }

    /**
     * Rebuilds the dashed guide line from the POI's original location to its current one, at width
     * 10 and alpha 50. It uses the same polyline field as the track-point guide, and
     * clearMovingState removes that field.
     */
    private void updateMovePOIPointPolyline() {
        if (Utils.isNullVarArgs(mBackupMovePOILocation, mMovePOI)) {
            return;
        }
        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMoveTrackPointPolyline = new Polyline();
        mMoveTrackPointPolyline.addPoint(new GeoPoint(mBackupMovePOILocation.getLatitude(), mBackupMovePOILocation.getLongitude()));
        mMoveTrackPointPolyline.addPoint(new GeoPoint(mMovePOI.getLatitude(), mMovePOI.getLongitude()));
        mMoveTrackPointPolyline.setWidth(10.0f);
        mMoveTrackPointPolyline.getOutlinePaint().setAlpha(50);
        mMoveTrackPointPolyline.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{40, 20}, 0));
        mMapView.getOverlays().add(mMoveTrackPointPolyline);
    }

    /**
     * Draws the moved point joined to its neighbours. Index 0 gives the point and the next one,
     * the last index gives the previous one and the point, and any middle index gives all three. A
     * one-point track gives a single-point line.
     */
    private void updateMoveTrackPointPolyline() {
        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMoveTrackPointPolyline = new Polyline();
        TrackLocation moveTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
        TrackLocation prevTrackLocation = null;
        TrackLocation nextTrackLocation = null;
        if (mMoveTrackPointIndex > 0) {
            prevTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex - 1);
        }
        if (mMoveTrackPointIndex < (getTrack().getTrackData().size() - 1)) {
            nextTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex + 1);
        }
        if (!Utils.isNull(prevTrackLocation)) {
            mMoveTrackPointPolyline.addPoint(new GeoPoint(prevTrackLocation.getLatitude(), prevTrackLocation.getLongitude()));
        }
        mMoveTrackPointPolyline.addPoint(new GeoPoint(moveTrackLocation.getLatitude(), moveTrackLocation.getLongitude()));
        if (!Utils.isNull(nextTrackLocation)) {
            mMoveTrackPointPolyline.addPoint(new GeoPoint(nextTrackLocation.getLatitude(), nextTrackLocation.getLongitude()));
        }
        mMoveTrackPointPolyline.setWidth(10.0f);
        mMapView.getOverlays().add(mMoveTrackPointPolyline);
    }

    /**
     * Central redraw: reloads mode data, then posts a one-time camera fit and a camera-move pass.
     * The posted pass refreshes bounds-based searches and lifts the location marker. It also makes
     * sure the scroll and zoom listener is attached.
     */
    private void updateTrackDataUI() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        // Runs before the posted block, so the camera fit measures overlays that have already been
        // rebuilt.
        reloadTrackData();
        mMapView.post(() -> {
            // A track takes precedence over a POI: the camera fits the track data, and only
            // without a track does it center on the POI with zoom.
            if (mMoveMapCamera) {
                if (!Utils.isNull(getTrack())) {
                    MapOpenStreetUtils.moveCameraToTrackData(mMapView, getTrack(),
                            false, getContext());
                } else if (!Utils.isNull(getPOI())) {
                    posMapToTrackLocation(getPOI().getTrackLocation(), true);
                }
                mMoveMapCamera = false;
            }

            onCameraMove();
            upLocationMarker();
        });

        // Removing first keeps this repeated call from registering the listener twice; a duplicate
        // would double every onCameraMove.
        mMapView.removeMapListener(mMapListener);
        mMapView.addMapListener(mMapListener);
    }

    // clear UI
    @Override
    public void clearRoutes() {
        // The base class clears its route state first, then the markers and lines are removed from
        // the map.
        super.clearRoutes();
        clearRouteMarkersUI();
        clearRoutesUI();
    }

    /**
     * Keeps the edited coordinates already written into the track or POI and only discards the
     * backup, the guide line and the tap overlay before redrawing.
     */
    @Override
    public void commitMoveTrackPointMode() {
        clearMovingState();
        updateContentUI();
    }

    /**
     * Replaces the start marker at the given point with an icon scaled to 14 dp and anchored at
     * its centre. It does nothing without a point or a context.
     */
    @Override
    protected void createRouteFromMarker(GeoPoint geoPoint) {
        if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
            return;
        }
        if (!Utils.isNull(mRouteFromMarker)) {
            mMapView.getOverlays().remove(mRouteFromMarker);
        }
        mRouteFromMarker = new RouteMarker(mMapView);
        mRouteFromMarker.setPosition(geoPoint);
        Bitmap iconBitmap = BitmapUtils.scaleToFitWidth(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point),
                DpToPxAndPxToDpUtils.convertDpToPixel(14));
        BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconBitmap);
        mRouteFromMarker.setIcon(iconDrawable);
        mRouteFromMarker.setAnchor(0.5f, 0.5f);
        mRouteFromMarker.setTitle(getContext().getString(R.string.menu_from_item));
        mMapView.getOverlays().add(mRouteFromMarker);
    }

    /**
     * Replaces the finish marker. Its 30 dp flag icon keeps the marker's default anchor rather
     * than the centred one used by the start marker.
     */
    @Override
    protected void createRouteToMarker(GeoPoint geoPoint) {
        if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
            return;
        }
        if (!Utils.isNull(mRouteToMarker)) {
            mMapView.getOverlays().remove(mRouteToMarker);
        }
        mRouteToMarker = new RouteMarker(mMapView);
        mRouteToMarker.setPosition(geoPoint);
        Bitmap iconBitmap = BitmapUtils.scaleToFitWidth(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag),
                DpToPxAndPxToDpUtils.convertDpToPixel(30));
        BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconBitmap);
        mRouteToMarker.setIcon(iconDrawable);
        mRouteToMarker.setTitle(getContext().getString(R.string.menu_to_item));
        mMapView.getOverlays().add(mRouteToMarker);
    }

    /**
     * Adds one 12 dp stop marker per call. Stops accumulate in mStopMarkers until
     * clearRouteMarkersUI.
     */
    @Override
    protected void createStopMarker(GeoPoint geoPoint) {
        if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNull(mStopMarkers)) {
            mStopMarkers = new ArrayList<>();
        }
        RouteMarker stopMarker = new RouteMarker(mMapView);
        stopMarker.setPosition(geoPoint);
        Bitmap iconBitmap = BitmapUtils.scaleToFitWidth(
                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point),
                DpToPxAndPxToDpUtils.convertDpToPixel(12));
        BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), iconBitmap);
        stopMarker.setIcon(iconDrawable);
        // The GeoPoint is kept as the related object so the click listener can cast it back and
        // pass the exact stop to the stop menu.
        stopMarker.setRelatedObject(geoPoint);
        stopMarker.setTitle(getContext().getString(R.string.menu_to_item));
        stopMarker.setOnMarkerClickListener((marker, mapView) -> {
            View parentMenuView = getTempPopupParentMenuView(marker.getPosition());
            showContextMenuStopMarker((GeoPoint)(marker.getRelatedObject()), parentMenuView);
            return true;
        });
        mStopMarkers.add(stopMarker);
        mMapView.getOverlays().add(stopMarker);
    }

    /**
     * Draws the base class's current road on the UI thread. It clears the previous route, builds
     * the road overlay, adds the dashed connectors at both ends and the start, finish and stop
     * markers, and can fit the camera to the road. It does nothing when there is no route or road.
     */
    @Override
    public void drawRoadUI(boolean moveCamera) {
        if (Utils.isNull(getRoute())) {
            return;
        }
        Road currentRoad = getRoute().getCurrentRoad();
        if (Utils.isNull(currentRoad)) {
            return;
        }
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            clearRoutesUI();
            clearRouteMarkersUI();
            // RoadManager.buildRoadOverlay turns the road's nodes into a Polyline.
            // initRoutePolyline then restyles it.
            mRoutePolyline = RoadManager.buildRoadOverlay(currentRoad);
            initRoutePolyline(mRoutePolyline, R.color.route_color, 90);
            // Connectors use the road's actual first and last points, since the computed road may
            // begin and end away from the points the user picked.
            mRouteConnectFromPolyline = createConnectPolyline(getRoute().getRouteFromPoint(),
                    ListUtils.getFirst(mRoutePolyline.getActualPoints()));
            mRouteConnectToPolyline = createConnectPolyline(ListUtils.getLast(mRoutePolyline.getActualPoints()),
                    getRoute().getRouteToPoint());
            mMapView.getOverlays().add(mRoutePolyline);
            mMapView.getOverlays().add(mRouteConnectFromPolyline);
            mMapView.getOverlays().add(mRouteConnectToPolyline);

            createRouteFromMarker(getRoute().getRouteFromPoint());
            createRouteToMarker(getRoute().getRouteToPoint());

            if (!Utils.isNull(getRoute().getStopPoints())) {
                for (GeoPoint stopPoint : getRoute().getStopPoints()) {
                    createStopMarker(stopPoint);
                }
            }

            mMapView.invalidate();
            // Fits to the road's own bounding box with animation.
            if (moveCamera) {
                moveCameraToRouteRoad(currentRoad);
            }
        }));
    }

    /** force call onCameraMove - because some updates only in this function */
    @Override
    public void forceCameraMoveUI() {
        onCameraMove();
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_map_openstreet;
    }

    /**
     * The only popup-anchor child view. Each request removes the previous one, so the map holds at
     * most one anchor at a time.
     */
    private View tempPopupMenuParentView = null;
    /** get View and set position for PopupMenu */
    protected View getTempPopupParentMenuView(GeoPoint geoPoint) {
        if (!Utils.isNull(tempPopupMenuParentView)) {
            mMapView.removeView(tempPopupMenuParentView);
        }
        tempPopupMenuParentView = new View(getContext());
        // A 1x1 view centred on the geo point, offset 0, so the popup appears at the map position
        // of the marker or long press.
        MapView.LayoutParams lp = new MapView.LayoutParams(
                1, 1, geoPoint, MapView.LayoutParams.CENTER, 0, 0);
        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        mMapView.addView(tempPopupMenuParentView, lp);

        return tempPopupMenuParentView;
    }

    public boolean isMovePOIPointStarted() {
        return mMovePOIPointStarted;
    }

    public boolean isMoveTrackPointStarted() {
        return mMoveTrackPointStarted;
    }

    /**
     * Builds bounds around the geo-marked location kept in Settings and zooms to them without
     * animation.
     */
    @Override
    public void moveCameraToGeoTrackLocation() {
        TrackLocation trackLocation = Settings.get(getContext()).getGeoMarkedLocation();
        buildCurrentBoundsByLocation(trackLocation);
        moveCameraToCurrentBounds();
    }

    /**
     * Animated fit to the road's bounding box. It does nothing without a map view or road.
     */
    @Override
    protected void moveCameraToRouteRoad(Road road) {
        if (Utils.isNullVarArgs(mMapView, road)) {
            return;
        }
        mMapView.zoomToBoundingBox(road.mBoundingBox, true);
    }

    /**
     * Fits the camera to the fragment's current track without animation, calling
     * MapOpenStreetUtils with getTrack() and getContext().
     */
    @Override
    protected void moveCameraToTrackData(Track track, boolean move, Context context) {
        MapOpenStreetUtils.moveCameraToTrackData(mMapView, getTrack(), false, getContext());
    }

    /**
     * Results that are not RESULT_OK are dropped before the switch, so even unknown request codes
     * do not reach the superclass in that case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != Activity.RESULT_OK)
        {
            return;
        }
        switch (requestCode)
        {
            // The photo pager returns the edited photo list. It is stored on the track, the photos
            // are redrawn, and an OK result is set for this screen's caller.
            case RequestCodes.REQUEST_CODE_IMAGES_PAGER:
                if (!Utils.isNull(getTrack()) && !Utils.isNull(data)) {
                    getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                    updateBitmapsUI();
                    setActivityResultOK();
                }
                break;
            // A chosen archive is handed to OfflineMapsHelper once an activity is available.
            case RequestCodes.REQUEST_BROWSE_ZIP_FILES:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        OfflineMapsHelper.loadOfflineMaps(getContext(), data, activity);
                    }
                });
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the fragment instance across configuration changes and asks for location permissions
     * as soon as an activity is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        getAvailableActivity(activity -> PermissionsLocationHelper.checkLocationPermissions(activity));
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup,
                             Bundle savedInstanceState)
    {
        super.onCreateView(layoutInflater, viewGroup, savedInstanceState);

        // The base onCreateView inflates the layout, and getContainerView returns that root for
        // the map lookup.
        View v = getContainerView();

        mMapView = v.findViewById(R.id.open_street_map);

        // The tile source is applied before configuration and overlays are set up, so the first
        // draw already uses the chosen layer.
        updateMapType();

        try {
            if (!Utils.isNull(getContext())) {
              Context appContext = getContext().getApplicationContext();
              if (!Utils.isNull(appContext)) {
                  // The osmdroid configuration is loaded from the app's default shared
                  // preferences, but only when it already reports a base path.
                  IConfigurationProvider osmConfig = Configuration.getInstance();
                  if (!Utils.isNull(osmConfig) && (!Utils.isNull(osmConfig.getOsmdroidBasePath()))) {
                      osmConfig.load(appContext, PreferenceManager.getDefaultSharedPreferences(appContext));
                  }
              }

              mScaleBarOverlay = new ScaleBarOverlay(mMapView);
              mScaleBarOverlay.setCentred(true);
              DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
              // The scale bar is offset to half the screen width, for example 540 px on a 1080 px
              // wide display, and 10 px from the top.
              mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);
              mMapView.getOverlays().add(mScaleBarOverlay);
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

        // Tiles scale with screen density. The built-in zoom buttons are hidden, so zoomIn and
        // zoomOut are the button paths, alongside pinch and fling gestures.
        mMapView.setTilesScaledToDpi(true);
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setMultiTouchControls(true);
        mMapView.setFlingEnabled(true);
        mMapView.setMaxZoomLevel((double) MAX_ZOOM_LEVEL);

        // Only the start screen gets a map-wide events overlay: a tap closes open info windows and
        // a long press opens the route menu at the pressed point.
        if (MapModes.START_SCREEN.equals(getMapMode())) {
            MapEventsReceiver receiver = new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint p) {
                    InfoWindow.closeAllInfoWindowsOn(mMapView);
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint p) {
                    View parentMenuView = getTempPopupParentMenuView(p);
                    showContextMenuRoute(p, parentMenuView);
                    return false;
                }
            };

            MapEventsOverlay overlayEvents = new MapEventsOverlay(receiver);
            mMapView.getOverlays().add(overlayEvents);
        }

        // Positions on the GPS location first. Setting mMoveMapCamera afterwards makes the first
        // track redraw move the camera to the track or POI.
        posMapToCurrentGPSLocation();
        mMoveMapCamera = true;

        onPostCreateView();

        return v;
    }

    /**
     * Opens the photo pager for the clicked marker's related object: a FlickrPhoto from the shared
     * holder, a photo of this track, or a photo of another track loaded from the database. It
     * returns false only for null, and true otherwise even when no screen opens.
     */
    public boolean onMarkerClick(final Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        getAvailableActivity(activity -> {
            if (obj instanceof FlickrPhoto) {
                FlickrPhoto flickrPhoto = (FlickrPhoto) obj;
                // The pager opens only when the holder has FlickrPhoto entries; the track UUID is
                // optional.
                if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos())
                        && !FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                    Intent intent = TrackImagesPagerActivity.newIntentFlickr(
                            !Utils.isNull(getTrack()) ? getTrack().getUUID() : null,
                            flickrPhoto.getName(),
                            getContext());
                    activity.startActivity(intent);
                }
            } else if (obj instanceof TrackPhoto) {
                TrackPhoto trackPhoto = (TrackPhoto) obj;
                // Track photos need a non-empty photo list on the current track, since the whole
                // list is passed to the pager.
                if (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles())
                        || getTrack().getPhotoFiles().isEmpty()) {
                    return;
                }
                Intent intent = TrackImagesPagerActivity.newIntent(getTrack().getUUID(),
                        (ArrayList<TrackPhoto>) getTrack().getPhotoFiles(), trackPhoto.getName(), isReadonly(),
                        getContext());
                // Started from the fragment, so the REQUEST_CODE_IMAGES_PAGER result comes back to
                // this fragment's onActivityResult.
                MapOpenStreetSupportFragment.this.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
            } else if (obj instanceof TrackPhotoAndTrackUUID) {
                TrackPhotoAndTrackUUID trackPhotoAndTrackUUID = (TrackPhotoAndTrackUUID) obj;
                // Another track's photo is resolved by loading that track from TrackDbHelper. If
                // the track is not found, nothing opens.
                Track track = TrackDbHelper.get(getContext()).getTrack(trackPhotoAndTrackUUID.getTrackUUID());
                if (Utils.isNull(track)) {
                    return;
                }
                User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                // The pager is editable only when the signed-in user owns the track; the read-only
                // flag passed is the negation.
                boolean isEditable = !Utils.isNull(currentUser) && currentUser.getUUID().equals(track.getUserUUID());
                Intent intent = TrackImagesPagerActivity.newIntent(track.getUUID(),
                        (ArrayList) track.getPhotoFiles(),
                        trackPhotoAndTrackUUID.getTrackPhoto().getName(), !isEditable, getContext());
                // Launched from the activity, not from the fragment, so the result is delivered to
                // the activity.
                activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
            }
        });
        return true;
    }

    /**
     * Forwards pause to the MapView, turns off GPS updates and stops the other-tracks search
     * before the base class pauses.
     */
    @Override
    public void onPause() {
        mMapView.onPause();
        getGPSProvider().turnOffGPSLocation();
        cancelOtherTracksOpenStreetSearchTask();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // Request code 1 is consumed here without delegation. All other codes go to the base
        // class.
        switch (requestCode)
        {
            case 1:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Resumes the MapView, applies the current layer again and runs the full bitmap and track
     * redraw. The layer menu also calls this directly after a layer change.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        updateMapType();
        updateBitmapsUI();
    }

    /**
     * The base class works out bounds for the GPS position, and this override moves the osmdroid
     * camera to them.
     */
    @Override
    protected void posMapToCurrentGPSLocation() {
        super.posMapToCurrentGPSLocation();
        moveCameraToCurrentBounds();
    }

    /**
     * Centers the map on a location with animation, on the main looper. With zoom set, it raises
     * the zoom to 14 if below it: at level 10 it zooms to 14, at level 16 it stays at 16.
     */
    @Override
    public void posMapToTrackLocation(final TrackLocation trackLocation, final boolean zoom)
    {
        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNullVarArgs(trackLocation, mMapView)) {
            return;
        }
        final GeoPoint myPosition = new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude());
        // Posting through a main-looper Handler lets callers on any thread move the camera.
        Handler handler = new Handler(getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (zoom && (mMapView.getZoomLevelDouble() < CENTER_MAP_ZOOM_LEVEL)) {
                    mMapView.getController().setZoom(CENTER_MAP_ZOOM_LEVEL);
                }
                mMapView.getController().animateTo(myPosition);
            }
        });
    }

    @Override
    public void rollbackMoveTrackPointMode() {
        switch (getMapMode())
        {
            case TRACK_POINTS_EDITOR:
                // The backup replaces the list element only when the index is still valid and the
                // coordinates differ. An unchanged point does not fire onTrackChanged.
                if (!Utils.isNull(mBackupMovePointTrackLocation)
                        && !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getTrackData())) {
                    // rollback changes
                    if ((mMoveTrackPointIndex >= 0)
                            && (mMoveTrackPointIndex < getTrack().getTrackData().size())
                            && (!mBackupMovePointTrackLocation.equals(getTrack().getTrackData().get(mMoveTrackPointIndex)))) {
                        // The backup object itself becomes the list element.
                        getTrack().getTrackData().set(mMoveTrackPointIndex, mBackupMovePointTrackLocation);
                        // callback track changed
                        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
                            mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
                        }
                    }
                }
                break;
            case POI_POINT_EDITOR:
                // The POI case compares against getPOI()'s location and restores the backup into
                // that POI.
                if (!Utils.isNull(mBackupMovePOILocation) && !Utils.isNull(getPOI())
                        && !Utils.isNull(mMovePOI)) {
                    // rollback changes
                    if (!mBackupMovePOILocation.equals(getPOI().getTrackLocation())) {
                        getPOI().setTrackLocation(mBackupMovePOILocation);
                        // callback track changed
                        if (!Utils.isNull(mOnMapSupportEditPOIPointCallback)) {
                            mOnMapSupportEditPOIPointCallback.onPOIChanged(getPOI());
                        }
                    }
                }
                break;
            // Other modes leave the move state as it is and skip the redraw.
            default:
                return;
        }
        // In both editor modes the temporary overlays are cleared and the content is redrawn,
        // whether or not anything was restored.
        clearMovingState();
        updateContentUI();
    }

    @Override
    public void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback) {
        mOnMapSupportEditPOIPointCallback = callback;
    }

    @Override
    public void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback) {
        mOnMapSupportEditTrackPointsCallback = callback;
    }

    /**
     * Public so the flag can be set from outside. The POI context menu reads it to refuse a new
     * menu while a move is active.
     */
    public void setMovePOIPointStarted(boolean movePOIPointStarted) {
        this.mMovePOIPointStarted = movePOIPointStarted;
    }

    public void setMoveTrackPointStarted(boolean moveTrackPointStarted) {
        this.mMoveTrackPointStarted = moveTrackPointStarted;
    }

    /**
     * Builds and shows the layer menu once an activity is available. The first four entries are
     * tile layers and the last three switch the map engine. The indices and the dialog live as
     * fields of the anonymous listener, so the click handlers can read them.
     */
    @Override
    protected void showMapLayersMapMenu(final int topMargin, final int endMargin) {
        getAvailableActivity(new ActivityEnabledListener() {

            // Engine-switch positions, computed in initMenu from the list size.
            int YANDEX_MAP_MENU_INDEX;
            int GOOGLE_MAP_MENU_INDEX;
            int RUSTORE_MAP_MENU_INDEX;

            ContextMenuDialogFragment menuDialogFragment;

            private void initMenu(FragmentActivity activity) {
                // The order of entries must match Settings.OpenStreetMapLayers.fromInteger for
                // positions 0 to 3, because a tile-layer click is converted by position.
                List<MenuObject> menuObjects = new ArrayList<>();
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_mapnik,
                        activity.getString(R.string.layer_default_comment) +
                                (ProtectUtils.isDebug() ? getString(R.string.layer_debug_suffix) : getString(R.string.layer_disabled_suffix))));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_topo_white,
                        activity.getString(R.string.layer_topo_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_hikebike,
                        activity.getString(R.string.layer_wikimedia_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_mapnik_offline,
                        activity.getString(R.string.layer_offline_comment) + "\n" +
                                (!StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap())
                                        ? Settings.get(getContext()).getOpenStreetOfflineCurrentMap() : activity.getString(R.string.layer_offline_not_configured))));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_yandex_map,
                        activity.getString(R.string.switch_to_yandex_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_vk,
                        activity.getString(R.string.switch_to_rustore_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_google_map,
                        activity.getString(R.string.switch_to_google_map)));

                // With seven entries the three engine-switch positions are 4, 5 and 6, so only
                // positions 0 to 3 reach the layer branch.
                YANDEX_MAP_MENU_INDEX = menuObjects.size() - 3;
                RUSTORE_MAP_MENU_INDEX = menuObjects.size() - 2;
                GOOGLE_MAP_MENU_INDEX = menuObjects.size() - 1;

                menuDialogFragment = ContextMenuDialogFragment.newInstance(
                        MenuHelper.getMenuParams(menuObjects, 56, MenuHelper.IMAGE_ITEM_SIZE_DEFAULT),
                        true, false, false, 0,
                        topMargin, endMargin,
                        0);
            }

            // An engine choice only changes the Settings value before the menu closes and
            // restarts. A layer choice stores the layer, applies it and redraws the map.
            private void onMenuItemClicked(FragmentActivity activity, int pos) {
                if (GOOGLE_MAP_MENU_INDEX == pos) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.GOOGLE_MAP);
                } else if (YANDEX_MAP_MENU_INDEX == pos) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                } else if (RUSTORE_MAP_MENU_INDEX == pos) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.RUSTORE_MAP);
                } else {
                    // The position doubles as the layer number; see the entry order in initMenu.
                    Settings.OpenStreetMapLayers mapLayer = Settings.OpenStreetMapLayers.fromInteger(pos);
                    Settings.get(getContext()).setOpenStreetMapLayer(mapLayer);
                    updateMapType();
                    MapOpenStreetSupportFragment.this.onResume();
                    updateUI();
                    // Choosing offline with no offline map configured opens the manager and
                    // returns early, so the menu is not closed and restarted.
                    if (Settings.OpenStreetMapLayers.OFFLINE.equals(mapLayer)
                            && StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap())) {
                        showOfflineMapManagerFragment(activity);
                        return;
                    }
                }
                // Reached for engine switches and for configured layers; the helper closes the
                // dialog and restarts.
                closeSelectMapMenuAndRestart(menuDialogFragment);
            }

            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                initMenu(activity);
                // A long press on the offline entry stores the offline layer and always opens the
                // manager. A long press on any other entry acts like a normal click.
                menuDialogFragment.setItemLongClickListener(new OnMenuItemLongClickListener() {
                    @Override
                    public void onMenuItemLongClick(final View clickedView, final int position) {
                        Settings.OpenStreetMapLayers mapLayer = Settings.OpenStreetMapLayers.fromInteger(position);
                        if (Settings.OpenStreetMapLayers.OFFLINE.equals(mapLayer)) {
                            Settings.get(getContext()).setOpenStreetMapLayer(mapLayer);
                            showOfflineMapManagerFragment(activity);
                        } else {
                            onMenuItemClicked(activity, position);
                        }
                    }
                });
                menuDialogFragment.setItemClickListener((clickedView, position, id) -> {
                    onMenuItemClicked(activity, position);
                });

                // The listeners are set before this check, but the dialog is never shown to a
                // finishing activity.
                if (activity.isFinishing()) {
                    return;
                }
                UIUtils.showDialog(menuDialogFragment, getParentFragmentManager(), ContextMenuDialogFragment.TAG);
            }
        });
    }

    /**
     * Redraws track data, starts the live-track timer if needed and moves to the content. If mini
     * photos are enabled, it then loads the photo thumbnails in the background into the shared
     * bitmap map.
     */
    @Override
    public void updateBitmapsUI() {
        updateTrackDataUI();

        startLiveTrackTimerIfNeed();

        moveCameraToContentData();

        // With mini photos off, only a redraw is queued; no bitmaps are loaded.
        if (!Settings.get(getContext()).isMapMiniPhotos()) {
            if (!Utils.isNull(mMapView)) {
                mMapView.postInvalidate();
            }
            return;
        }

        // load bitmaps of the track photos
        ArrayList<TrackPhoto> photos = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles())
                ? new ArrayList<>(getTrack().getPhotoFiles()) : null;

        // Only completion matters here. Failures and the comment or like callbacks are ignored.
        OnTaskFinished onTaskFinished = new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotosBackend) {
                // The second redraw lets the photo markers pick up the bitmaps now in
                // getBitmapHashMap.
                updateTrackDataUI();
                if (!Utils.isNull(mMapView)) {
                    mMapView.postInvalidate();
                }
            }

            @Override
            public void onTaskFailed(String errorMessage) {

            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) { }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) { }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {}
        };

        // The loader gets a copy of the photo list, the shared bitmap cache and the progress
        // frame.
        AsyncBitmapLoaderForMapTask task = new AsyncBitmapLoaderForMapTask(photos, getBitmapHashMap(),
                getContext(), getLoading_photos_progressbar_frame(), onTaskFinished);
        task.executeAsync();
    }

    @Override
    public void updateContentUI() {
        reloadTrackData();
    }

    /**
     * Creates the current-location marker on the first usable location, then only moves it on
     * later calls. Errors while building icons are logged as warnings and not rethrown.
     */
    @Override
    protected void updateCurrentLocationMarker(final TrackLocation location) {
        if (Utils.isNull(getContext()) || Utils.isNull(location) || Utils.isNull(mMapView)) {
            return;
        }
        try {
            if (Utils.isNull(mLocationMarker)) {
                // No marker is created when viewing an offline track, where the device position is
                // not part of the track view.
                if ((getMapMode() != MapModes.TRACK_VIEW) || getTrack().isOnline()) {
                    mLocationMarker = new CurrentLocationMarker(mMapView);
                    mLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAltitude()));
                    Bitmap currentLocationIconBitmap = null;
                    // When watching an online track, the marker shows the track owner's avatar as
                    // a 40 dp circle instead of the device location icon.
                    if (!Utils.isNull(getTrack()) && getTrack().isOnline() && (getMapMode() == MapModes.TRACK_VIEW)) {
                        // take user avatar
                        Bitmap avatarBitmap = UserAvatarHelper.getAvatarImage(
                                UserDbHelper.get(getContext()).getUserById(getTrack().getUserUUID()),
                                getContext());
                        // The avatar is copied before being cropped to a circle.
                        avatarBitmap = BitmapUtils.createCopyBitmap(avatarBitmap);
                        avatarBitmap = BitmapUtils.getCircleBitmap(avatarBitmap);
                        currentLocationIconBitmap = BitmapUtils.scaleToFitWidth(
                                avatarBitmap,
                                DpToPxAndPxToDpUtils.convertDpToPixel(40));
                    }
                    // Falls back to the circular location icon at 32 dp when no avatar bitmap was
                    // produced.
                    if (Utils.isNull(currentLocationIconBitmap)) {
                        currentLocationIconBitmap = BitmapUtils.scaleToFitWidth(
                                BitmapUtils.getCircleBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_my_location)),
                                DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    }
                    BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), currentLocationIconBitmap);
                    mLocationMarker.setIcon(iconDrawable);
                    mLocationMarker.setTitle(String.format("%s", GpsUtils.formatGoogleMap(location.getLatitude(), location.getLongitude(), true)));
                    CurrentLocationMarkerInfoWindow mCurrentLocationMarkerInfoWindow = new CurrentLocationMarkerInfoWindow(location.getLatitude(), location.getLongitude(), currentLocationIconBitmap, mMapView, getContext());
                    mLocationMarker.setInfoWindow(mCurrentLocationMarkerInfoWindow);
                    mMapView.getOverlays().add(mLocationMarker);
                    mMapView.postInvalidate();
                }
            } else {
                // Existing markers are only moved. Icon, title and info window stay as first
                // built, so the title coordinates come from the first location.
                mLocationMarker.setPosition(new GeoPoint(location.getLatitude(), location.getLongitude(), location.getAltitude()));
            }
            upLocationMarker();

        } catch (Exception e) {
            Log.w(TAG, "updateCurrentLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Removes any previous geo-marked marker and, when Settings holds a geo-marked location, adds
     * a new 32 dp marker whose click opens the geo-location menu. Without a stored location, the
     * call leaves the map with no geo marker.
     */
    @Override
    protected void updateGeoLocationMarker() {
        try {
            // Removal happens before the context check, so a stale marker is cleared even if no
            // new one can be built.
            if (!Utils.isNull(mGeoTrackLocationMarker)) {
                mMapView.getOverlays().remove(mGeoTrackLocationMarker);
                refreshMapView();
            }

            if (Utils.isNull(getContext())) {
                return;
            }

            // take data
            TrackLocation trackLocation = Settings.get(getContext()).getGeoMarkedLocation();
            if (Utils.isNull(trackLocation)) {
                return;
            }

            GeoTrackLocationMarker geoMarker = new GeoTrackLocationMarker(mMapView);
            geoMarker.setPosition(trackLocation.toGeoPoint());
            // icon
            Bitmap geoMarkerBitmap = BitmapUtils.scaleToFitWidth(
                    BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_location_2),
                    DpToPxAndPxToDpUtils.convertDpToPixel(32));
            BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), geoMarkerBitmap);
            geoMarker.setIcon(iconDrawable);
            // The click listener casts the related object back to this GeoPoint for the menu.
            geoMarker.setRelatedObject(trackLocation.toGeoPoint());
            geoMarker.setTitle(getContext().getString(R.string.menu_to_item));
            geoMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    View parentMenuView = getTempPopupParentMenuView(marker.getPosition());
                    showContextMenuGeoLocationMarker((GeoPoint) (marker.getRelatedObject()), parentMenuView);
                    return true;
                }
            });
            mGeoTrackLocationMarker = geoMarker;
            mMapView.getOverlays().add(mGeoTrackLocationMarker);
        } catch (Exception e) {
            Log.w(TAG, "updateGeoLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Redraws mode data on the UI thread, plays a sound for an online track being viewed,
     * refreshes the location marker and the sound button, then invalidates the map.
     */
    @Override
    protected void updateMapDataUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            reloadTrackData();

            // Only TRACK_VIEW with an online track triggers playSoundIfNeed.
            if (MapModes.TRACK_VIEW.equals(getMapMode())
                    && (getTrack().isOnline())) {
                playSoundIfNeed(getTrack());
            }
            updateCurrentLocationMarker((TrackLocation) null);
            upLocationMarker();
            updateSoundButtonUI();
            mMapView.invalidate();
        }));
    }

    /**
     * Applies the layer stored in Settings. The offline layer disables the MapView's data
     * connection so tiles are not downloaded, and every other layer enables it.
     */
    protected void updateMapType() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.setUseDataConnection(!Settings.OpenStreetMapLayers.OFFLINE.equals(Settings.get(getContext()).getOpenStreetMapLayer()));
        mMapView.setTileSource(getMapTileSource());
        refreshMapView();
    }

    /**
     * Runs after each camera move. It stores the visible area as the current bounds and, except in
     * the track-points editor, refreshes the bounds-based searches and the distance markers.
     */
    @Override
    public void updateOtherMapDataUI() {
        // The LatLngBounds are built from the southwest corner (south, west) and the northeast
        // corner (north, east) of the projection's box.
        BoundingBox boundingBox = mMapView.getProjection().getBoundingBox();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(boundingBox.getLatSouth(), boundingBox.getLonWest()))
                .include(new LatLng(boundingBox.getLatNorth(), boundingBox.getLonEast()));
        LatLngBounds latLngBounds = builder.build();
        // The bounds are saved only when they are not the zero bounds reported before the map has
        // a real viewport and differ from the stored ones.
        if (!latLngBounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS) && !latLngBounds.equals(getCurrentBounds())) {
            setCurrentBounds(latLngBounds);
        }
        // In the track-points editor, searches would add overlays over the editable points, so
        // only the bounds are updated there.
        if (!MapModes.TRACK_POINTS_EDITOR.equals(getMapMode())) {
            startOtherTracksSearch();
            startPOISearch();
            startFlickrSearch();
            MapOpenStreetUtils.updateDistanceMarkers(mMapView, getContext());
        }
    }

    /**
     * Stores the new FlickrPhoto list in the shared holder, replaces the map markers with one per
     * photo and hides the FlickrPhoto spinner.
     */
    @Override
    protected void updatePhotoFlickrUI(List<FlickrPhoto> flickrPhotos) {
        // The holder is updated before the view check, so onMarkerClick's pager still sees the
        // latest list when no map view exists.
        FlickrPhotosHolder.get().setFlickrPhotos(flickrPhotos);
        if (Utils.isNull(mMapView)) {
            return;
        }
        // Old markers are removed before new ones are added, so a refresh never duplicates them.
        if (!Utils.isNull(mFlickerMarkers)) {
            for (Marker marker : mFlickerMarkers) {
                marker.remove(mMapView);
            }
        }
        if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos())
                && FlickrPhotosHolder.get().getFlickrPhotos().size() > 0) {
            mFlickerMarkers = MapOpenStreetUtils.addFlickrPhotos(mMapView,
                    FlickrPhotosHolder.get().getFlickrPhotos(),
                    (marker, mapView) -> mThisForCallback.onMarkerClick(marker.getRelatedObject()),
                    getContext());
            upLocationMarker();
        }
        mMapView.postInvalidate();

        UIUtils.setVisibility(getLoadingFlickrProgressBar(), false);
    }

    /**
     * Keeps one marker per user UUID: new users get an avatar marker and known users are only
     * moved. An empty list, or no context, removes every user marker. Users missing from a
     * non-empty list keep their markers.
     */
    @Override
    public void updateUserLocationMarkers(final List<UserLocation> userLocations) {
        if (ListUtils.isEmpty(userLocations) || Utils.isNull(getContext())) {
            if (!Utils.isNull(mMapView)) {
                for (CurrentLocationMarker oldMarker : mUserLocationsMarkers.values()) {
                    mMapView.getOverlays().remove(oldMarker);
                }
                mMapView.postInvalidate();
            }
            mUserLocationsMarkers.clear();
            return;
        }
        try {
            for (final UserLocation userLocation : userLocations) {
                // The lookup key is the UUID string, the same key used by put below.
                CurrentLocationMarker marker = mUserLocationsMarkers.get(userLocation.getUserUUID().toString());
                if (Utils.isNull(marker)) {
                    marker = new CurrentLocationMarker(mMapView);
                    marker.setPosition(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAltitude()));

                    Bitmap userLocationIconBitmap = BitmapUtils.scaleToFitWidth(
                            BitmapUtils.getCircleBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(
                                    UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID()),
                                    getContext()))),
                            DpToPxAndPxToDpUtils.convertDpToPixel(40));
                    // Falls back to the 32 dp default avatar icon when no bitmap was produced from
                    // the user's avatar.
                    if (Utils.isNull(userLocationIconBitmap)) {
                        userLocationIconBitmap = BitmapUtils.scaleToFitWidth(
                                BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar),
                                DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    }
                    BitmapDrawable iconDrawable = new BitmapDrawable(getContext().getResources(), userLocationIconBitmap);
                    marker.setIcon(iconDrawable);
                    marker.setTitle(String.format("%s", GpsUtils.formatGoogleMap(userLocation.getLatitude(), userLocation.getLongitude(), true)));
                    CurrentLocationMarkerInfoWindow currentLocationMarkerInfoWindow = new CurrentLocationMarkerInfoWindow(
                            userLocation.getLatitude(), userLocation.getLongitude(),
                            userLocationIconBitmap,
                            mMapView,
                            getContext());

                    marker.setInfoWindow(currentLocationMarkerInfoWindow);

                    mMapView.getOverlays().add(marker);
                    mUserLocationsMarkers.put(userLocation.getUserUUID().toString(), marker);
                    mMapView.postInvalidate();
                } else {
                    // Moving a marker keeps its first icon and info window.
                    marker.setPosition(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAltitude()));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "updateUserLocationMarkers: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Zooms by one step through the map controller when the view and controller exist.
     */
    @Override
    protected void zoomIn() {
        if (!Utils.isNull(mMapView) && !Utils.isNull(mMapView.getController())) {
            mMapView.getController().zoomIn();
        }
    }

    @Override
    protected void zoomOut() {
        if (!Utils.isNull(mMapView) && !Utils.isNull(mMapView.getController())) {
            mMapView.getController().zoomOut();
        }
    }

}
