/*
 * Shows one track, the other users' live positions, a planned route and nearby photos on a Google
 * map, and keeps the route handling of the base route fragment. onCreateView wires the buttons and
 * the long-press route menu. onResume calls updateBitmapsUI, which draws the track through
 * updateTrackDataUI and reloadTrackData and installs the marker-click and camera-idle listeners.
 * Each camera stop runs onCameraMove, which stores the visible bounds and restarts the
 * other-tracks and photo searches for them. Two timers repeat the redraw and download fresh live
 * data into mTrack. Every map call goes through getMapAsync on mMapView, and the marker fields
 * hold what must be removed before anything is redrawn.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.SyncDownloadLiveTrackTask;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.contextmenu.MenuHelper;
import valnovex.phototracker.contextmenu.MenuObject;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrPhotosHolder;
import valnovex.phototracker.flickr.FlickrSearchTask;
import valnovex.phototracker.flickr.OnFlickrSearchTaskCompleted;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.google.MapGoogleTrackDescriptor;
import valnovex.phototracker.maps.google.MapGoogleUtils;
import valnovex.phototracker.maps.google.OtherTracksGoogleSearchTask;
import valnovex.phototracker.maps.google.TrackMarkerTag;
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
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The fragment passes itself as the LocationListener to TrackerLocationServicesHelper, so GPS
 * fixes arrive at onLocationChanged until onPause turns them off.
 */
public class MapGoogleSupportFragment extends MapBaseRouteFragment implements LocationListener, MapSupport {

    private final static String TAG = "GoogleSupportFragment";

    /**
     * Used only by posMapToTrackLocation when it is asked to animate; a plain recentre keeps the
     * current zoom.
     */
    private final static double CENTER_MAP_ZOOM_LEVEL = 14.0;

    /**
     * Handed to AsyncBitmapLoaderForMapTask in updateBitmapsUI, so it is shown while photo
     * thumbnails load.
     */
    private ViewGroup loading_photos_progressbar_frame;
    /**
     * Shown while a photo search runs, and hidden when it completes, is cancelled or is not
     * needed.
     */
    private ViewGroup loading_flickr_photos_progressbar_frame;
    /**
     * Shown while an other-tracks search runs; its completion callback hides it again.
     */
    private ViewGroup loading_progressbar2_frame;
    /**
     * Shown while a downloaded live track is written to the database and read back.
     */
    private ViewGroup loading_progressbar3_frame;
    private ViewGroup map_controls_frame;
    private ImageButton center_map_button;
    private ImageButton follow_me_button;
    private ImageButton zoom_in_button;
    private ImageButton zoom_out_button;
    private ImageButton map_layers;
    private ImageButton sound_button;

    /**
     * Periodic redraw timer. startTrackTimerUI creates it, stopTrackTimerUI cancels it and sets it
     * to null, and startTrackTimerUIIfNeed always stops it before starting it, so at most one
     * runs.
     */
    private Timer mTrackTimerUI;
    private TimerTask mTrackTimerTaskUI;

    /**
     * The live-track timer callback replaces this field from outside the UI thread. For that
     * reason reloadTrackData and updateBitmapsUI copy its lists before they hand work to the map.
     */
    private Track mTrack = null;
    private PageItemContent mCurrentPageItemContent = null;

    /**
     * Bitmap cache shared by two users: AsyncBitmapLoaderForMapTask fills it, and
     * MapGoogleUtils.addTrackPhotos reads it when it builds the photo markers.
     */
    private final HashMap<String, Bitmap> mBitmapHashMap = new HashMap<>();
    /**
     * The only running photo search, or null. A new search cancels it first, and completion sets
     * it back to null.
     */
    private FlickrSearchTask mFlickrSearchTask = null;

    /**
     * When true, the next reloadTrackData fits the camera to the whole track and then clears the
     * flag. Later reloads therefore leave a user's pan and zoom alone.
     */
    boolean mMoveMapCamera = true;
    private ImageButton move_camera = null;

    /**
     * Live-track download timer, running only in TRACK_VIEW for an online track; see
     * startLiveTrackTimerIfNeed.
     */
    private Timer mLiveTrackTimer;
    private TimerTask mLiveTrackTimerTask;

    /**
     * The map child fragment from the inflated layout. Every map access is queued through its
     * getMapAsync, and most methods dereference it without a check, so they rely on onCreateView
     * having run.
     */
    private SupportMapFragment mMapView = null;
    /**
     * Photo-search markers from the last search result, replaced as a whole by
     * updatePhotoFlickrUI.
     */
    private List<Marker> mFlickerMarkers = null;
    private MapGoogleTrackDescriptor mMainTrackDescriptor = null;
    /**
     * Grows each time an other-tracks search completes. clearOtherTracksData removes their
     * overlays from the map, and the list itself is passed into every new search task.
     */
    private final List<MapGoogleTrackDescriptor> mOtherTracksDescriptors = new ArrayList<>();
    private OtherTracksGoogleSearchTask mOtherTracksOpenStreetSearchTask = null;
    /**
     * Distance and photo markers of the main track. They are null before the first draw, and
     * reloadTrackData removes and replaces them on each reload.
     */
    private List<Marker> mDistanceMarkers = null;
    private List<Marker> mPhotoMarkers = null;

    /**
     * Route overlays drawn by drawRoadUI. They are null while no route is shown, and clearRoutesUI
     * and clearRouteMarkersUI remove them and reset them to null.
     */
    private Marker            mRouteFromMarker;
    private Polyline          mRouteConnectFromPolyline;
    private Polyline          mRoutePolyline;
    private Polyline          mRouteConnectToPolyline;
    private Marker            mRouteToMarker;
    /**
     * Passed to BaseActivity.removeFragment when the map engine is switched from the layers menu.
     */
    private final MapGoogleSupportFragment mThisForCallback = this;

    /**
     * Each stop marker carries its GeoPoint as its tag, which lets onMarkerClick open the stop
     * context menu for it.
     */
    private final List<Marker>    mStopMarkers = new ArrayList<>();
    /**
     * Keyed by the user UUID string, so a repeated update moves the existing marker instead of
     * adding a second one for the same user.
     */
    private final HashMap<String, Marker> mUserLocationsMarkers = new HashMap<>();

    /**
     * The single 1x1 anchor view for popup menus; getTempPopupParentMenuView removes the old one
     * before it adds a new one.
     */
    private View tempPopupMenuParentView = null;

