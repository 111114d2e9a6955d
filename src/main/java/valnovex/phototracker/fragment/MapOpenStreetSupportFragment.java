/*
 * Shows the app's map on an osmdroid MapView. It can draw the current position, other users'
 * positions, the loaded track with photo thumbnails, nearby tracks, Flickr photos, a planned route
 * and an editor for track points. What is drawn depends on the MapModes value from the base
 * fragment. onCreateView builds the map and its buttons, onResume applies the tile source and
 * starts the refresh timers, and onPause stops them. Each scroll or zoom posts
 * mRunnableOnCameraMove, which stores the visible bounds and restarts the nearby searches. To move
 * a track point, the user picks it from a point's context menu, taps the map to reposition it,
 * then commits or rolls back.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.DashPathEffect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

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
import java.util.Timer;
import java.util.TimerTask;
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

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.backend.SyncDownloadLiveTrackTask;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.contextmenu.OnMenuItemLongClickListener;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrPhotosHolder;
import valnovex.phototracker.flickr.FlickrSearchTask;
import valnovex.phototracker.flickr.OnFlickrSearchTaskCompleted;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.openstreet.CurrentLocationMarker;
import valnovex.phototracker.maps.openstreet.CurrentLocationMarkerInfoWindow;
import valnovex.phototracker.maps.openstreet.GeoTrackLocationMarker;
import valnovex.phototracker.maps.openstreet.MapOpenStreetUtils;
import valnovex.phototracker.maps.openstreet.OfflineMapsHelper;
import valnovex.phototracker.maps.openstreet.OtherTrackPolyline;
import valnovex.phototracker.maps.openstreet.OtherTrackUserMarker;
import valnovex.phototracker.maps.openstreet.OtherTracksOpenStreetSearchTask;
import valnovex.phototracker.maps.openstreet.RouteMarker;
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
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.AsyncBitmapLoaderForMapTask;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Implements LocationListener because `this` is passed to TrackerLocationServicesHelper, so GPS
 * fixes arrive in onLocationChanged. MapSupport is the set of calls the hosting screen makes on
 * the map.
 */
public class MapOpenStreetSupportFragment extends MapBaseRouteFragment implements LocationListener, MapSupport {

    /**
     * Log tag used by the catch blocks that log and swallow map setup errors.
     */
    private static final String TAG = "MapOpenStreetSupport";

    /**
     * Zoom floor used by posMapToTrackLocation when withZoom is true; it only zooms in: at zoom 10
     * the map jumps to 14, at 16 it stays at 16.
     */
    private static final double CENTER_MAP_ZOOM_LEVEL = 14;
    /**
     * Caps MapView zoom and is also the top zoom of the offline tile source, so offline tiles are
     * never requested beyond this level.
     */
    private static final int MAX_ZOOM_LEVEL = 19;

    /**
     * Both keys go into one Bundle that becomes the fragment arguments; isReadonly later reads
     * "MapBaseFragment.read_only" from it. The result of MapBaseFragment.newInstance is discarded,
     * so the map mode reaches this fragment only through whatever that call writes into the shared
     * args Bundle.
     */
    public static MapOpenStreetSupportFragment newInstance(UUID trackUUID, boolean readOnly, MapModes mapMode) {
        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackUUID);
        args.putBoolean("MapBaseFragment.read_only", readOnly);

        MapBaseFragment.newInstance(args, mapMode);

        MapOpenStreetSupportFragment fragment = new MapOpenStreetSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Overlay buttons on top of the map; each is looked up and wired once in onCreateView.
     */
    private ImageButton center_map_button;
    private ImageButton follow_me_button;
    private ImageButton zoom_in_button;
    private ImageButton zoom_out_button;
    private ImageButton map_layers;
    private ImageButton sound_button;

    /**
     * Created lazily the first time a position is known, then only repositioned; upLocationMarker
     * re-adds it so it stays above other overlays.
     */
    private CurrentLocationMarker mLocationMarker;
    /**
     * Copy of the position taken when the current location marker is first created.
     */
    private TrackLocation mPrevLocation;
    /**
     * Destination marker rebuilt from the location saved in Settings each time
     * updateGeoLocationMarker runs.
     */
    private GeoTrackLocationMarker mGeoTrackLocationMarker;

    /**
     * Track being shown; the live track timer may replace it from a background thread with a fresh
     * copy read from the database.
     */
    private Track mTrack = null;
    private PageItemContent mCurrentPageItemContent = null;
    /**
     * Thumbnail cache filled by AsyncBitmapLoaderForMapTask and read by addTrackPhotos when photo
     * markers are drawn; it lives as long as the retained fragment.
     */
    private HashMap<String, Bitmap> mBitmapHashMap = new HashMap<>();
    /**
     * At most one search of each kind runs: the previous task is cancelled before a new one
     * starts.
     */
    private FlickrSearchTask mFlickrSearchTask = null;
    private OtherTracksOpenStreetSearchTask mOtherTracksOpenStreetSearchTask = null;

    /**
     * One-shot flag: the first updateTrackDataUI after the view is built fits the camera to the
     * track, then clears it so later refreshes do not move the camera the user has panned.
     * onCreateView sets it again.
     */
    boolean mMoveMapCamera = true;

    private MapView mMapView = null;
    /**
     * Markers from the last Flickr result, kept so they can be removed before the next result is
     * drawn.
     */
    private List<Marker> mFlickerMarkers = null;

    /**
     * Button that fits the camera to the track or route; updateMoveCameraButtonState decides
     * whether it is shown.
     */
    private ImageButton move_camera = null;

    /**
     * Explicit reference to the fragment for anonymous listeners, where `this` means the listener
     * itself.
     */
    private final MapOpenStreetSupportFragment mThisForCallback = this;

    /**
     * Host callback told about point edits and about entering move mode; every use checks it for
     * null.
     */
    private OnMapSupportCallback mOnMapSupportCallback;

    /**
     * Progress overlays for thumbnail loading, Flickr search and nearby-track search.
     */
    private ViewGroup loading_flickr_photos_progressbar_frame;
    private ViewGroup loading_photos_progressbar_frame;
    private ViewGroup loading_tracks_progressbar_frame;

    /**
     * Invisible 1x1 view placed at a map position to anchor popup menus; only one exists at a time
     * because each new anchor replaces the previous one.
     */
    private View tempPopupMenuParentView = null;

    /**
     * Move-point state: the marker being moved, the line to its neighbours, a backup copy for
     * rollback, the index into track data (-1 when idle) and a flag that blocks new point menus
     * while a move is open.
     */
    private Marker mMoveTrackPointMarker;
    private Polyline mMoveTrackPointPolyline;
    private TrackLocation mBackupMovePointTrackLocation;
    private int mMoveTrackPointIndex;
    private boolean mMoveTrackPointStarted = false;

    /**
     * Road line plus two dashed connectors that join the requested start and end points to the
     * ends of the road.
     */
    private Polyline mRoutePolyline;
    private Polyline mRouteConnectFromPolyline;
    private Polyline mRouteConnectToPolyline;

    /**
     * Route start, end and stop markers, kept so clearRouteMarkersUI can take them off the map.
     */
    private RouteMarker mRouteFromMarker;
    private RouteMarker mRouteToMarker;
    private List<RouteMarker> mStopMarkers;

    private ScaleBarOverlay mScaleBarOverlay;

    /**
     * Tap receiver that exists only while a point is being moved; each tap relocates that point.
     */
    private MapEventsOverlay mMoveTrackPointReceiverOverlay;

    /**
     * One marker per other user, keyed by the user UUID string, so repeated updates move the
     * existing marker instead of adding another.
     */
    private final HashMap<String, CurrentLocationMarker> mUserLocationsMarkers = new HashMap<>();


    /**
     * Posted on the MapView, so it runs on the UI thread after pending layout. It converts the
     * visible osmdroid BoundingBox to LatLngBounds, which is the form the base fragment stores.
     * Zero bounds, such as those reported before the map has a size, are not stored, and neither
     * are bounds equal to the stored ones.
     */
    private final Runnable mRunnableOnCameraMove = () -> {
        BoundingBox boundingBox = mMapView.getProjection().getBoundingBox();

        // The two corners are (south, west) and (north, east); the builder yields the box spanning
        // them.
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
        boundsBuilder.include(new LatLng(boundingBox.getLatSouth(), boundingBox.getLonWest()));
        boundsBuilder.include(new LatLng(boundingBox.getLatNorth(), boundingBox.getLonEast()));
        LatLngBounds bounds = boundsBuilder.build();

        if (!bounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS) && !bounds.equals(getCurrentBounds())) {
            setCurrentBounds(bounds);
        }