    /**
     * Stores the track UUID and read-only flag in one bundle. The same bundle then goes to
     * MapBaseFragment.newInstance together with the map mode, so anything that call stores there
     * also reaches this fragment's arguments.
     */
    public static MapGoogleSupportFragment newInstance(UUID track_uuid, boolean read_only, MapModes map_mode) {
        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", track_uuid);
        args.putBoolean("MapBaseFragment.read_only", read_only);
        MapBaseFragment.newInstance(args, map_mode);
        MapGoogleSupportFragment fragment = new MapGoogleSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With no arguments at all the map counts as read-only. If the key is missing,
     * Bundle.getBoolean returns false, so the photo pager opened from a marker would allow
     * editing.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true;
        }
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

    /**
     * C O R E
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps mTrack, the marker lists and the timers' fields across
        // activity recreation, so onCreate and this permission check run once per fragment, not
        // once per rotation.
        setRetainInstance(true);

        getAvailableActivity(activity -> PermissionsLocationHelper.checkLocationPermissions(activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutResourceId(), parent, false);

        // The map lives as a child fragment inside this layout, so it is looked up through the
        // child fragment manager after inflation and not created here.
        mMapView = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.google_map_fragment);

        loading_photos_progressbar_frame = v.findViewById(R.id.loading_photos_progressbar_frame);
        // All four progress frames start hidden; each one is shown only by the task it belongs to.
        UIUtils.setVisibility(loading_photos_progressbar_frame, false);

        loading_flickr_photos_progressbar_frame = v.findViewById(R.id.loading_flickr_photos_progressbar_frame);
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);

        loading_progressbar2_frame = v.findViewById(R.id.loading_tracks_progressbar_frame);
        UIUtils.setVisibility(loading_progressbar2_frame, false);

        loading_progressbar3_frame = v.findViewById(R.id.loading_progressbar3_frame);
        UIUtils.setVisibility(loading_progressbar3_frame, false);

        map_controls_frame = v.findViewById(R.id.map_controls_frame);

        center_map_button = v.findViewById(R.id.center_map_button);
        center_map_button.setOnClickListener(iv -> {
            centerMapOnCurrentLocation();
        });

        follow_me_button = v.findViewById(R.id.follow_me_button);
        // The button's selected state mirrors the follow-me setting. Turning the setting on
        // recentres at once, without waiting for the next GPS fix, and turning it off only changes
        // the state.
        follow_me_button.setSelected(isFollowMeMap());
        follow_me_button.setOnClickListener(iv -> {
            setFollowMeMap(!isFollowMeMap());

            if (isFollowMeMap()) {
                centerMapOnCurrentLocation();
            }
            follow_me_button.setSelected(isFollowMeMap());
        });

        zoom_in_button = v.findViewById(R.id.zoom_in_button);
        zoom_in_button.setOnClickListener(iv -> { zoom(ZoomTypes.ZOOM_IN); });

        zoom_out_button = v.findViewById(R.id.zoom_out_button);
        zoom_out_button.setOnClickListener(iv -> { zoom(ZoomTypes.ZOOM_OUT); });

        map_layers = v.findViewById(R.id.map_layers);
        map_layers.setOnClickListener(iv -> {
            int[] location = new int[2];
            map_layers.getLocationOnScreen(location);
            // The first argument is the button's top on screen plus 20 dp and the second is a
            // fixed 2 dp. For example, a button top at 300 px with 20 dp = 60 px gives 360 and 6.
            showMapLayersMapMenu(location[1] + DpToPxAndPxToDpUtils.convertDpToPixel(20), DpToPxAndPxToDpUtils.convertDpToPixel(2));
        });

        move_camera = v.findViewById(R.id.move_camera);
        updateMoveCameraButtonState();
        // The move-camera button is optional in the layout, so its listener is attached only when
        // the view exists.
        if (!Utils.isNull(move_camera)) {
            move_camera.setOnClickListener(iv -> {
                mMapView.getMapAsync(googleMap -> {
                    // On the start screen with a calculated road, the camera fits the route. In
                    // every other case it fits the track, and MapGoogleUtils receives a null track
                    // when none is set.
                    if (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists()) {
                        moveCameraToRouteRoadUI();
                    } else {
                        MapGoogleUtils.moveCameraToTrackData(googleMap, getTrack(), getContext());
                    }
                });
            });
        }

        sound_button = v.findViewById(R.id.sound_button);
        updateSoundButtonUI();
        // The sound setting is persisted through Settings, and the button's selected state is read
        // back from it after each toggle.
        sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        sound_button.setOnClickListener(iv -> {
            Settings.get(getContext()).setSoundOnMap(!Settings.get(getContext()).isSoundOnMap());
            sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        });

        // Sets the initial camera box from the current GPS fix before the map type and the
        // long-press listener are installed.
        updateMapAsyncCurrentLocation();
        updateMapType();

        // Reset on every view creation, because the instance is retained: a recreated view fits
        // the camera to the track again on its first reload.
        mMoveMapCamera = true;

        mMapView.getMapAsync(googleMap -> {

            // A long press converts the touch point into a 1x1 anchor view at that screen
            // position, then opens the route context menu for that point as an osmdroid GeoPoint.
            googleMap.setOnMapLongClickListener(latLng -> {

                View tempPopupParentMenu = getTempPopupParentMenuView(latLng,googleMap);
                showContextMenuRoute(new GeoPoint(latLng.latitude, latLng.longitude), tempPopupParentMenu);

            });

        });

        return v;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result is dropped here before the base class sees it, whatever its request
        // code.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // Request code 24 is the one onMarkerClick uses to open the photo pager. The returned
        // photo list replaces the track's photos, the map is redrawn, and the hosting activity
        // gets an OK result.
        if (requestCode == 24) {
            if (!Utils.isNull(getTrack()) && !Utils.isNull(data)) {
                getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                updateBitmapsUI();
                setActivityResultOK();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Map controls are bound again on every resume, and updateBitmapsUI redraws the track and
        // restarts the live timer when needed. startTrackTimerUIIfNeed then restores the periodic
        // redraw that onPause stopped.
        MapGoogleUtils.initMapControls(mMapView, map_controls_frame, new ImageButton[]{map_layers, move_camera}, this);
        updateBitmapsUI();
        startTrackTimerUIIfNeed();
    }

    @Override
    public void onPause() {
        MapGoogleUtils.shutdownMapControls(mMapView);
        // Removes this fragment as a GPS listener, so onLocationChanged does not move the camera
        // while the fragment is paused.
        TrackerLocationServicesHelper.turnOffGPSLocation(getContext(), this);
        // Timers stop while paused; onResume starts them again.
        stopTrackTimerUI();
        stopLiveTrackTimer();

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 1 the map controls are set up again exactly as in onResume; every other
        // request code goes to the base class.
        switch (requestCode) {
            case 1: {
                MapGoogleUtils.initMapControls(mMapView, map_controls_frame, new ImageButton[]{map_layers, move_camera}, this);
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * L A Y O U T
     */

    private int getLayoutResourceId() {
        return R.layout.fragment_map_google;
    }

    /**
     * T R A C K   L O C A T I O N
     */

    private void updateCurrentLocationMarker(Location location) {
        // Picks the location that follow-me should track. TRACK_RECORD uses the new fix or else
        // the last recorded point, TRACK_VIEW always uses the last track point, START_SCREEN uses
        // only the fix, and any other mode finds nothing. The timer calls this with null, so only
        // the track fallbacks apply then.
        TrackLocation currentTrackLocation = null;

        MapModes map_mode = getMapMode();
        if (MapModes.TRACK_RECORD == map_mode) {
            if (!Utils.isNull(location)) {
                currentTrackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
            }
            if (Utils.isNull(currentTrackLocation)) {
                if (!Utils.isNull(getTrack())) {
                    currentTrackLocation = getTrack().getLastTrackItem();
                }
            }
        } else if (MapModes.TRACK_VIEW == map_mode) {
            if (!Utils.isNull(getTrack())) {
                currentTrackLocation = getTrack().getLastTrackItem();
            }
        } else if (MapModes.START_SCREEN == map_mode) {
            if (!Utils.isNull(location)) {
                currentTrackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
            }
        }
        // Also stops when the fragment has no context, for example when a timer-driven call
        // arrives after detach.
        if (Utils.isNullVarArgs(getContext(),currentTrackLocation)) {
            return;
        }
        // Only the camera moves here, and only in follow-me mode; with follow-me off, a new fix
        // changes nothing on the map.
        if (isFollowMeMap()) {
            posMapToTrackLocation(currentTrackLocation, false);
        }
    }