        // In the points editor, nearby tracks, Flickr photos and distance markers are not
        // refreshed, so only the editable points respond to taps.
        if(!MapModes.TRACK_POINTS_EDITOR.equals(getMapMode())) {
            startOtherTracksSearch();
            startFlickrSearch();
            MapOpenStreetUtils.updateDistanceMarkers(mMapView, getContext());
        }
    };

    /**
     * Page context handed to the nearby-tracks search task.
     */
    public PageItemContent getCurrentPageItemContent() {
        return mCurrentPageItemContent;
    }

    @Override
    public void setCurrentPageItemContent(PageItemContent currentPageItemContent) {
        mCurrentPageItemContent = currentPageItemContent;
    }

    /**
     * Progress overlay shown while a live track download runs; showLiveProgress toggles it.
     */
    private ViewGroup loading_progressbar3_frame;

    @Override
    public void setMapSupportCallback(OnMapSupportCallback callback) {
        mOnMapSupportCallback = callback;
    }

    private int getLayoutResourceId() {
        return R.layout.fragment_map_openstreet;
    }

    /**
     * Visible when a track is loaded, or on the start screen when a route with computed roads
     * exists.
     */
    @Override
    public void updateMoveCameraButtonState() {
        UIUtils.setVisibility(move_camera, !Utils.isNull(getTrack()) || (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists()));
    }

    /**
     * Taps already wrote the new coordinates into the track data, so committing only removes the
     * move overlays and redraws the points.
     */
    @Override
    public void commitMoveTrackPointMode() {
        clearMovingState();
        updateTrackUI();
    }

    /**
     * Restores the backup only when the index still lies inside the track data and the point
     * differs from it, then tells the host. Example: moving point 3 mutates element 3 in place, so
     * it no longer equals the backup and set(3, backup) puts the old coordinates back.
     */
    @Override
    public void rollbackMoveTrackPointMode() {
        if (!Utils.isNull(mBackupMovePointTrackLocation) && !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getTrackData())) {
            if (mMoveTrackPointIndex >= 0 && mMoveTrackPointIndex < getTrack().getTrackData().size()) {
                if (!mBackupMovePointTrackLocation.equals(getTrack().getTrackData().get(mMoveTrackPointIndex))) {
                    getTrack().getTrackData().set(mMoveTrackPointIndex, mBackupMovePointTrackLocation);
                    if (!Utils.isNull(mOnMapSupportCallback)) {
                        mOnMapSupportCallback.onTrackChanged(getTrack());
                    }
                }
            }
        }
        clearMovingState();
        updateTrackUI();
    }

    /**
     * Stores the track and refreshes the move-camera button; redrawing is left to updateTrackUI or
     * updateBitmapsUI.
     */
    @Override
    public void setTrack(Track track) {
        mTrack = track;
        updateMoveCameraButtonState();
    }

    public Track getTrack() {
        return mTrack;
    }

    @Override
    public void updateTrackUI() {
        reloadTrackData();
    }

    /**
     * Redraws the track and restarts the live timer when it applies. When mini photos are enabled,
     * it also loads thumbnails into mBitmapHashMap in the background and redraws once they arrive.
     * With mini photos off, only an invalidate is needed.
     */
    @Override
    public void updateBitmapsUI() {
        updateTrackDataUI();
        startLiveTrackTimerIfNeed();

        if (!Settings.get(getContext()).isMapMiniPhotos()) {
            mMapView.postInvalidate();
            return;
        }

        List<TrackPhoto> photos = null;
        if (!Utils.isNull(getTrack())) {
            // The loader gets its own copy of the photo list; the list stays null when no track is
            // loaded.
            photos = new ArrayList<>(getTrack().getPhotoFiles());
        }
        new AsyncBitmapLoaderForMapTask(photos, mBitmapHashMap, getContext(), loading_photos_progressbar_frame,
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(Track track) {
                        updateTrackDataUI();
                        mMapView.postInvalidate();
                    }

                    // A failed load leaves the map as drawn; the loader receives the progress
                    // frame to show and hide itself.
                    @Override
                    public void onTaskFailed(String error) {
                    }

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> comments) { }

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> likes) { }

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> like) { }
                }).executeAsync();
    }

    /**
     * Clears route state in the base fragment, then removes the route markers and lines from the
     * map.
     */
    @Override
    public void clearRoutes() {
        super.clearRoutes();
        clearRouteMarkersUI();
        clearRoutesUI();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: the tile source is set before the scale bar. Gestures and the zoom limit
        // are configured next. The long-press receiver is added only on the start screen, and the
        // initial camera position is set last.
        View v = layoutInflater.inflate(getLayoutResourceId(), container, false);

        mMapView = v.findViewById(R.id.open_street_map);

        updateMapType();

        // scale bar
        try {
            // The osmdroid configuration is loaded from the default SharedPreferences only when
            // its base path is known. Any exception here is logged and the map continues without a
            // scale bar.
            if (!Utils.isNull(getContext())) {
                final Context applicationContext = getContext().getApplicationContext();
                if (!Utils.isNull(applicationContext)) {
                    final IConfigurationProvider osmConfig = Configuration.getInstance();
                    if (!Utils.isNull(osmConfig) && !Utils.isNull(osmConfig.getOsmdroidBasePath())) {
                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
                        osmConfig.load(applicationContext, sharedPreferences);
                    }
                }
                mScaleBarOverlay = new ScaleBarOverlay(mMapView);
                mScaleBarOverlay.setCentred(true);
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                // Centred bar offset by half the screen width and 10 px from the top edge.
                mScaleBarOverlay.setScaleBarOffset(dm.widthPixels/2, 10);
                mMapView.getOverlays().add(mScaleBarOverlay);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        mMapView.setTilesScaledToDpi(true);

        // The built-in zoom controls are hidden because zoom_in_button and zoom_out_button replace
        // them.
        mMapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mMapView.setMultiTouchControls(true);
        mMapView.setFlingEnabled(true);
        mMapView.setMaxZoomLevel((double) MAX_ZOOM_LEVEL);

        MapModes mapMode = getMapMode();
        // On the start screen, a long press opens the route context menu anchored at the pressed
        // point. Returning false leaves the event for other overlays.
        if (MapModes.START_SCREEN.equals(mapMode)) {
            MapEventsReceiver mReceiver = new MapEventsReceiver() {
                @Override
                public boolean singleTapConfirmedHelper(GeoPoint p) {
                    return false;
                }

                @Override
                public boolean longPressHelper(GeoPoint p) {
                    View anchorView = getTempPopupParentMenuView(p);
                    showContextMenuRoute(p, anchorView);
                    return false;
                }
            };
            MapEventsOverlay overlayEvents = new MapEventsOverlay(mReceiver);
            mMapView.getOverlays().add(overlayEvents);
        }

        // All progress overlays start hidden and are shown only while their task runs.
        loading_photos_progressbar_frame = v.findViewById(R.id.loading_photos_progressbar_frame);
        UIUtils.setVisibility(loading_photos_progressbar_frame, false);
        loading_flickr_photos_progressbar_frame = v.findViewById(R.id.loading_flickr_photos_progressbar_frame);
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
        loading_tracks_progressbar_frame = v.findViewById(R.id.loading_tracks_progressbar_frame);
        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
        loading_progressbar3_frame = v.findViewById(R.id.loading_progressbar3_frame);
        UIUtils.setVisibility(loading_progressbar3_frame, false);

        center_map_button = v.findViewById(R.id.center_map_button);
        center_map_button.setOnClickListener(dv -> centerMapOnCurrentLocation());

        // The button's selected state mirrors the follow-me flag. Turning the flag on also centres
        // the map at once instead of waiting for the next fix.
        follow_me_button = v.findViewById(R.id.follow_me_button);
        follow_me_button.setSelected(isFollowMeMap());
        follow_me_button.setOnClickListener(dv -> {
            setFollowMeMap(!isFollowMeMap());
            if (isFollowMeMap()) {
                centerMapOnCurrentLocation();
            }
            follow_me_button.setSelected(isFollowMeMap());
        });
        zoom_in_button = v.findViewById(R.id.zoom_in_button);
        zoom_in_button.setOnClickListener(dv -> {
            mMapView.getController().zoomIn();
        });
        zoom_out_button = v.findViewById(R.id.zoom_out_button);
        zoom_out_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMapView.getController().zoomOut();
            }
        });
        map_layers = v.findViewById(R.id.map_layers);
        // Posted so the button has been laid out before its screen position is read. The menu is
        // then opened 20 dp below the button's top with 2 dp end padding.
        map_layers.setOnClickListener(dv -> {
            map_layers.post(() -> {
                int[] screenLocation = new int[2];
                map_layers.getLocationOnScreen(screenLocation);
                int paddingEnd = DpToPxAndPxToDpUtils.convertDpToPixel(2);
                int paddingTop = screenLocation[1] + DpToPxAndPxToDpUtils.convertDpToPixel(20);
                showMapLayersMapMenu(paddingTop, paddingEnd);
            });
        });
        move_camera = v.findViewById(R.id.move_camera);
        updateMoveCameraButtonState();
        // The layout may lack this button, hence the null check. On the start screen with road
        // data, the camera fits the route road; otherwise it fits the whole track.
        if (!Utils.isNull(move_camera)) {
            move_camera.setOnClickListener(dv -> {
                if (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists()) {
                    moveCameraToRouteRoadUI();
                } else {
                    MapOpenStreetUtils.moveCameraToTrackData(mMapView, getTrack(), true, getContext());
                }
            });
        }
        sound_button = v.findViewById(R.id.sound_button);
        updateSoundButtonUI();
        // The sound toggle is stored in Settings, so it persists across sessions; the button's
        // selected state is re-read after each toggle.
        sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        sound_button.setOnClickListener(dv -> {
            Settings.get(getContext()).setSoundOnMap(!Settings.get(getContext()).isSoundOnMap());
            sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        });

        // Sets the first camera position from the current GPS fix, or from the stored bounds when
        // no fix is available.
        updateMapAsyncCurrentLocation();

        // Set here so the first track drawn after the view is created fits the camera.
        mMoveMapCamera = true;

        return v;
    }

    /**
     * Visibility depends on the mode and on whether the track is online, so it is re-evaluated on
     * each periodic refresh.
     */
    private void updateSoundButtonUI() {
        if (Utils.isNull(sound_button)) {
            return;
        }
        // visible for a viewed track, or for a recorded track that is online
        boolean soundButtonVisible = MapModes.TRACK_VIEW.equals(getMapMode())
                || (MapModes.TRACK_RECORD.equals(getMapMode()) && !Utils.isNull(getTrack()) && getTrack().isOnline());
        sound_button.setVisibility(soundButtonVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the map-layer menu once an activity is available. The first four positions are OSM
     * layers, mapped through Settings.OpenStreetMapLayers.fromInteger(position), so their order
     * must match that mapping. The last two items switch to the Google or Yandex map engine.
     */
    public void showMapLayersMapMenu(int paddingTop, int paddingEnd) {
        getAvailableActivity(new ActivityEnabledListener() {

            ContextMenuDialogFragment menuDialogFragment;
            int GOOGLE_MAP_MENU_INDEX;
            int YANDEX_MAP_MENU_INDEX;

            private void initMenu(FragmentActivity activity) {
                List<MenuObject> menuObjects = new ArrayList<>();
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_mapnik, activity.getString(R.string.layer_default_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_topo_white, activity.getString(R.string.layer_topo_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_hikebike, activity.getString(R.string.layer_wikimedia_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_mapnik_offline, activity.getString(R.string.layer_offline_comment) +
                        "\n" + (!StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap())
                        ? Settings.get(getContext()).getOpenStreetOfflineCurrentMap()
                        : activity.getString(R.string.layer_offline_not_configured))));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_google_map, activity.getString(R.string.switch_to_google_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, activity.getString(R.string.switch_to_yandex_map)));

                // The indexes come from the list size, so the engine items are always the last
                // two: with six items, GOOGLE_MAP_MENU_INDEX is 4 and YANDEX_MAP_MENU_INDEX is 5.
                GOOGLE_MAP_MENU_INDEX = menuObjects.size() - 2;
                YANDEX_MAP_MENU_INDEX = menuObjects.size() - 1;

                final int menuSize = 56;
                menuDialogFragment = ContextMenuDialogFragment.newInstance(MenuHelper.getMenuParams(menuObjects, menuSize, MenuHelper.IMAGE_ITEM_SIZE_DEFAULT),
                        true, false, false, 0, paddingTop, paddingEnd, 0);
            }

            // A layer pick is applied to the live map at once. If the offline layer is chosen with
            // no offline map configured, the selection dialog opens and the method returns before
            // dismissing the menu or restarting. Every other path flags the result as needing a
            // restart, closes the menu, removes this fragment and recreates the activity.
            private void onMenuItemClicked(final FragmentActivity activity, int position) {
                if (position == GOOGLE_MAP_MENU_INDEX) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.GOOGLE_MAP);
                } else if (position == YANDEX_MAP_MENU_INDEX) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                } else {
                    Settings.OpenStreetMapLayers openStreetMapLayer = Settings.OpenStreetMapLayers.fromInteger(position);
                    Settings.get(getContext()).setOpenStreetMapLayer(openStreetMapLayer);
                    updateMapType();
                    onResume();
                    updateUI();
                    if (Settings.OpenStreetMapLayers.OFFLINE.equals(openStreetMapLayer) &&
                            StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap())) {
                        showOfflineMapSelectDialog(activity);
                        return;
                    }
                }
                setActivityResultOKNeedRestart();
                menuDialogFragment.dismiss();
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).removeFragment(mThisForCallback);
                }
                activity.recreate();
            }

            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                initMenu(activity);
                menuDialogFragment.setItemLongClickListener(new OnMenuItemLongClickListener() {
                    @Override
                    public void onMenuItemLongClick(View clickedView, int position) {
                        // A long press on the offline item always opens the map selection dialog,
                        // even when a map is already set, so the user can choose another. Long
                        // presses on other items behave like clicks.
                        Settings.OpenStreetMapLayers openStreetMapLayer = Settings.OpenStreetMapLayers.fromInteger(position);
                        if (Settings.OpenStreetMapLayers.OFFLINE.equals(openStreetMapLayer)) {
                            Settings.get(getContext()).setOpenStreetMapLayer(openStreetMapLayer);
                            showOfflineMapSelectDialog(activity);
                        } else {
                            onMenuItemClicked(activity, position);
                        }
                    }
                });
                menuDialogFragment.setItemClickListener((view, position, menuItemObject) -> onMenuItemClicked(activity, position));
                // The menu is not shown once the activity is finishing.
                if (activity.isFinishing()) return;
                UIUtils.showDialog(menuDialogFragment, getParentFragmentManager(), ContextMenuDialogFragment.TAG);
            }
        });
    }

    /**
     * Only successful results are handled. A file result loads offline maps from the returned
     * data. A photo pager result replaces the track's photo list with the edited one, redraws it
     * and marks the fragment result OK for the host.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_READ_FILE_CODE:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(final FragmentActivity activity) {
                        OfflineMapsHelper.loadOfflineMaps(getContext(), data, activity);
                    }
                });
                break;
            case REQUEST_TRACK_IMAGES:
                if (!Utils.isNull(getTrack()) && !Utils.isNull(data)) {
                    getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                    updateBitmapsUI();
                    setActivityResultOK();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Provider status callbacks are ignored; only position updates are used.
     */
    @Override
    public void onStatusChanged(String provider, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onLocationChanged(Location location) {
        updateCurrentLocationMarker(location);
    }

    /**
     * The position source depends on the mode. Recording uses the GPS fix, or the last track point
     * when no fix is given. The start screen uses only the GPS fix. Track view uses only the last
     * track point. Other modes yield nothing and return early. updateMapDataUI passes null so that
     * only the track-based positions apply.
     */
    private void updateCurrentLocationMarker(Location location) {
        TrackLocation trackLocation = null;
        MapModes mapMode = getMapMode();
        switch (mapMode) {
            case TRACK_RECORD:
                if (!Utils.isNull(location)) {
                    trackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
                }
                if (Utils.isNull(trackLocation) && !Utils.isNull(getTrack())) {
                    trackLocation = getTrack().getLastTrackItem();
                }
                break;
            case START_SCREEN:
                if (!Utils.isNull(location)) {
                    trackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
                }
                break;
            case TRACK_VIEW:
                if (!Utils.isNull(getTrack())) {
                    trackLocation = getTrack().getLastTrackItem();
                }
                break;
        }

        if (Utils.isNull(getContext()) || Utils.isNull(trackLocation)) {
            return;
        }

        // In TRACK_VIEW, trackLocation can only be non-null when a track is loaded, so getTrack()
        // is non-null here. There the marker is created only for online tracks.
        if (Utils.isNull(mLocationMarker)) {
            if (mapMode != MapModes.TRACK_VIEW || getTrack().isOnline()) {
                mLocationMarker = new CurrentLocationMarker(mMapView);
                mLocationMarker.setPosition(new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude(), trackLocation.getAltitude()));
                Bitmap bitmap = null;
                // For an online viewed track, the icon is the owner's avatar as a 40 dp circle.
                // Otherwise, or when no avatar bitmap results, the icon is the my-location image
                // as a 32 dp circle.
                if (!Utils.isNull(getTrack()) && getTrack().isOnline() && mapMode == MapModes.TRACK_VIEW) {
                    User user = UserDbHelper.get(getContext()).getUserById(getTrack().getUserUUID());
                    bitmap = UserAvatarHelper.getAvatarImage(user, getContext());
                    bitmap = BitmapUtils.createCopyBitmap(bitmap);
                    bitmap = BitmapUtils.getCircleBitmap(bitmap);
                    Bitmap smallBitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(40));
                    bitmap = smallBitmap;
                }

                if (Utils.isNull(bitmap)) {
                    bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_my_location);
                    bitmap = BitmapUtils.getCircleBitmap(bitmap);
                    Bitmap smallBitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    bitmap = smallBitmap;
                }

                BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), bitmap);
                mLocationMarker.setIcon(icon);
                mLocationMarker.setTitle(String.format("%s", GpsUtils.formatGoogleMap(trackLocation.getLatitude(), trackLocation.getLongitude(), true)));
                // The info window gets the same bitmap and coordinates as the marker, so tapping
                // it shows the position where the marker was created.
                CurrentLocationMarkerInfoWindow cw = new CurrentLocationMarkerInfoWindow(trackLocation.getLatitude(), trackLocation.getLongitude(), bitmap, mMapView, getContext());
                mLocationMarker.setInfoWindow(cw);
                mMapView.getOverlays().add(mLocationMarker);
                mMapView.postInvalidate();
                mPrevLocation = new TrackLocation(trackLocation);
            }
        } else {
            // An existing marker is only moved; its icon, title and info window keep their
            // creation values.
            mLocationMarker.setPosition(new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude(), trackLocation.getAltitude()));
        }

        // Follow-me pans without changing zoom, so the user's chosen zoom survives each update.
        if(isFollowMeMap())
            posMapToTrackLocation(trackLocation, false);
    }

    /**
     * Null locations are ignored. With withZoom, the map zooms in to CENTER_MAP_ZOOM_LEVEL only if
     * it is further out, then animates to the point.
     */
    @Override
    public void posMapToTrackLocation(TrackLocation trackLocation, boolean withZoom) {
        if (Utils.isNull(trackLocation)) {
            return;
        }
        GeoPoint geoPoint = new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude());
        if (withZoom) {
            if (mMapView.getZoomLevelDouble() < CENTER_MAP_ZOOM_LEVEL)
                mMapView.getController().setZoom(CENTER_MAP_ZOOM_LEVEL);
        }
        mMapView.getController().animateTo(geoPoint);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // request code 1 is consumed here
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The retained instance keeps the track, bitmap cache and markers across configuration
     * changes. Location permissions are checked once an activity is available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                PermissionsLocationHelper.checkLocationPermissions(activity);
            }
        });
    }

    /**
     * Expects onCreateView to have set mMapView. updateBitmapsUI also restarts the live track
     * timer, and the destination marker is rebuilt because Settings may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        updateMapType();
        updateBitmapsUI();
        startTrackTimerUIIfNeed();
        updateGeoLocationMarker();
    }

    /**
     * Stops the GPS updates registered with this listener, the nearby-track search and both timers
     * before the base pause.
     */
    @Override
    public void onPause() {
        mMapView.onPause();
        TrackerLocationServicesHelper.turnOffGPSLocation(getContext(), this);
        cancelOtherTracksOpenStreetSearchTask();
        stopLiveTrackTimer();
        stopTrackTimerUI();
        super.onPause();
    }

    /**
     * An empty or null list, or a detached fragment, removes every user marker. Otherwise new
     * users get a marker and known users are moved. Users missing from a non-empty list keep their
     * current marker.
     */
    @Override
    public void updateUserLocationMarkers(List<UserLocation> userLocations) {
        if (ListUtils.isEmpty(userLocations) || Utils.isNull(getContext())) {
            for (CurrentLocationMarker marker : mUserLocationsMarkers.values()) {
                mMapView.getOverlays().remove(marker);
            }
            mMapView.postInvalidate();
            mUserLocationsMarkers.clear();
            return;
        }
        for (UserLocation userLocation : userLocations) {
            CurrentLocationMarker locationMarker = mUserLocationsMarkers.get(userLocation.getUserUUID().toString());
            if (Utils.isNull(locationMarker)) {
                locationMarker = new CurrentLocationMarker(mMapView);
                locationMarker.setPosition(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAltitude()));

                // The user's avatar is shown as a 40 dp circle. If that yields no bitmap, the
                // generic avatar is scaled to 32 dp width without circling.
                User user = UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID());
                Bitmap bitmap = UserAvatarHelper.getAvatarImage(user, getContext());
                Bitmap createdBitmap = BitmapUtils.createCopyBitmap(bitmap);
                Bitmap userLocationBitmap = BitmapUtils.getCircleBitmap(createdBitmap);
                Bitmap smallBitmap = BitmapUtils.scaleToFitWidth(userLocationBitmap, DpToPxAndPxToDpUtils.convertDpToPixel(40));
                userLocationBitmap = smallBitmap;

                if (Utils.isNull(userLocationBitmap)) {
                    userLocationBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar);
                    Bitmap smallBitmap1 = BitmapUtils.scaleToFitWidth(userLocationBitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    userLocationBitmap = smallBitmap1;
                }

                BitmapDrawable icon = new BitmapDrawable(getContext().getResources(), userLocationBitmap);
                locationMarker.setIcon(icon);
                locationMarker.setTitle(String.format("%s", GpsUtils.formatGoogleMap(userLocation.getLatitude(), userLocation.getLongitude(), true)));
                CurrentLocationMarkerInfoWindow cw = new CurrentLocationMarkerInfoWindow(userLocation.getLatitude(), userLocation.getLongitude(), userLocationBitmap, mMapView, getContext());
                locationMarker.setInfoWindow(cw);
                mMapView.getOverlays().add(locationMarker);
                mUserLocationsMarkers.put(userLocation.getUserUUID().toString(), locationMarker);
                mMapView.postInvalidate();
            } else {
                locationMarker.setPosition(new GeoPoint(userLocation.getLatitude(), userLocation.getLongitude(), userLocation.getAltitude()));
            }
        }
    }

    /**
     * Dispatches on the type of the marker's related object. A Flickr photo opens the pager over
     * the Flickr results, but only when the holder has photos. A photo of this track opens the
     * pager for a result, with the fragment's read-only flag. A photo from another track opens
     * that track from the database, editable only when the current user owns it. Any non-null item
     * returns true, even when nothing opens.
     */
    public boolean onMarkerClick(Object item) {
        if (item == null) {
            return false;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (item instanceof FlickrPhoto) { // click on Flickr photo
                    FlickrPhoto photo = (FlickrPhoto) item;
                    if ((!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos())) && (!FlickrPhotosHolder.get().getFlickrPhotos().isEmpty())) {
                        Intent intent = TrackImagesPagerActivity.newIntentFlickr((!Utils.isNull(getTrack())) ? getTrack().getUUID() : null, photo.getName(), getContext());
                        activity.startActivity(intent);
                    }
                } else if (item instanceof TrackPhoto) { // click on local photo
                    TrackPhoto photo = (TrackPhoto) item;
                    if ((!Utils.isNull(getTrack())) && (!Utils.isNull(getTrack().getPhotoFiles())) && (!getTrack().getPhotoFiles().isEmpty())) {
                        // The cast requires getPhotoFiles to return an ArrayList; any other List
                        // type would throw ClassCastException.
                        ArrayList<TrackPhoto> trackPhotoList = (ArrayList<TrackPhoto>) getTrack().getPhotoFiles();
                        Intent intent = TrackImagesPagerActivity.newIntent(getTrack().getUUID(), trackPhotoList, photo.getName(), isReadonly(), getContext());
                        activity.startActivityForResult(intent, REQUEST_TRACK_IMAGES);
                    }
                } else if (item instanceof TrackPhotoAndTrackUUID) { // click on other track photo
                    TrackPhotoAndTrackUUID photoAndTrackUUID = (TrackPhotoAndTrackUUID) item;
                    Track usrTrack = TrackDbHelper.get(getContext()).getTrack(photoAndTrackUUID.getTrackUUID());
                    if (!Utils.isNull(usrTrack)) {
                        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                        boolean isReadOnly = true;
                        if ((!Utils.isNull(currentUser)) && (currentUser.getUUID().equals(usrTrack.getUserUUID()))) {
                            isReadOnly = false;
                        }
                        ArrayList<TrackPhoto> trackPhotoList = (ArrayList<TrackPhoto>) usrTrack.getPhotoFiles();
                        Intent intent = TrackImagesPagerActivity.newIntent(usrTrack.getUUID(), trackPhotoList, photoAndTrackUUID.getTrackPhoto().getName(), isReadOnly, getContext());
                        activity.startActivityForResult(intent, REQUEST_TRACK_IMAGES);
                    }
                }


            }
        });
        return true;
    }

    /**
     * Stops any running live timer first, so at most one exists. A new one starts only for an
     * online track viewed in TRACK_VIEW.
     */
    private void startLiveTrackTimerIfNeed() {
        stopLiveTrackTimer();
        if (Utils.isNull(getTrack()) || (!getTrack().isOnline()) || (!MapModes.TRACK_VIEW.equals(getMapMode()))) {
            return;
        }
        startLiveTrackTimer();
    }

    private void startLiveTrackTimer() {
        mLiveTrackTimer = new Timer();
        // Runs on the Timer thread. A successful download is written to the database in
        // TRACK_VIEW, and mTrack is reloaded from there. Redrawing is left to the 10-second UI
        // timer, while a failure triggers an immediate redraw of what is stored.
        mLiveTrackTimerTask = new TimerTask() {
            public void run() {
                showLiveProgress(true);
                new SyncDownloadLiveTrackTask(mTrack.getUUID(), getContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(Track downloadTrack) {
                        if (Utils.isNull(downloadTrack)) {
                            showLiveProgress(false);
                            return;
                        }
                        if (MapModes.TRACK_VIEW.equals(getMapMode())) {
                            TrackDbHelper trackDbHelper = TrackDbHelper.get(getContext());
                            trackDbHelper.updateLiveTrack(downloadTrack);
                            mTrack = trackDbHelper.getTrack(downloadTrack.getUUID());
                        }
                        showLiveProgress(false);
                    }

                    @Override
                    public void onTaskFailed(String error) {
                        showLiveProgress(false);
                        updateMapDataUI();
                    }
                }).executeAsync();
            }
        };
        // The setting is in minutes: 0.5 gives 0.5 × 1000 × 60 = 30000 ms. Timer.schedule throws
        // IllegalArgumentException for a period of zero or less, so the setting must be positive.
        long liveTrackTimerDelay = (long)(Settings.get(getContext()).getDownloadOnlineInterval() * 1000.0 * 60.0);
        mLiveTrackTimer.schedule(mLiveTrackTimerTask, 1000, liveTrackTimerDelay); // first run after one second, then once per download interval (minutes)
    }

    /**
     * With the feature off, it hides the progress overlay and removes the other tracks' lines and
     * user markers. With it on, it cancels the previous search and starts a new one over the
     * stored bounds. Marker taps are routed to onMarkerClick, and the completion callback hides
     * the progress overlay. Nothing starts when no bounds are stored.
     */
    private void startOtherTracksSearch() {
        if(!isShowOtherTracks()) {
            UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
            for (Overlay overlay : mMapView.getOverlays()) {
                if ((overlay instanceof OtherTrackPolyline) || (overlay instanceof OtherTrackUserMarker)) {
                    mMapView.getOverlays().remove(overlay);
                }
            }
            return;
        }
        cancelOtherTracksOpenStreetSearchTask();
        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);

        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(loading_tracks_progressbar_frame, true);
            mOtherTracksOpenStreetSearchTask = new OtherTracksOpenStreetSearchTask(mMapView, getTrack(), this,
                    getCurrentPageItemContent(), getContext(), (marker, mapView) -> mThisForCallback.onMarkerClick(marker.getRelatedObject()),
                    () -> UIUtils.setVisibility(loading_tracks_progressbar_frame, false));
            mOtherTracksOpenStreetSearchTask.executeAsync(getCurrentBounds());
        }

    }

    /**
     * Cancels with interruption and drops the reference, so a later search always starts a fresh
     * task.
     */
    private void cancelOtherTracksOpenStreetSearchTask() {
        if (!Utils.isNull(mOtherTracksOpenStreetSearchTask)) {
            mOtherTracksOpenStreetSearchTask.cancel(true);
            mOtherTracksOpenStreetSearchTask = null;
        }
    }

    /**
     * With Flickr off, passing null clears both the shared holder and the markers. Otherwise the
     * running query is cancelled and a new one searches the stored box by its south-west and
     * north-east corners. A finished task clears its field; a cancelled one only hides the
     * progress overlay.
     */
    private void startFlickrSearch() {
        if(!isFlickrShowPhotos()) {
            updatePhotoFlickrUI(null);
            return;
        }
        if (!Utils.isNull(mFlickrSearchTask)) {
            mFlickrSearchTask.cancel(true);
            mFlickrSearchTask = null;
        }

        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, true);
            mFlickrSearchTask = new FlickrSearchTask(getContext(), new OnFlickrSearchTaskCompleted() {
                @Override
                public void onTaskCompleted(List<FlickrPhoto> photos) {
                    updatePhotoFlickrUI(photos);
                    mFlickrSearchTask = null;
                }

                @Override
                public void onTaskCancelled() {
                    UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
                }
            });
            mFlickrSearchTask.executeAsync(new LatLng[]{
                    getCurrentBounds().southwest,
                    getCurrentBounds().northeast});
        }
    }

    /**
     * The holder is updated even when the map is gone, since the photo pager reads the Flickr list
     * from it. Old markers are removed before new ones are added, and the location marker is
     * raised above them.
     */
    private void updatePhotoFlickrUI(List<FlickrPhoto> photos) {
        FlickrPhotosHolder.get().setFlickrPhotos(photos);
        if (Utils.isNull(mMapView)) {
            return;
        }
        // первоначальное обновление данных Flickr, удаление старых маркеров
        if (!Utils.isNull(mFlickerMarkers)) {
            for (Marker marker : mFlickerMarkers) {
                marker.remove(mMapView);
            }
        }
        // добавление новых маркеров
        if ((!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos())) && (FlickrPhotosHolder.get().getFlickrPhotos().size() > 0)) {
            mFlickerMarkers = MapOpenStreetUtils.addFlickrPhotos(mMapView, FlickrPhotosHolder.get().getFlickrPhotos(), (marker, mapView) -> mThisForCallback.onMarkerClick(marker.getRelatedObject()), getContext());
            upLocationMarker();
        }
        mMapView.postInvalidate();

        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
    }

    /**
     * Cancelling the task and the timer stops further runs; startLiveTrackTimer always creates new
     * objects, so the cancelled ones are never reused.
     */
    private void stopLiveTrackTimer() {
        if (!Utils.isNull(mLiveTrackTimerTask)) {
            mLiveTrackTimerTask.cancel();
        }
        if (!Utils.isNull(mLiveTrackTimer)) {
            mLiveTrackTimer.cancel();
            mLiveTrackTimer = null;
        }
    }

    private Timer mLiveTrackTimer;
    private TimerTask mLiveTrackTimerTask;

    /**
     * Called from the Timer thread and from task callbacks, so the view change is forced onto the
     * UI thread.
     */
    private void showLiveProgress(final boolean show) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        loading_progressbar3_frame.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }

    /**
     * On the UI thread, it redraws the track from the current mTrack and plays the sound for an
     * online viewed track. It then moves the location marker to the last track point, which is why
     * null is passed, keeps that marker on top and re-evaluates the sound button.
     */
    private void updateMapDataUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(() -> {
                    reloadTrackData();
                    if (MapModes.TRACK_VIEW.equals(getMapMode()) && getTrack().isOnline()) {
                        playSoundIfNeed(getTrack());
                    }
                    updateCurrentLocationMarker(null);
                    upLocationMarker();
                    updateSoundButtonUI();
                    mMapView.invalidate();
                });
            }
        });
    }

    /**
     * Lets the host rerun the bounds update and searches without a user gesture.
     */
    @Override
    public void forceCameraMoveUI() {
        onCameraMove();
    }

    private Timer mTrackTimerUI;
    private TimerTask mTrackTimerTaskUI;

    /**
     * Periodic redraw is needed only while recording or while watching an online track; other
     * modes just stop any old timer.
     */
    private void startTrackTimerUIIfNeed() {
        stopTrackTimerUI();
        if (!(MapModes.TRACK_RECORD.equals(getMapMode())
                || ((!Utils.isNull(getTrack())) && (getTrack().isOnline()) && MapModes.TRACK_VIEW.equals(getMapMode())))) {
            return;
        }
        startTrackTimerUI();
    }

    /**
     * The task skips runs while no track is loaded; each other run hands the redraw to the UI
     * thread through updateMapDataUI.
     */
    private void startTrackTimerUI() {
        mTrackTimerUI = new Timer();
        mTrackTimerTaskUI = new TimerTask() {
            public void run() {
                if (Utils.isNull(getTrack())) {
                    return;
                }
                updateMapDataUI();
            }
        };

        // Redraw period in milliseconds, which is 10 seconds.
        int updateOnlineInterval = 10000;
        mTrackTimerUI.schedule(mTrackTimerTaskUI, 1000, updateOnlineInterval); // first run after one second, then every ten seconds
    }

    private void stopTrackTimerUI() {
        if (!Utils.isNull(mTrackTimerTaskUI)) {
            mTrackTimerTaskUI.cancel();
        }
        if (!Utils.isNull(mTrackTimerUI)) {
            mTrackTimerUI.cancel();
            mTrackTimerUI = null;
        }
    }

    /**
     * Every scroll or zoom event posts the same runnable. Each run recomputes the visible bounds,
     * and the search starters cancel their previous task.
     */
    private void onCameraMove() {
        if(Utils.isNull(mMapView)) {
            return;
        }
        mMapView.post(mRunnableOnCameraMove);
    }

    /**
     * osmdroid's BoundingBox takes (north, east, south, west), which is why the corners are
     * unpacked in this order. The zoom is posted so it runs after the MapView has a size. Errors
     * are logged and the camera stays where it is.
     */
    private void moveCameraToCurrentBounds() {
        try {
            if (Utils.isNull(getCurrentBounds())) {
                return;
            }
            BoundingBox boundingBox = new BoundingBox(
                    getCurrentBounds().northeast.latitude,
                    getCurrentBounds().northeast.longitude,
                    getCurrentBounds().southwest.latitude,
                    getCurrentBounds().southwest.longitude);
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

    @Override
    protected void updateGeoLocationMarker() {
        try {
            // The old destination marker is removed first, so a cleared location in Settings
            // leaves no destination shown.
            if (!Utils.isNull(mGeoTrackLocationMarker)) {
                mMapView.getOverlays().remove(mGeoTrackLocationMarker);
                refreshMapView();
            }
            if (Utils.isNull(getContext())) {
                return;
            }

            TrackLocation trackLocation = Settings.get(getContext()).getGeoTrackLocation();
            if (Utils.isNull(trackLocation)) {
                return;
            }

            GeoTrackLocationMarker geoTrackLocationMarker = new GeoTrackLocationMarker(mMapView);
            geoTrackLocationMarker.setPosition(trackLocation.toGeoPoint());
            Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_location_2);
            Bitmap smallBitmap = BitmapUtils.scaleToFitWidth(bitmap, DpToPxAndPxToDpUtils.convertDpToPixel(32));
            bitmap = smallBitmap;
            BitmapDrawable destinationIcon = new BitmapDrawable(getContext().getResources(), bitmap);
            geoTrackLocationMarker.setIcon(destinationIcon);
            // The related object carries the destination point, which the click listener passes to
            // the context menu.
            geoTrackLocationMarker.setRelatedObject(trackLocation.toGeoPoint());
            geoTrackLocationMarker.setTitle(getContext().getString(R.string.menu_to_item));
            geoTrackLocationMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    View anchorView = getTempPopupParentMenuView(marker.getPosition());
                    showContextMenuGeoLocationMarker((GeoPoint) marker.getRelatedObject(), anchorView);
                    return true;
                }
            });

            mGeoTrackLocationMarker = geoTrackLocationMarker;
            mMapView.getOverlays().add(mGeoTrackLocationMarker);
        } catch (Exception e) {
            Log.e(TAG, "updateGeoLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * Posted so the redraw runs on the UI thread after pending changes to the overlays.
     */
    private void refreshMapView() {
        if(Utils.isNull(mMapView))
            return;
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                mMapView.refreshDrawableState();
                mMapView.invalidate();
            }
        });
    }

    /**
     * Animated fit to the road's bounding box; nothing happens when the map or the road is null.
     */
    @Override
    protected void moveCameraToRouteRoad(Road road) {
        if (Utils.isNullVarArgs(mMapView, road)) {
            return;
        }
        mMapView.zoomToBoundingBox(road.mBoundingBox, true);
    }


    /**
     * Request codes that tell the two handled results apart in onActivityResult.
     */
    private final static int REQUEST_READ_FILE_CODE = 80;
    private final static int REQUEST_TRACK_IMAGES = 24;

    /**
     * Maps the layer setting to a tile source; any layer without its own case gets MAPNIK. The two
     * MapBox sources need a context to read their access token and are registered with
     * TileSourceFactory on each call. Without a context they fall back to MAPNIK.
     */
    private OnlineTileSourceBase getMapTileSource() {
        Settings.OpenStreetMapLayers mapLayer = Settings.get(getContext()).getOpenStreetMapLayer();
        switch (mapLayer) {
            default:
                return TileSourceFactory.MAPNIK;
            case TOPO:
                return TileSourceFactory.OpenTopo;
            case WIKIMEDIA:
                return TileSourceFactory.WIKIMEDIA;
            case HIKEBIKEMAP:
                return TileSourceFactory.HIKEBIKEMAP;
            case OUTDOORS:
                if(Utils.isNull(getContext())) {
                    return TileSourceFactory.MAPNIK;
                }
                // Tiles are 256 px PNGs, zoom 1 to 19.
                final MapBoxTileSource sourceOutdoors = new MapBoxTileSource("MapBoxOutdoorsLabelled",
                        1, 19, 256, ".png");
                sourceOutdoors.retrieveAccessToken(getContext());
                sourceOutdoors.setMapboxMapid("mapbox.outdoors");
                TileSourceFactory.addTileSource(sourceOutdoors);
                return sourceOutdoors;
            case SATELLITE:
                if(Utils.isNull(getContext())) {
                    return TileSourceFactory.MAPNIK;
                }
                final MapBoxTileSource satellite = new MapBoxTileSource("MapBoxSatelliteLabelled",
                        1, 19, 256, ".png");
                satellite.retrieveAccessToken(getContext());
                satellite.setMapboxMapid("mapbox.streets-satellite");
                TileSourceFactory.addTileSource(satellite);
                return satellite;
            case OFFLINE:
                String offlineCurrentMap = Settings.get(getContext()).getOpenStreetOfflineCurrentMap();
                // The offline source is named after the selected offline map and spans zoom 0 to
                // MAX_ZOOM_LEVEL.
                return new XYTileSource(offlineCurrentMap, 0, MAX_ZOOM_LEVEL, 256, ".png", new String[] {""});
        }
    }

    protected void updateMapType() {
        if(Utils.isNull(mMapView)) {
            return;
        }
        // Network tile downloads are turned off for the offline layer, so only locally stored
        // tiles are drawn.
        mMapView.setUseDataConnection(!Settings.OpenStreetMapLayers.OFFLINE.equals(Settings.get(getContext()).getOpenStreetMapLayer()));
        mMapView.setTileSource(getMapTileSource());
        refreshMapView();
    }

    /**
     * Replaces the previous anchor with a new 1x1 view pinned to the given geo position. Popup
     * menus anchor to it, so they open where the user pressed rather than at a fixed screen place.
     */
    protected View getTempPopupParentMenuView(GeoPoint position) {
        if (!Utils.isNull(tempPopupMenuParentView)) {
            mMapView.removeView(tempPopupMenuParentView);
        }

        tempPopupMenuParentView = new View(getContext());
        MapView.LayoutParams layoutParams = new MapView.LayoutParams(1, 1, position, 5, 0, 0);
        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        mMapView.addView(tempPopupMenuParentView, layoutParams);
        return tempPopupMenuParentView;
    }

    public boolean isMoveTrackPointStarted() {
        return mMoveTrackPointStarted;
    }

    public void setMoveTrackPointStarted(boolean moveTrackPointStarted) {
        mMoveTrackPointStarted = moveTrackPointStarted;
    }

    /**
     * The marker's related object is the point's index in the track data; a non-Integer or
     * out-of-range index leaves the mode closed. The marker is stored before the range check. On
     * success it saves a backup, draws the neighbour line, re-adds the marker on top and tells the
     * host. It also replaces any earlier tap receiver, so only one moves the point.
     */
    private void enterMoveTrackPointMode(Marker marker) {
        Object relatedObject = marker.getRelatedObject();
        if (!(relatedObject instanceof Integer)) {
            return;
        }
        mMoveTrackPointMarker = marker;
        mMoveTrackPointIndex = (int) relatedObject;
        if ((mMoveTrackPointIndex < 0) || (mMoveTrackPointIndex >= getTrack().getTrackData().size())) {
            return;
        }
        setMoveTrackPointStarted(true);
        final TrackLocation moveTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
        mBackupMovePointTrackLocation = new TrackLocation(moveTrackLocation);
        updateMoveTrackPointPolyline();
        mMapView.getOverlays().remove(mMoveTrackPointMarker);
        mMapView.getOverlays().add(mMoveTrackPointMarker);
        if (!Utils.isNull(mOnMapSupportCallback)) {
            mOnMapSupportCallback.onEnterMoveTrackPointMode();
        }
        mMapView.getOverlays().remove(mMoveTrackPointReceiverOverlay);
        MapEventsReceiver mReceiver = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // Taps mutate the existing TrackLocation in place instead of replacing it, which
                // is why rollback compares the list element with the backup. Returning false
                // leaves the tap for other overlays.
                final TrackLocation moveTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
                if (!Utils.isNull(moveTrackLocation)) {
                    moveTrackLocation.setLatitude(p.getLatitude());
                    moveTrackLocation.setLongitude(p.getLongitude());
                }
                mMoveTrackPointMarker.setPosition(p);
                updateMoveTrackPointPolyline();
                mMapView.getOverlays().remove(mMoveTrackPointMarker);
                mMapView.getOverlays().add(mMoveTrackPointMarker);
                if (!Utils.isNull(mOnMapSupportCallback)) {
                    mOnMapSupportCallback.onTrackChanged(getTrack());
                }
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }
        };
        mMoveTrackPointReceiverOverlay = new MapEventsOverlay(mReceiver);
        mMapView.getOverlays().add(mMoveTrackPointReceiverOverlay);
    }

    /**
     * Draws previous, current and next points, so the line has one to three points. Example: index
     * 0 in a 5-point track gives current and next; index 4 gives previous and current. The old
     * line is removed first so only one is shown.
     */
    private void updateMoveTrackPointPolyline() {
        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMoveTrackPointPolyline = new Polyline();
        final TrackLocation moveTrackLocation = getTrack().getTrackData().get(mMoveTrackPointIndex);
        TrackLocation nextPointLocation = null;
        TrackLocation prevPointLocation = null;
        if (mMoveTrackPointIndex > 0) {
            prevPointLocation = getTrack().getTrackData().get(mMoveTrackPointIndex - 1);
        }
        if (mMoveTrackPointIndex < getTrack().getTrackData().size() - 1) {
            nextPointLocation = getTrack().getTrackData().get(mMoveTrackPointIndex + 1);
        }
        if (!Utils.isNull(prevPointLocation)) {
            mMoveTrackPointPolyline.addPoint(new GeoPoint(prevPointLocation.getLatitude(), prevPointLocation.getLongitude()));
        }
        mMoveTrackPointPolyline.addPoint(new GeoPoint(moveTrackLocation.getLatitude(), moveTrackLocation.getLongitude()));
        if (!Utils.isNull(nextPointLocation)) {
            mMoveTrackPointPolyline.addPoint(new GeoPoint(nextPointLocation.getLatitude(), nextPointLocation.getLongitude()));
        }
        mMoveTrackPointPolyline.setWidth(10.0f);
        mMapView.getOverlays().add(mMoveTrackPointPolyline);
    }

    @Override
    public void moveCameraToGeoTrackLocation() {
        // With no destination saved, the bounds stay unchanged and the camera moves to the last
        // stored bounds.
        buildCurrentBoundsByLocation(Settings.get(getContext()).getGeoTrackLocation());
        moveCameraToCurrentBounds();
    }

    @Override
    public void centerMapOnCurrentLocation() {
        // A viewed track with points is centred on its last point without touching GPS. Otherwise
        // location services must be available, and a missing fix leaves the map as it is.
        if (MapModes.TRACK_VIEW.equals(getMapMode()) && !Utils.isNull(getTrack()) && (!Utils.isNull(getTrack().getLastTrackItem()))) {
            posMapToTrackLocation(getTrack().getLastTrackItem(), false);
        } else {
            if(!TrackerLocationServicesHelper.checkLocationServices(getContext(), false))
                return;
            Location location = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
            if (!Utils.isNull(location)) {
                TrackLocation trackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
                posMapToTrackLocation(trackLocation, false);
            }
        }
    }

    /**
     * Makes a square box 0.015 degrees to each side of the point. Example: latitude 55.000 and
     * longitude 37.000 give south-west (54.985, 36.985) and north-east (55.015, 37.015), about 3.3
     * km from south to north. A null location leaves the stored bounds unchanged.
     */
    private void buildCurrentBoundsByLocation(TrackLocation trackLocation) {
        if (Utils.isNull(trackLocation)) {
            return;
        }

        final double deltaBoundsSize = 0.015;
        LatLng southwest = new LatLng(trackLocation.getLatitude() - deltaBoundsSize, trackLocation.getLongitude() - deltaBoundsSize);
        LatLng northeast = new LatLng(trackLocation.getLatitude() + deltaBoundsSize, trackLocation.getLongitude() + deltaBoundsSize);
        LatLngBounds currentBounds = new LatLngBounds.Builder().
                include(southwest).
                include(northeast).
                build();
        setCurrentBounds(currentBounds);
    }

    private void updateMapAsyncCurrentLocation() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        if(TrackerLocationServicesHelper.checkLocationServices(getContext(), true)) {
            Location location = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);

            if (!Utils.isNull(location)) {
                buildCurrentBoundsByLocation(new TrackLocation(location.getLongitude(), location.getLatitude()));
            }
        }

        // The camera moves even without a fix, in which case it uses whatever bounds are already
        // stored.
        moveCameraToCurrentBounds();

    }

    private void updateTrackDataUI() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        // With a track, it redraws it and posts a runnable that fits the camera once, refreshes
        // the bounds and searches, and raises the location marker. The map listener below sends
        // later scrolls and zooms to onCameraMove.
        if (!Utils.isNull(getTrack())) {
            reloadTrackData();

            Runnable moveCameraRunner = () -> {
                if (mMoveMapCamera) {
                    MapOpenStreetUtils.moveCameraToTrackData(mMapView, getTrack(), false, getContext());
                    mMoveMapCamera = false;
                }
                onCameraMove();
                upLocationMarker();
            };
            mMapView.post(moveCameraRunner);
        }
        mMapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                onCameraMove();
                return false;
            }
            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                onCameraMove();
                return false;
            }
        });

    }

    /**
     * Without arguments the map is treated as read-only, so photos open without edit rights.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true;
        }
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }


    /**
     * The points editor draws editable point markers; all other modes draw the normal track with
     * photos.
     */
    private void reloadTrackData() {
        if (Utils.isNull(getTrack())) {
            return;
        }
        MapModes mapMode = getMapMode();
        if (mapMode == MapModes.TRACK_POINTS_EDITOR) {
            reloadTrackEditData();
        } else {
            reloadTrackViewData();
        }
    }

    /**
     * Clears the track overlays and draws one marker per point; tapping one opens the point
     * context menu.
     */
    private void reloadTrackEditData() {
        if (Utils.isNull(getTrack())) {
            return;
        }

        MapOpenStreetUtils.clearTrackData(mMapView);
        MapOpenStreetUtils.addTrackEditData(mMapView, getTrack(), getTrack().getTrackData(),
                (marker, mapView) -> showContextMenuForTrackLocation(marker), getContext());

    }

    private void reloadTrackViewData() {
        if (Utils.isNull(getTrack())) {
            return;
        }
        // Copies of the photo and point lists are drawn, so the lists of a track swapped in by the
        // live timer are not iterated during drawing.
        List<TrackPhoto> photos = (!Utils.isNull(getTrack()) && (!Utils.isNull(getTrack().getPhotoFiles())))
                ? new ArrayList<>(getTrack().getPhotoFiles())
                : null;
        List<TrackLocation> trackData = (!Utils.isNull(getTrack()) && (!Utils.isNull(getTrack().getTrackData())))
                ? new ArrayList<>(getTrack().getTrackData())
                : null;

        MapOpenStreetUtils.clearTrackData(mMapView);
        MapOpenStreetUtils.addTrackData(mMapView,
                getTrack(),
                trackData,
                (getMapMode() == MapModes.TRACK_VIEW) && (!getTrack().isOnline()),
                this, getContext());
        MapOpenStreetUtils.addTrackPhotos(mMapView, photos, mBitmapHashMap,
                (marker, mapView) -> mThisForCallback.onMarkerClick(marker.getRelatedObject()), getContext());
    }

    /**
     * Always returns true, so the tap is consumed. While a move is open, the menu is not shown, so
     * only one point moves at a time. The menu is inflated into a MenuBuilder with group dividers
     * and shown with icons at an anchor on the point.
     */
    private boolean showContextMenuForTrackLocation(Marker marker) {
        if (Utils.isNull(marker) || Utils.isNull(marker.getRelatedObject())
                || Utils.isNull(this.getContext()) || isMoveTrackPointStarted()) {
            return true;
        }
        MenuBuilder menuBuilder = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        inflater.inflate(R.menu.menu_track_point, menuBuilder);
        MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, getTempPopupParentMenuView(marker.getPosition()));
        optionsMenu.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.menu_move_item :
                        enterMoveTrackPointMode(marker);
                        break;
                    case R.id.menu_remove_item :
                        removeTrackPoint(marker);
                        break;
                    case R.id.menu_remove_all_to_end :
                        removeAllPointsToEdge(marker, true);
                        break;
                    case R.id.menu_remove_all_to_begin :
                        removeAllPointsToEdge(marker, false);
                        break;
                }
                // Returning false leaves normal menu handling, such as closing the popup, to the
                // framework.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {

            }
        });
        optionsMenu.show();
        return true;
    }

    /**
     * After removal, the indexes of the following points shift down by one, so every edit marker
     * is rebuilt instead of only dropping the tapped one.
     */
    private void removeTrackPoint(Marker marker) {
        Object relatedObject = marker.getRelatedObject();
        if (!(relatedObject instanceof Integer)) {
            return;
        }
        int positionNumber = (int) relatedObject;
        if((positionNumber < 0) || (positionNumber >= getTrack().getTrackData().size()))
            return;
        mMapView.getOverlays().remove(marker);

        getTrack().getTrackData().remove(positionNumber);
        reloadTrackEditData();
        if (!Utils.isNull(mOnMapSupportCallback)) {
            mOnMapSupportCallback.onTrackChanged(getTrack());
        }
    }

    /**
     * The chosen point is always kept. Example with 10 points and point 4: toward the end,
     * subList(5, 10) is cleared and points 0 to 4 remain. Toward the beginning, subList(0, 4) is
     * cleared, 6 points remain and the chosen point becomes index 0.
     */
    private void removeAllPointsToEdge(Marker marker, boolean toEnd) {
        Object relatedObject = marker.getRelatedObject();
        if (!(relatedObject instanceof Integer)) {
            return;
        }
        int pointNumber = (int) relatedObject;
        if((pointNumber < 0) || (pointNumber >= getTrack().getTrackData().size()))
            return;
        int startIndex = pointNumber + (toEnd ? 1 : 0);
        int endIndex;
        if(toEnd) {
            endIndex = getTrack().getTrackData().size();
            getTrack().getTrackData().subList(startIndex, endIndex).clear();
        } else {
            startIndex = 0;
            endIndex = pointNumber;
            getTrack().getTrackData().subList(startIndex, endIndex).clear();
        }

        reloadTrackEditData();
        if (!Utils.isNull(mOnMapSupportCallback)) {
            mOnMapSupportCallback.onTrackChanged(getTrack());
        }
    }

    /**
     * Replaces any previous start marker. The icon is 14 dp wide and centred on the point because
     * the anchor is set to (0.5, 0.5).
     */
    @Override
    protected void createRouteFromMarker(GeoPoint location) {
        if (Utils.isNullVarArgs(location, getContext())) {
            return;
        }
        if (!Utils.isNull(mRouteFromMarker)) {
            mMapView.getOverlays().remove(mRouteFromMarker);
        }

        mRouteFromMarker = new RouteMarker(mMapView);
        mRouteFromMarker.setPosition(location);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
        Bitmap imageBitmap = BitmapUtils.scaleToFitWidth(bitmap,
                DpToPxAndPxToDpUtils.convertDpToPixel(14));
        BitmapDrawable destinationIcon = new BitmapDrawable(getContext().getResources(), imageBitmap);
        mRouteFromMarker.setIcon(destinationIcon);
        mRouteFromMarker.setAnchor(0.5f, 0.5f); // центр изображения в точке маршрута
        mRouteFromMarker.setTitle(getContext().getString(R.string.menu_from_item));

        mMapView.getOverlays().add(mRouteFromMarker);
    }

    /**
     * Replaces any previous end marker with a 30 dp flag that keeps the marker's default anchor.
     */
    @Override
    protected void createRouteToMarker(GeoPoint location) {
        if (Utils.isNullVarArgs(location, getContext())) {
            return;
        }
        if (!Utils.isNull(mRouteToMarker)) {
            mMapView.getOverlays().remove(mRouteToMarker);
        }

        mRouteToMarker = new RouteMarker(mMapView);
        mRouteToMarker.setPosition(location);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag);
        Bitmap smallBitmap = BitmapUtils.scaleToFitWidth(bitmap,
                DpToPxAndPxToDpUtils.convertDpToPixel(30));
        bitmap = smallBitmap;
        BitmapDrawable destinationIcon = new BitmapDrawable(getContext().getResources(), bitmap);
        mRouteToMarker.setIcon(destinationIcon);
        mRouteToMarker.setTitle(getContext().getString(R.string.menu_to_item));

        mMapView.getOverlays().add(mRouteToMarker);
    }

    /**
     * Removes all route markers from the map and drops the references, so the next drawRoadUI
     * starts with none.
     */
    private void clearRouteMarkersUI() {
        if (!Utils.isNull(mRouteFromMarker)) {
            mMapView.getOverlays().remove(mRouteFromMarker);
        }
        if (!Utils.isNull(mRouteToMarker)) {
            mMapView.getOverlays().remove(mRouteToMarker);
        }
        if (!Utils.isNull(mStopMarkers)) {
            for (RouteMarker stopMarker : mStopMarkers) {
                mMapView.getOverlays().remove(stopMarker);
            }
        }
        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers = null;
    }

    /**
     * Stops accumulate in creation order in a list created on first use; clearRouteMarkersUI
     * removes them all. Tapping a stop opens its context menu for the stored point.
     */
    @Override
    protected void createStopMarker(GeoPoint location) {
        if (Utils.isNullVarArgs(location, getContext())) {
            return;
        }

        if(Utils.isNull(mStopMarkers)){
            mStopMarkers = new ArrayList<>();
        }

        RouteMarker stopMarker = new RouteMarker(mMapView);
        stopMarker.setPosition(location);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
        Bitmap smallBitmap = BitmapUtils.scaleToFitWidth(bitmap,
                DpToPxAndPxToDpUtils.convertDpToPixel(12));
        bitmap = smallBitmap;
        BitmapDrawable destinationIcon = new BitmapDrawable(getContext().getResources(), bitmap);
        stopMarker.setIcon(destinationIcon);
        stopMarker.setRelatedObject(location);
        stopMarker.setTitle(getContext().getString(R.string.menu_to_item));
        stopMarker.setOnMarkerClickListener((marker, mapView) -> {
            View anchorView = getTempPopupParentMenuView(marker.getPosition());
            showContextMenuStopMarker((GeoPoint) marker.getRelatedObject(), anchorView);
            return true;
        });
        mStopMarkers.add(stopMarker);

        mMapView.getOverlays().add(stopMarker);
    }

    /**
     * Removes the three move overlays and resets the index to -1 and the flag to false, so point
     * menus work again.
     */
    private void clearMovingState() {
        mMapView.getOverlays().remove(mMoveTrackPointMarker);
        mMapView.getOverlays().remove(mMoveTrackPointPolyline);
        mMapView.getOverlays().remove(mMoveTrackPointReceiverOverlay);
        mBackupMovePointTrackLocation = null;
        mMoveTrackPointMarker = null;
        mMoveTrackPointPolyline = null;
        mMoveTrackPointReceiverOverlay = null;
        mMoveTrackPointIndex = -1;
        setMoveTrackPointStarted(false);
    }

    /**
     * Does nothing without a route or a current road. On the UI thread, it clears the previous
     * route, draws the road and adds dashed connectors between the requested endpoints and the
     * road's first and last points. These close any gap between them. Markers are rebuilt from the
     * route, and the camera fits the road only when asked.
     */
    @Override
    public void drawRoadUI(boolean moveCamera) {
        if (Utils.isNull(getRoute())) {
            return;
        }
        Road road = getRoute().getCurrentRoad();
        if (Utils.isNull(road)) {
            return;
        }
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(() -> {
                    clearRoutesUI();
                    clearRouteMarkersUI();
                    mRoutePolyline = RoadManager.buildRoadOverlay(road);
                    initRoutePolyline(mRoutePolyline, R.color.route_color, 90);
                    mRouteConnectFromPolyline = createConnectPolyline(getRoute().getRouteFromPoint(), ListUtils.getFirst(mRoutePolyline.getActualPoints()));
                    mRouteConnectToPolyline = createConnectPolyline(ListUtils.getLast(mRoutePolyline.getActualPoints()), getRoute().getRouteToPoint());

                    mMapView.getOverlays().add(mRoutePolyline);
                    mMapView.getOverlays().add(mRouteConnectFromPolyline);
                    mMapView.getOverlays().add(mRouteConnectToPolyline);

                    // маркеры from \ to
                    createRouteFromMarker(getRoute().getRouteFromPoint());
                    createRouteToMarker(getRoute().getRouteToPoint());
                    if (!Utils.isNull(getRoute().getStopPoints())) {
                        for (GeoPoint stopPoint : getRoute().getStopPoints()) {
                            createStopMarker(stopPoint);
                        }
                    }

                    mMapView.invalidate();
                    if (moveCamera) {
                        moveCameraToRouteRoad(road);
                    }
                });
            }
        });
    }

    /**
     * A straight two-point line styled like the route but fainter: alpha 70 against 90 for the
     * road.
     */
    private Polyline createConnectPolyline(GeoPoint from, GeoPoint to) {
        Polyline polyLine = new Polyline();
        polyLine.addPoint(from);
        polyLine.addPoint(to);
        initRoutePolyline(polyLine, R.color.route_connector_color, 70);
        return polyLine;
    }

    /**
     * Removes the road and connector lines and drops their references; markers are cleared
     * separately by clearRouteMarkersUI.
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
     * Width 14 px and a colour from resources. Alpha runs 0 to 255, so 90 is about 35% opacity.
     * The dash pattern is 40 px drawn, 20 px gap. Nothing is styled without a context.
     */
    private void initRoutePolyline(Polyline polyline, int colorId, int alpha) {
        if (Utils.isNull(getContext()) || Utils.isNull(polyline)) {
            return;
        }
        polyline.setWidth(14.0f);
        polyline.getOutlinePaint().setColor(ContextCompat.getColor(getContext(), colorId));
        polyline.getOutlinePaint().setAlpha(alpha);
        polyline.getOutlinePaint().setPathEffect(new DashPathEffect(new float[]{40, 20}, 0));
    }

    /**
     * Called after other markers are added, so the current location stays visible above them,
     * because overlays drawn later cover earlier ones.
     */
    private void upLocationMarker() {
        if(Utils.isNullVarArgs(mMapView, mLocationMarker)) {
            return;
        }
        // удалить маркер и поместить его опять сверхУ
        mMapView.getOverlays().remove(mLocationMarker);
        mMapView.getOverlays().add(mLocationMarker);
    }

    /**
     * When a map is picked, its title is saved, the tile source is reapplied and the UI refreshed
     * in place; the activity is not recreated.
     */
    private void showOfflineMapSelectDialog(Activity activity) {
        if(Utils.isNull(activity))
            return;
        OfflineMapsHelper.showOfflineMapSelectDialog(getContext(),
                activity, new OfflineMapsHelper.OnCallback() {
                    @Override
                    public void OnCompleted(String mapTitle) {
                        Settings.get(getContext()).setOpenStreetOfflineCurrentMap(mapTitle);
                        updateMapType();
                        onResume();
                        updateUI();
                    }
                });
    }

}