    @Override
    public void posMapToTrackLocation(TrackLocation posMapToTrackLocation, boolean animate) {
        try {
            if (Utils.isNull(posMapToTrackLocation)) {
                return;
            }

            // TrackLocation is built with longitude first elsewhere in this class, while LatLng
            // takes latitude first. The getters are used by name here, so the order cannot be
            // swapped by mistake.
            LatLng centerMapToLocation = new LatLng(posMapToTrackLocation.getLatitude(), posMapToTrackLocation.getLongitude());
            // With animate set, the camera also zooms to level 14; otherwise it recentres at the
            // current zoom. Both variants are applied with animateCamera.
            final CameraUpdate cameraUpdate = animate ? CameraUpdateFactory.newLatLngZoom(centerMapToLocation, (float) CENTER_MAP_ZOOM_LEVEL) : CameraUpdateFactory.newLatLng(centerMapToLocation);
            mMapView.getMapAsync(googleMap -> {
                googleMap.animateCamera(cameraUpdate);
            });
        } catch (Exception e) {
            Log.e(TAG, "posMapToTrackLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    /**
     * C A M E R A    M O V E
     */

    @Override
    public void forceCameraMoveUI() {
        // Other tracks' overlays are removed first, so the searches started by onCameraMove redraw
        // them for the current view.
        clearOtherTracksData();
        onCameraMove();
    }

    @Override
    public void updateMoveCameraButtonState() {
        // The button is shown when a track is set, or on the start screen when the route has
        // roads, matching the two targets of its click handler.
        UIUtils.setVisibility(move_camera, (!Utils.isNull(getTrack())) || ((MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists())));

    }

    // removes the other tracks from the map
    private void clearOtherTracksData() {
        try {
            // Removes each descriptor's overlay from the map; the descriptor list itself is kept.
            for (MapGoogleTrackDescriptor descr : mOtherTracksDescriptors) {
                descr.remove();
            }
        } catch (Exception e) {

        }
    }

    /**
     * T R A C K   U I
     */

    private void updateSoundButtonUI() {
        if (Utils.isNull(sound_button)) {
            return;
        }

        // Shown in TRACK_VIEW, and in TRACK_RECORD only for an online track; hidden in every other
        // case.
        sound_button.setVisibility((getMapMode() == MapModes.TRACK_VIEW) || ((getMapMode() == MapModes.TRACK_RECORD) && (!Utils.isNull(getTrack())) && (getTrack().isOnline())) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void centerMapOnCurrentLocation() {
        // In TRACK_VIEW with recorded points, this recentres on the last point. Otherwise it needs
        // location services and a current GPS fix, and it returns quietly when either is missing.
        if ((getMapMode() == MapModes.TRACK_VIEW) && (!Utils.isNull(getTrack())) && (!Utils.isNull(getTrack().getLastTrackItem()))) {

            posMapToTrackLocation(getTrack().getLastTrackItem(), false);

        } else {

            if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)) {
                return;
            }
            Location myLocation = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
            if (Utils.isNull(myLocation)) {
                return;
            }
            posMapToTrackLocation(new TrackLocation(myLocation.getLongitude(), myLocation.getLatitude()), false);

        }
    }

    @Override
    public void setTrack(Track track) {
        // Only stores the track and refreshes the move-camera button. The track is drawn on the
        // next updateBitmapsUI call or timer tick.
        mTrack = track;

        updateMoveCameraButtonState();
    }

    public Track getTrack() {
        return mTrack;
    }

    /**
     * Left empty: track redraws go through updateBitmapsUI and the periodic timer.
     */
    @Override
    public void updateTrackUI() {
    }

    /**
     * Does nothing without a track. The lists are copied on the calling thread, so the queued map
     * callback works on a snapshot even if the live-track timer replaces mTrack before it runs.
     */
    private void reloadTrackData() {
        if (Utils.isNull(getTrack())) {
            return;
        }

        final List<TrackPhoto> trackPhotoList =
                (!Utils.isNull(getTrack())) && (!Utils.isNull(getTrack().getPhotoFiles()))
                        ? new ArrayList<>(getTrack().getPhotoFiles())
                        : null;

        final List<TrackLocation> trackLocationList =
                (!Utils.isNull(getTrack())) && (!Utils.isNull(getTrack().getTrackData()))
                        ? new ArrayList<>(getTrack().getTrackData())
                        : null;

        mMapView.getMapAsync(googleMap -> {

            // The old track overlay, distance and photo markers are removed before new ones are
            // added. Otherwise each reload, every 10 s under the timer, would stack duplicates.
            MapGoogleUtils.clearTrackData(mMainTrackDescriptor);
            if (!Utils.isNull(mDistanceMarkers)) {
                for (Marker m : mDistanceMarkers) {
                    m.remove();
                }
            }
            if (!Utils.isNull(mPhotoMarkers)) {
                for (Marker m : mPhotoMarkers) {
                    m.remove();
                }
            }
            // The order matters: the track overlay and distance markers first, then the one-time
            // camera fit, then the photo markers. The photo markers are built from mBitmapHashMap,
            // so thumbnails appear only after the bitmap loader has filled it.
            mMainTrackDescriptor = MapGoogleUtils.addTrackData(googleMap, getTrack(), trackLocationList, getContext());
            mDistanceMarkers = MapGoogleUtils.addDistanceMarkers(googleMap, trackLocationList, getContext());
            if (mMoveMapCamera) {
                MapGoogleUtils.moveCameraToTrackData(googleMap, getTrack(), getContext());
                mMoveMapCamera = false;
            }
            mPhotoMarkers = MapGoogleUtils.addTrackPhotos(googleMap, trackPhotoList, mBitmapHashMap, getContext());

        });
    }

    /**
     * Z O O M
     */

    enum ZoomTypes {
        ZOOM_IN,
        ZOOM_OUT
    }

    /**
     * Steps the zoom by one level. A result outside the map's min–max range falls back to the
     * current zoom; for example, 21 at a maximum of 21 gives 22, which is rejected. The camera
     * target stays put and the move animates over 400 ms.
     */
    private void zoom(ZoomTypes zoomType) {
        mMapView.getMapAsync(googleMap -> {
            float zoom = googleMap.getCameraPosition().zoom;
            switch (zoomType) {
                case ZOOM_IN:
                    zoom++;
                    break;
                case ZOOM_OUT:
                    zoom--;
                    break;
            }
            if (zoom < googleMap.getMinZoomLevel() || zoom > googleMap.getMaxZoomLevel()) {
                zoom = googleMap.getCameraPosition().zoom;
            }
            float mapMinZoomLevel = googleMap.getMinZoomLevel();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(googleMap.getCameraPosition().target)
                    .zoom(zoom)
                    .build()), 400, null);
        });

    }

    /**
     * T R A C K
     */

    private void updateTrackDataUI() {
        // Returns before the map exists. Each call replaces the marker-click and camera-idle
        // listeners and then redraws the track.
        if (mMapView == null) {
            return;
        }
        MapGoogleSupportFragment fragment = this;
        mMapView.getMapAsync(googleMap -> {

            googleMap.setOnMarkerClickListener(marker -> {
                // Returning false lets the map apply its default marker-click behaviour.
                if (Utils.isNullVarArgs(marker)) {
                    return false;
                }

                return fragment.onMarkerClick(marker.getTag());
            });

            reloadTrackData();

            // Every time the camera comes to rest, onCameraMove runs, so panning or zooming
            // refreshes the bounds and restarts both searches.
            googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    onCameraMove();
                }
            });

        });
    }

    private void showMapLayersMapMenu(int x, int y) {
        getAvailableActivity(activity -> {
            // Positions 0 to 2 are map layers and go straight into GoogleMapLayers.fromInteger, so
            // their order is tied to that mapping.
            List<MenuObject> menuObjects = new ArrayList<>();

            MenuObject menuObject = MenuHelper.getMenuObject(R.mipmap.ic_google_map, activity.getString(R.string.layer_google_map_normal));
            menuObjects.add(menuObject);

            menuObject = MenuHelper.getMenuObject(R.mipmap.ic_map_satellite, activity.getString(R.string.layer_google_map_satellite));
            menuObjects.add(menuObject);

            menuObject = MenuHelper.getMenuObject(R.mipmap.ic_map_satellite, activity.getString(R.string.layer_google_map_hybrid));
            menuObjects.add(menuObject);

            menuObject = MenuHelper.getMenuObject(R.mipmap.ic_openstreet_map, activity.getString(R.string.switch_to_open_street_map));
            menuObjects.add(menuObject);

            menuObject = MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, activity.getString(R.string.switch_to_yandex_map));
            menuObjects.add(menuObject);

            // The two engine entries are counted from the end, so with five entries they sit at 3
            // and 4. The indices stay right as long as these two entries remain last.
            int open_street_menu_index = menuObjects.size() - 2;
            int yandex_menu_index = menuObjects.size() - 1;

            final ContextMenuDialogFragment menuDialogFragment = ContextMenuDialogFragment.newInstance(MenuHelper.getMenuParams(menuObjects, 56, MenuHelper.IMAGE_ITEM_SIZE_DEFAULT), true, false, false, 0, x, y, 0);
            menuDialogFragment.setItemClickListener((view, position, copyOnLongClick) -> {
                if (position == open_street_menu_index) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
                }
                if (position == yandex_menu_index) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                }
                // Switching engines stores the new engine, flags a restart result, removes this
                // fragment and recreates the activity, so the new engine's fragment is built from
                // scratch.
                if ((position == open_street_menu_index) || (position == yandex_menu_index)) {
                    setActivityResultOKNeedRestart();
                    menuDialogFragment.dismiss();

                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).removeFragment(mThisForCallback);
                    }
                    activity.recreate();
                } else {
                    // A layer choice only changes the persisted layer and re-applies the map type;
                    // the fragment stays in place.
                    Settings.get(getContext()).setGoogleMapLayer(Settings.GoogleMapLayers.fromInteger(position));
                    updateMapType();
                }
            });
            // The dialog is not shown on an activity that is already finishing.
            if (activity.isFinishing()) {
                return;
            }
            menuDialogFragment.show(getParentFragmentManager(), ContextMenuDialogFragment.TAG);
        });
    }

    /**
     * M A P
     */

    @Override
    public void onLocationChanged(Location location) {
        // Each GPS fix goes through the mode rules in updateCurrentLocationMarker; the three
        // provider callbacks below do nothing.
        updateCurrentLocationMarker(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    @Override
    public void setCurrentPageItemContent(PageItemContent currentPageItemContent) {
        mCurrentPageItemContent = currentPageItemContent;
    }

    public PageItemContent getCurrentPageItemContent() {
        return mCurrentPageItemContent;
    }

    @Override
    public void updateUserLocationMarkers(List<UserLocation> usersLocations) {
        mMapView.getMapAsync(googleMap -> {

            // An empty or null list, or a detached fragment, removes every user marker and empties
            // the map, so the next non-empty update recreates them.
            if (ListUtils.isEmpty(usersLocations) || Utils.isNull(getContext())) {
                for (Marker m : mUserLocationsMarkers.values()) {
                    m.remove();
                }
                mUserLocationsMarkers.clear();
                return;
            }
            for (UserLocation userLocation : usersLocations) {
                // Users missing from a non-empty list keep their old markers; only users present
                // in the list are added or moved.
                Marker userMarker = mUserLocationsMarkers.get(userLocation.getUserUUID().toString());
                if (Utils.isNull(userMarker)) {

                    // A new user's avatar is cropped to a circle and scaled to 40 dp. If that
                    // fails, the bundled default avatar at 32 dp is used. If both fail the user is
                    // skipped without storing a marker, so the next update tries again.
                    User user = UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID());
                    Bitmap userAvatarImage = UserAvatarHelper.getAvatarImage(user, getContext());
                    userAvatarImage = BitmapUtils.getCircleBitmap(userAvatarImage);
                    Bitmap image = BitmapUtils.scaleToFitWidth(userAvatarImage, DpToPxAndPxToDpUtils.convertDpToPixel(40));
                    if (Utils.isNull(image)) {
                        image = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar);
                        image = BitmapUtils.scaleToFitWidth(image, DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    }
                    if (Utils.isNull(image)) {
                        continue;
                    }
                    BitmapDescriptor imgDescr = BitmapDescriptorFactory.fromBitmap(image);

                    Marker marker = googleMap.addMarker(new MarkerOptions().position(new LatLng(userLocation.getLatitude(), userLocation.getLongitude())).icon(imgDescr).title(String.format("%s", GpsUtils.formatGoogleMap(userLocation.getLatitude(), userLocation.getLongitude(), true))));
                    mUserLocationsMarkers.put(userLocation.getUserUUID().toString(), marker);
                } else {
                    // Existing markers only change position; the title keeps the coordinates it
                    // was created with.
                    userMarker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                }
            }

        });

    }

    /**
     * Returns before the map fragment exists. A fresh fix sets the current bounds to a box 0.015
     * degrees either side of it. For example, a fix at 50.000, 30.000 gives 49.985–50.015 by
     * 29.985–30.015, about 3.3 km north to south.
     */
    private void updateMapAsyncCurrentLocation() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        if (TrackerLocationServicesHelper.checkLocationServices(getContext(), true)) {
            Location myLocation = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
            if (!Utils.isNull(myLocation)) {
                LatLng se = new LatLng(myLocation.getLatitude() - 0.015, myLocation.getLongitude() - 0.015);
                LatLng nw = new LatLng(myLocation.getLatitude() + 0.015, myLocation.getLongitude() + 0.015);
                setCurrentBounds(new LatLngBounds.Builder().include(se).include(nw).build());
            }
        }

        // If there is no fix, bounds stored earlier are still used. The display size is passed
        // explicitly because this runs before the map view has been laid out, and the inset
        // dimension keeps the box off the edges.
        if (!Utils.isNull(getCurrentBounds())) {
            mMapView.getMapAsync(googleMap -> {
                int padding = getResources().getDimensionPixelSize(R.dimen.map_inset_margin);
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getCurrentBounds(), width, height, padding));

            });
        }
    }

    private int getMapType() {
        Settings.GoogleMapLayers googleMapLayer = Settings.get(getContext()).getGoogleMapLayer();
        // A layer with no case here falls back to the normal map.
        switch (googleMapLayer) {
            case NORMAL: {
                return GoogleMap.MAP_TYPE_NORMAL;
            }
            case SATELLITE: {
                return GoogleMap.MAP_TYPE_SATELLITE;
            }
            case HYBRID: {
                return GoogleMap.MAP_TYPE_HYBRID;
            }
            default: {
                return GoogleMap.MAP_TYPE_NORMAL;
            }
        }
    }
    /**
     * Returns before the map exists; otherwise the persisted layer is applied once the map is
     * ready.
     */
    protected void updateMapType() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        mMapView.getMapAsync(googleMap -> {

            googleMap.setMapType(getMapType());

        });
    }

    /**
     * F L I C K R
     */

    // updates flicker photos on screen
    private void updatePhotoFlickrUI(List<FlickrPhoto> photos) {
        // The shared holder is updated first, even without a map, because onMarkerClick and the
        // photo pager read the list from there. Old markers are removed, and new ones are added
        // only for a non-empty list.
        FlickrPhotosHolder.get().setFlickrPhotos(photos);

        if (Utils.isNull(mMapView)) {
            return;
        }

        mMapView.getMapAsync(googleMap -> {
            if (!Utils.isNull(mFlickerMarkers)) {
                for (Marker m : mFlickerMarkers) {
                    m.remove();
                }
            }

            if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && FlickrPhotosHolder.get().getFlickrPhotos().size() > 0) {
                mFlickerMarkers = MapGoogleUtils.addFlickrPhotos(googleMap, FlickrPhotosHolder.get().getFlickrPhotos(), getContext());
            }
        });

    }

    // starts flickr search photo process
    private void startFlickrSearch() {
        // With photo display off, the map's photo markers are removed and the spinner hidden
        // instead of searching.
        if (!isFlickrShowPhotos()) {
            updatePhotoFlickrUI(null);
            UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
            return;
        }
        // Cancelling the running search means only the latest viewport's result reaches the map.
        if (!Utils.isNull(mFlickrSearchTask)) {
            mFlickrSearchTask.cancel(true);
            mFlickrSearchTask = null;
            UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
        }
        // No search can run without known bounds; they come from onCameraMove or
        // updateMapAsyncCurrentLocation.
        if (Utils.isNull(getCurrentBounds())) {
            return;
        }

        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, true);

        mFlickrSearchTask = new FlickrSearchTask(getContext(), new OnFlickrSearchTaskCompleted() {
            @Override
            public void onTaskCompleted(List<FlickrPhoto> photos) {
                updatePhotoFlickrUI(photos);
                UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
                // Set to null here so the next start does not try to cancel a finished task.
                mFlickrSearchTask = null;
            }
            @Override
            public void onTaskCancelled() {
                UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
            }
        });
        // The search gets the current box as its south-west and north-east corners, in that order.
        mFlickrSearchTask.executeAsync(new LatLng[]{getCurrentBounds().southwest, getCurrentBounds().northeast});
    }

    @Override
    public void setMapSupportCallback(OnMapSupportCallback callback) {
        // nothing do therer for now
    }

    // starts other tracks search process
    private void startOtherTracksSearch() {
        // When other tracks are hidden, their overlays are removed and the spinner is hidden.
        if (!isShowOtherTracks()) {
            UIUtils.setVisibility(loading_progressbar2_frame, false);
            clearOtherTracksData();
            return;
        }
        if (!Utils.isNull(mOtherTracksOpenStreetSearchTask)) {
            mOtherTracksOpenStreetSearchTask.cancel(true);
            mOtherTracksOpenStreetSearchTask = null;
            UIUtils.setVisibility(loading_progressbar2_frame, false);
        }
        if (Utils.isNull(getCurrentBounds())) {
            return;
        }

        UIUtils.setVisibility(loading_progressbar2_frame, true);

        // The task is created inside the map callback because it needs the GoogleMap itself. It
        // also receives the current track, the already collected descriptors and the current page
        // item.
        mMapView.getMapAsync(googleMap -> {
            mOtherTracksOpenStreetSearchTask = new OtherTracksGoogleSearchTask(googleMap, getTrack(), mOtherTracksDescriptors, getCurrentPageItemContent(), getContext(), newDescriptors -> {
                UIUtils.setVisibility(loading_progressbar2_frame, false);
                if (!Utils.isNull(newDescriptors)) {
                    // New descriptors are appended, not swapped in, so clearOtherTracksData can
                    // later remove everything drawn so far.
                    mOtherTracksDescriptors.addAll(newDescriptors);
                }
            });

            mOtherTracksOpenStreetSearchTask.executeAsync(new LatLngBounds[]{getCurrentBounds()});
        });
    }

    /**
     * O N   C A M E R A   M O V E
     */
    private void onCameraMove() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        mMapView.getMapAsync(googleMap -> {
            // An all-zero region, which the map reports before it is laid out, never replaces the
            // stored bounds. Bounds equal to the stored ones are not set again.
            VisibleRegion reg = googleMap.getProjection().getVisibleRegion();
            LatLngBounds bounds = reg.latLngBounds;
            if ((!bounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS)) && (!bounds.equals(getCurrentBounds()))) {
                setCurrentBounds(reg.latLngBounds);
            }

            // Both searches restart on every camera stop, even when the bounds are unchanged, and
            // each cancels its own previous run.
            startOtherTracksSearch();
            startFlickrSearch();

            // Distance markers are refreshed for the new camera, for example after a zoom change.
            MapGoogleUtils.updateDistanceMarkers(googleMap, mDistanceMarkers, getContext());
        });
    }

    /**
     * T I M E R
     */

    /**
     * L I V E   T R A C K S
     */

    private void startTrackTimerUIIfNeed() {
        // Stopping first guarantees a single timer. The redraw runs in TRACK_RECORD, or in
        // TRACK_VIEW for an online track.
        stopTrackTimerUI();

        if ((getMapMode() == MapModes.TRACK_RECORD) || ((!Utils.isNull(getTrack())) && (getTrack().isOnline()) && (getMapMode() == MapModes.TRACK_VIEW))) {
            startTrackTimerUI();
        }
    }

    private void startTrackTimerUI() {
        mTrackTimerUI = new Timer();

        mTrackTimerTaskUI = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. It skips the tick while no track is set, and
                // updateMapDataUI moves the real work to the UI thread.
                if (Utils.isNull(getTrack())) {
                    return;
                }

                updateMapDataUI();
            }
        };
        // The first tick comes after 1 s, then one every 10 s until stopTrackTimerUI cancels the
        // timer.
        mTrackTimerUI.schedule(mTrackTimerTaskUI, 1000, 10000); // 10 sec
    }

    private void stopTrackTimerUI() {
        if (!Utils.isNull(mTrackTimerTaskUI)) {
            // Both the task and the timer are cancelled. Only the timer field is reset to null,
            // and the next start creates a fresh task anyway.
            mTrackTimerTaskUI.cancel();
        }
        if (!Utils.isNull(mTrackTimerUI)) {
            mTrackTimerUI.cancel();
            mTrackTimerUI = null;
        }
    }

    private void updateMapDataUI() {
        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {

                // Redraws from the current mTrack. The null location makes follow-me recentre on
                // the last track point in TRACK_RECORD and TRACK_VIEW.
                reloadTrackData();
                updateCurrentLocationMarker(null);
            });
        });

    }

    private void startLiveTrackTimerIfNeed() {
        stopLiveTrackTimer();

        // Live data is downloaded only while an online track is viewed, not while one is recorded.
        if ((!Utils.isNull(getTrack())) && (getTrack().isOnline()) && (getMapMode() == MapModes.TRACK_VIEW)) {
            startLiveTrackTimer();
        }
    }

    private void startLiveTrackTimer() {
        mLiveTrackTimer = new Timer();

        mLiveTrackTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread and downloads the track with the UUID of mTrack as it
                // is at that moment.
                SyncDownloadLiveTrackTask syncDownloadLiveTrackTask = new SyncDownloadLiveTrackTask(mTrack.getUUID(), getContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(Track track) {
                        if (Utils.isNull(track)) {
                            return;
                        }
                        loading_progressbar3_frame.setVisibility(View.VISIBLE);

                        // The downloaded track is stored, then read back from the database with
                        // its extra info and set as mTrack. It is not drawn here: in this mode the
                        // 10-second redraw timer is also running, so the new data shows on its
                        // next tick.
                        TrackDbHelper.get(getContext()).updateLiveTrack(track);

                        MapGoogleSupportFragment.this.mTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
                        TrackDbHelper.get(getContext()).readAdditionalInfo(MapGoogleSupportFragment.this.mTrack);

                        getAvailableActivity(activity -> {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The spinner is hidden on the UI thread once the stored track
                                    // is in place.
                                    loading_progressbar3_frame.setVisibility(View.GONE);
                                }
                            });
                        });

                    } // onTaskCompleted

                    @Override
                    public void onTaskFailed(String errorMessage) {
                        // After a failed download the current data is redrawn at once.
                        updateMapDataUI();
                    }
                });
                syncDownloadLiveTrackTask.executeAsync();
            }
        };

        // The setting is in minutes. For example, 0.5 gives a 30000 ms period and 2 gives 120000
        // ms. Timer.schedule accepts only a positive period, so the setting must be above zero.
        mLiveTrackTimer.schedule(mLiveTrackTimerTask, 1000, (long) (Settings.get(getContext()).getDownloadOnlineInterval() * 60000.0));
    }

    private void stopLiveTrackTimer() {
        if (!Utils.isNull(mLiveTrackTimerTask)) {
            mLiveTrackTimerTask.cancel();
        }
        if (!Utils.isNull(mLiveTrackTimer)) {
            mLiveTrackTimer.cancel();
            mLiveTrackTimer = null;
        }
    }

    @Override
    public void updateBitmapsUI() {
        // Each call redraws the track and restarts the live timer, so its first download follows
        // about 1 s later.
        updateTrackDataUI();
        startLiveTrackTimerIfNeed();

        // With mini photos off, no thumbnails are loaded, and the photo markers are built from
        // whatever the cache already holds.
        if (!Settings.get(getContext()).isMapMiniPhotos()) {
            return;
        }

        // Copies the track's photo list, or passes null when no track or photo list is set.
        ArrayList<TrackPhoto> trackPhotoArrayList = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles()) ? new ArrayList<>(getTrack().getPhotoFiles()) : null;

        // The loader fills mBitmapHashMap and shows the photo spinner while it works. On
        // completion the track is redrawn so the photo markers pick up the new bitmaps; the other
        // callbacks are not needed here.
        AsyncBitmapLoaderForMapTask task = new AsyncBitmapLoaderForMapTask(trackPhotoArrayList, mBitmapHashMap, getContext(), loading_photos_progressbar_frame, new OnTaskFinished() {
            @Override
            public void onTaskCompleted(Track track) {
                updateTrackDataUI();
            }

            @Override
            public void onTaskFailed(String errorMessage) {
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> likes) {
            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> result) {
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> comments) {
            }
        });
        task.executeAsync();
    }

    /**
     * Left empty for this map engine.
     */
    @Override
    protected void updateGeoLocationMarker() {

    }

    /**
     * G O O G L E   M A P   R O U T E   S U P P O R T
     */

    private void drawRoadUI(final Road road, boolean moveCamera) {
        // A null road is ignored. The drawing hops to the UI thread and then into the map
        // callback. The route and context are checked again there, because the fragment may have
        // lost them in the meantime.
        if (Utils.isNull(road)) {
            return;
        }

        getAvailableActivity(activity -> {
            activity.runOnUiThread(() -> {
                mMapView.getMapAsync(googleMap -> {
                    if ((Utils.isNull(getContext())) || (Utils.isNull(getRoute()))) {
                        return;
                    }
                    try {
                        // Old route lines and markers are removed first, so a redraw never stacks
                        // two routes.
                        clearRoutesUI();
                        clearRouteMarkersUI();

                        // The road's points come from the osmdroid overlay built for it and are
                        // converted to LatLng for this map.
                        List<LatLng> latLngPoints = MapCommonUtils.convertGeoPoint2LatLngList(RoadManager.buildRoadOverlay(road).getActualPoints());

                        List<PatternItem> pattern = Arrays.asList(new Dash(30), new Gap(20));
                        // The line is dashed with 30 px dashes and 20 px gaps and is 14 px wide.
                        // The route colour gets an alpha of 90 of 255, about 35 % opaque.
                        mRoutePolyline = googleMap.addPolyline(new PolylineOptions().addAll(latLngPoints).color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_color), 90)).width(14).pattern(pattern));

                        LatLng routeFromPoint = MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteFromPoint());
                        if (!Utils.isNull(routeFromPoint)) {
                            // The connector runs from the chosen start point to the road's first
                            // point, in the connector colour at alpha 70, about 27 % opaque. It is
                            // drawn only when the start point converts to a LatLng.
                            mRouteConnectFromPolyline = googleMap.addPolyline(new PolylineOptions().add(routeFromPoint).add(ListUtils.getFirst(mRoutePolyline.getPoints())).color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_connector_color), 70)).width(14).pattern(pattern));
                        }

                        LatLng routeToPoint = MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteToPoint());
                        if (!Utils.isNull(routeToPoint)) {
                            // Likewise joins the road's last point to the chosen end point, when
                            // that point exists.
                            mRouteConnectToPolyline = googleMap.addPolyline(new PolylineOptions().add(ListUtils.getLast(mRoutePolyline.getPoints())).add(routeToPoint).color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(), R.color.route_connector_color), 70)).width(14).pattern(pattern));
                        }

                        // The marker methods queue their own map callbacks, so the markers are
                        // added after this drawing completes.
                        createRouteFromMarker(getRoute().getRouteFromPoint());
                        createRouteToMarker(getRoute().getRouteToPoint());
                        if (!Utils.isNull(getRoute().getStopPoints())) {
                            for (GeoPoint geoPoint : getRoute().getStopPoints()) {
                                createStopMarker(geoPoint);
                            }
                        }

                        if (moveCamera) {
                            moveCameraToRouteRoad(road);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "drawRoadUI: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    }

                });
            });
        });
    }

    @Override
    public void drawRoadUI(boolean moveCamera) {
        // Draws the route's current road; nothing happens without a route or a road.
        if (Utils.isNull(getRoute())) {
            return;
        }

        final Road road = getRoute().getCurrentRoad();
        if (Utils.isNull(road)) {
            return;
        }

        drawRoadUI(road, moveCamera);
    }

    /**
     * M A R K E R S   F O R   R O U T E
     */

    @Override
    protected void createRouteFromMarker(GeoPoint geoPoint) {
        // Replaces any earlier start marker with the start icon scaled to 14 dp. A null point, a
        // detached fragment or a failed bitmap leaves no start marker.
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
                    return;
                }
                if (!Utils.isNull(mRouteFromMarker)) {
                    mRouteFromMarker.remove();
                }

                Bitmap flagBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
                flagBitmap = BitmapUtils.scaleToFitWidth(flagBitmap, DpToPxAndPxToDpUtils.convertDpToPixel(14));

                if (Utils.isNull(flagBitmap)) {
                    return;
                }

                BitmapDescriptor imgDescr = BitmapDescriptorFactory.fromBitmap(flagBitmap);
                if (Utils.isNull(imgDescr)) {
                    return;
                }
                mRouteFromMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())).icon(imgDescr));
            } catch (Exception e) {
                Log.e(TAG, "createRouteFromMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    protected void createRouteToMarker(GeoPoint geoPoint) {
        // Replaces any earlier end marker with the finish flag scaled to 30 dp; the early exits
        // match those of the start marker.
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
                    return;
                }

                if (!Utils.isNull(mRouteToMarker)) {
                    mRouteToMarker.remove();
                }

                Bitmap flagBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag);
                flagBitmap = BitmapUtils.scaleToFitWidth(flagBitmap, DpToPxAndPxToDpUtils.convertDpToPixel(30));

                if (Utils.isNull(flagBitmap)) {
                    return;
                }

                BitmapDescriptor imgDescr = BitmapDescriptorFactory.fromBitmap(flagBitmap);
                if (Utils.isNull(imgDescr)) {
                    return;
                }
                mRouteToMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())).icon(imgDescr));
            } catch (Exception e) {
                Log.e(TAG, "createRouteToMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }

        });
    }

    @Override
    protected void createStopMarker(GeoPoint geoPoint) {
        // Stop markers add to mStopMarkers instead of replacing each other. They use the start
        // icon at 12 dp and carry the menu_to_item string as their title.
        mMapView.getMapAsync(googleMap -> {

            try {
                if (Utils.isNull(geoPoint) || Utils.isNull(getContext())) {
                    return;
                }

                Bitmap flagBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point);
                flagBitmap = BitmapUtils.scaleToFitWidth(flagBitmap, DpToPxAndPxToDpUtils.convertDpToPixel(12));
                if (Utils.isNull(flagBitmap)) {
                    return;
                }

                BitmapDescriptor imgDescr = BitmapDescriptorFactory.fromBitmap(flagBitmap);
                if (Utils.isNull(imgDescr)) {
                    return;
                }
                Marker stopMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())).icon(imgDescr).title(getContext().getString(R.string.menu_to_item)));
                if (Utils.isNull(stopMarker)) {
                    return;
                }
                // The GeoPoint tag is what makes onMarkerClick open the stop context menu for this
                // marker.
                stopMarker.setTag(geoPoint);
                mStopMarkers.add(stopMarker);
            } catch (Exception e) {
                Log.e(TAG, "createStopMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }

        });
    }

    private void clearRouteMarkersUI() {
        // Removes the start, end and stop markers and resets their fields, so the later null
        // checks see an empty state.
        if (!Utils.isNull(mRouteFromMarker)) {
            mRouteFromMarker.remove();
        }

        if (!Utils.isNull(mRouteToMarker)) {
            mRouteToMarker.remove();
        }

        for (Marker m : mStopMarkers) {
            m.remove();
        }

        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers.clear();
    }

    @Override
    protected void moveCameraToRouteRoad(Road road) {
        // Returns before the map exists or when there is no road.
        if (Utils.isNullVarArgs(mMapView,road)) {
            return;
        }
        mMapView.getMapAsync(googleMap -> {
            // Fits the camera between the road's north-east corner and its south-west corner,
            // taken from its bounding box.
            MapGoogleUtils.moveCameraToTrackData(googleMap, new LatLng(road.mBoundingBox.getLatNorth(),road.mBoundingBox.getLonEast()), new LatLng(road.mBoundingBox.getLatSouth(),road.mBoundingBox.getLonWest()), getContext());
        });
    }

    private void clearRoutesUI() {
        // Removes the road line and both connectors and sets all three back to null.
        if (!Utils.isNull(mRoutePolyline)) {
            mRoutePolyline.remove();
        }

        if (!Utils.isNull(mRouteConnectFromPolyline)) {
            mRouteConnectFromPolyline.remove();
        }

        if (!Utils.isNull(mRouteConnectToPolyline)) {
            mRouteConnectToPolyline.remove();
        }

        mRoutePolyline = null;
        mRouteConnectFromPolyline = null;
        mRouteConnectToPolyline = null;
    }

    @Override
    public void clearRoutes() {
        // The base class clears its route state first, then the markers and lines are taken off
        // this map.
        super.clearRoutes();

        clearRouteMarkersUI();
        clearRoutesUI();
    }

    // Context Menu Support

    public boolean onMarkerClick(Object tag) {
        // Dispatches a marker click on the marker's tag. Returning true consumes the click.
        // Returning false, for a null tag, a TrackMarkerTag or a TrackComment, lets the map apply
        // its default handling. Tags of any other type return true with no action.
        if (Utils.isNull(tag)) {
            return false;
        }
        if (tag instanceof GeoPoint) {
            // Stop marker: the context menu is anchored at the marker's screen position.
            getAvailableActivity(activity -> {

                mMapView.getMapAsync(googleMap -> {
                    GeoPoint stopGeoPoint = (GeoPoint) tag;
                    LatLng position = new LatLng(stopGeoPoint.getLatitude(), stopGeoPoint.getLongitude());
                    View tempParent = getTempPopupParentMenuView(position, googleMap);
                    showContextMenuStopMarker(stopGeoPoint, tempParent);
                });

            });
        } else if (tag instanceof FlickrPhoto) {
            FlickrPhoto flickrPhoto = (FlickrPhoto) tag;

            // Photo-search marker: the pager opens on that photo by name only while the shared
            // holder still has photos. The current track's UUID goes along, or null without a
            // track.
            if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && !FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                Intent intent = TrackImagesPagerActivity.newIntentFlickr(!Utils.isNull(getTrack()) ? getTrack().getUUID() : null, flickrPhoto.getName(), getContext());
                startActivity(intent);
            }
        } else if (tag instanceof TrackPhoto) {
            TrackPhoto trackPhoto = (TrackPhoto) tag;
            if (!Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles()) && !getTrack().getPhotoFiles().isEmpty()) {
                // Own track photo: opened with request code 24, so edits come back through
                // onActivityResult. The cast requires getPhotoFiles to hold an ArrayList.
                Intent intent = TrackImagesPagerActivity.newIntent(getTrack().getUUID(), (ArrayList<TrackPhoto>) getTrack().getPhotoFiles(), trackPhoto.getName(), isReadonly(), getContext());
                startActivityForResult(intent, 24);
            }
        } else if (tag instanceof TrackPhotoAndTrackUUID) {
            TrackPhotoAndTrackUUID trackPhotoAndTrackUUID = (TrackPhotoAndTrackUUID) tag;
            // Photo of another track: the track is loaded from the database. It is read-only
            // unless a current user exists and owns it. The track list opens first and the photo
            // pager on top of it.
            Track track = TrackDbHelper.get(getContext()).getTrack(trackPhotoAndTrackUUID.getTrackUUID());
            if (!Utils.isNull(track)) {
                User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                boolean read_only = (Utils.isNull(currentUser)) || (!currentUser.getUUID().equals(track.getUserUUID()));

                Intent trackIntent = TrackListActivity.newIntent(track.getUUID(), getContext());
                Intent photoIntent = TrackImagesPagerActivity.newIntent(track.getUUID(), (ArrayList<TrackPhoto>) track.getPhotoFiles(), trackPhotoAndTrackUUID.getTrackPhoto().getName(), read_only, getContext());

                startActivity(trackIntent);
                startActivityForResult(photoIntent, 24);
            }

        } else if ((tag instanceof TrackMarkerTag) || (tag instanceof TrackComment)) { //hide the other tracks comment/start-end label
            return false;
        }

        return true;
    }

    @Override
    public void moveCameraToGeoTrackLocation() {
    }

    @Override
    public void commitMoveTrackPointMode() {
    }

    @Override
    public void rollbackMoveTrackPointMode() {
    }

    /**
     * Popup menus need a view to anchor to, so a 1x1 view is placed inside the map fragment's root
     * view at the screen position of the given point. It returns null while the map fragment has
     * no view.
     */
    protected View getTempPopupParentMenuView(LatLng position, GoogleMap googleMap) {
        ViewGroup parent = (ViewGroup) mMapView.getView();
        if (Utils.isNull(parent)) {
            return null;
        }
        // Only one anchor exists at a time; the previous one is removed before the new one is
        // added.
        if (!Utils.isNull(tempPopupMenuParentView)) {
            parent.removeView(tempPopupMenuParentView);
        }
        tempPopupMenuParentView = new View(getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                1, //Here you can control the width
                1 // here the height
        );

        // toScreenLocation gives pixels relative to the map view. A point that projects to (240,
        // 610) becomes a left margin of 240 and a top margin of 610.
        Point wantedPosition = googleMap.getProjection().toScreenLocation(position);

        lp.leftMargin = wantedPosition.x;
        lp.topMargin = wantedPosition.y;

        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        parent.addView(tempPopupMenuParentView,lp);

        return tempPopupMenuParentView;
    }



}
