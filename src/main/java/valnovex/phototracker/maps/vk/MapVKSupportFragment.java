/*
 * Shows a track, a POI or an editor view on a MapView and layers photo, other-track and
 * current-location markers on top of it. onCreate restores the saved map state, onCreateView binds
 * the view and positions the camera, and onResume obtains the map, installs the marker click
 * handler and calls updateBitmapsUI. That call leads to updateTrackDataUI, which redraws the
 * content, moves the camera once if mMoveMapCamera is set, and registers move and zoom listeners.
 * Those listeners call onCameraMove, which reads the visible bounds and restarts the bounds-based
 * searches. Marker clicks arrive at onMarkerClick, which picks an action from the marker id
 * prefix; onPause saves the map state again.
 */
package valnovex.phototracker.maps.vk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import ru.pelraro.maps.data.MapBounds;
import ru.pelraro.maps.data.MapLocation;
import ru.pelraro.maps.data.MarkerEntity;
import ru.pelraro.maps.sdk.Map;
import ru.pelraro.maps.sdk.views.MapView;

import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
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
import valnovex.phototracker.flickr.FlickrSearchTask;
import valnovex.phototracker.fragment.ActivityEnabledListener;
import valnovex.phototracker.fragment.MapBaseFragment;
import valnovex.phototracker.fragment.MapBaseRouteFragment;
import valnovex.phototracker.fragment.MapModes;
import valnovex.phototracker.fragment.OnMapSupportEditPOIPointCallback;
import valnovex.phototracker.fragment.OnMapSupportEditTrackPointsCallback;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.maps.openstreet.CurrentLocationMarker;
import valnovex.phototracker.maps.openstreet.GeoTrackLocationMarker;
import valnovex.phototracker.maps.openstreet.OfflineMapsHelper;
import valnovex.phototracker.maps.openstreet.POIOpenStreetSearchTask;
import valnovex.phototracker.maps.openstreet.RouteMarker;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.AsyncBitmapLoaderForMapTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.HtmlUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MapVKSupportFragment extends MapBaseRouteFragment {

    /**
     * Log tag used by the error logging in moveCameraToCurrentBounds and onCreateView.
     */
    private static final String TAG = "MapRuStoreSupport";


    /**
     * Marker id given to createMarkerBottom for the current-location marker, so the map knows that
     * marker by this fixed id.
     */
    private static final String CURRENT_LOCATION_MARKER = "CURRENT_LOCATION_MARKER";

    private static final int MAX_ZOOM_LEVEL = 19;

    /**
     * Lowest zoom that posMapToTrackLocation accepts: a current zoom of 10 is raised to 14, while
     * a zoom of 16 is left as it is.
     */
    private static final float CENTER_MAP_ZOOM_LEVEL = 14;

    /**
     * One-shot flag: when true, the next updateTrackDataUI moves the camera to the track or POI
     * and then clears it, so later redraws triggered by panning or zooming do not snap the view
     * back. onCreateView, onResume and the photo loader callback set it to true.
     */
    boolean mMoveMapCamera = true;

    // callbacks MapSupport
    private OnMapSupportEditTrackPointsCallback mOnMapSupportEditTrackPointsCallback;
    private OnMapSupportEditPOIPointCallback mOnMapSupportEditPOIPointCallback;

    /**
     * Bound in onCreateView and null before then, which is why most methods check it before
     * touching the map.
     */
    private MapView mMapView = null;

    /**
     * Marker built by the latest updateCurrentLocationMarker run for the current position.
     */
    private MarkerEntity mLocationMarker;

    private FlickrSearchTask mFlickrSearchTask = null;
    /**
     * Markers added by the previous updatePhotoFlickrUI run; the next run compares its new list
     * against these to remove markers that have gone.
     */
    private List<MarkerEntity> mFlickrOldMarkers = null;

    /**
     * Distance markers returned by VKMapUtils.addTrackData in reloadTrackViewData; the zoom
     * listener passes them back to updateDistanceMarkers.
     */
    private List<MarkerEntity> mDistanceMarkers = null;

    /**
     * At most one search runs at a time: cancelOtherTracksSearchTask cancels and clears this
     * before startOtherTracksSearch creates the next one.
     */
    private OtherTracksVKSearchTask mOtherTracksRuStoreSearchTask = null;

    private POIOpenStreetSearchTask mPOIOpenStreetSearchTask = null;

    private GeoTrackLocationMarker mGeoTrackLocationMarker;

    /**
     * Backup state read by rollbackMoveTrackPointMode: the saved location and its index in the
     * track data for a moved track point.
     */
    private boolean mMoveTrackPointStarted = false;
    private TrackLocation mBackupMovePointTrackLocation;
    private int mMoveTrackPointIndex;

    /**
     * Backup state read by rollbackMoveTrackPointMode for a moved POI; the rollback needs both the
     * backup location and mMovePOI to be non-null.
     */
    private boolean mMovePOIPointStarted = false;
    private TrackLocation mBackupMovePOILocation;
    private POI mMovePOI;

    private RouteMarker mRouteFromMarker;
    private RouteMarker mRouteToMarker;
    private List<RouteMarker> mStopMarkers = null;

    private final HashMap<String, CurrentLocationMarker> mUserLocationsMarkers = new HashMap<>();

    /**
     * The track UUID and read-only flag go into the bundle under the keys isReadonly reads back.
     * The bundle is handed to MapBaseFragment.newInstance together with the mode before
     * setArguments attaches it, so whatever that call writes travels with the fragment.
     */
    public static MapVKSupportFragment newInstance(UUID trackUUID, boolean readOnly, MapModes mode) {
        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackUUID);
        args.putBoolean("MapBaseFragment.read_only", readOnly);
        MapBaseFragment.newInstance(args, mode);

        MapVKSupportFragment fragment = new MapVKSupportFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback) {
        mOnMapSupportEditTrackPointsCallback = callback;
    }

    @Override
    public void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback) {
        mOnMapSupportEditPOIPointCallback = callback;
    }

    @Override
    public void updateUserLocationMarkers(List<UserLocation> locations) {
        // todo support Other locations
    }

    @Override
    public void posMapToTrackLocation(TrackLocation location, boolean animate) {
        // A context is needed for the main Looper below; a null location or a missing map view
        // makes the call a no-op.
        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNullVarArgs(location, mMapView)) {
            return;
        }

        GeoPoint geoPoint = new GeoPoint(location.getLatitude(), location.getLongitude());

        // Work is posted to the main thread so the method can be called from any thread.
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The zoom is read asynchronously, while posMapToLocation below is issued at once
                // without waiting, so the pan and the zoom raise are not ordered against each
                // other.
                VKMapHelper.Companion.retrieveZoom(mMapView, new VKMapHelper.Companion.OnZoomResult() {
                    @Override
                    public void onComplete(double zoomLevel, Map map) {
                        if (zoomLevel < CENTER_MAP_ZOOM_LEVEL) {
                            VKMapHelper.Companion.setZoom(mMapView, CENTER_MAP_ZOOM_LEVEL, false);
                        }
                    }
                });

                VKMapHelper.Companion.posMapToLocation(geoPoint, mMapView);
            }
        });
    }

    @Override
    protected void updateCurrentLocationMarker(TrackLocation location) {
        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNullVarArgs(location, mMapView)) {
            return;
        }

        // Posted to the main thread; the runnable checks the context again because the fragment
        // can detach between posting and running.
        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                if (Utils.isNull(getContext())) {
                    return;
                }

                // The marker is added in every mode except TRACK_VIEW, and in TRACK_VIEW only when
                // the track is online.
                if (getMapMode() != MapModes.TRACK_VIEW || getTrack().isOnline()) {

                    Bitmap bmp = null;
                    // An online track in view mode uses its owner's avatar, cut to a circle and
                    // scaled to 40 dp wide. If that gives no bitmap, or in any other case, the
                    // my-location icon is used, cut to a circle and scaled to 32 dp.
                    if (!Utils.isNull(getTrack()) && getTrack().isOnline() && getMapMode() == MapModes.TRACK_VIEW) {
                        Bitmap bmp1 = BitmapUtils.getCircleBitmap(BitmapUtils.createCopyBitmap(
                                UserAvatarHelper.getAvatarImage(UserDbHelper.get(getContext()).getUserById(getTrack().getUserUUID()), getContext())));
                        bmp = BitmapUtils.scaleToFitWidth(bmp1, DpToPxAndPxToDpUtils.convertDpToPixel(40));

                    }
                    if (Utils.isNull(bmp)) {
                        Bitmap bmp2 = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_my_location);
                        bmp = BitmapUtils.scaleToFitWidth(BitmapUtils.getCircleBitmap(bmp2), DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    }

                    mLocationMarker = VKMapHelper.Companion
                            .createMarkerBottom(CURRENT_LOCATION_MARKER, location.getLatitude(), location.getLongitude(), bmp);
                    VKMapHelper.Companion.addMarker(mLocationMarker, mMapView);
                }

                upLocationMarker();

            }
        });
    }

    /**
     * True when findMarker finds a marker with this id in the list.
     */
    private static boolean isExistsMarker(List<MarkerEntity> markers, String id) {
        MarkerEntity marker = findMarker(markers, id);
        return !Utils.isNull(marker);
    }

    /**
     * Linear search by id that returns the first match, or null when none matches or the list is
     * empty.
     */
    private static MarkerEntity findMarker(List<MarkerEntity> markers, String id) {
        for (MarkerEntity marker : markers) {
            if (marker.getId().equals(id)) {
                return marker;
            }
        }
        return null;
    }

    @Override
    protected void updatePhotoFlickrUI(List<FlickrPhoto> photos) {
        // The photos are stored in the shared holder before the map check, so the FLICKR_ branch
        // of onMarkerClick sees the latest list even when no map view exists.
        FlickrPhotosHolder.get().setFlickrPhotos(photos);
        if (Utils.isNull(mMapView)) {
            return;
        }

        List<MarkerEntity> finalMarkers = null;
        // A null or empty photo list builds no markers; the code below then hides the progress bar
        // and returns, leaving the markers already on the map in place.
        if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && FlickrPhotosHolder.get().getFlickrPhotos().size() > 0) {
            finalMarkers = VKMapUtils.getFlickrPhotos(mMapView, FlickrPhotosHolder.get().getFlickrPhotos(), getContext());

            upLocationMarker();
        }

        if (Utils.isNull(finalMarkers)) {
            UIUtils.setVisibility(getLoadingFlickrProgressBar(), false);
            return;
        }
        final List<MarkerEntity> flickrMarkersFinal = finalMarkers;
        // On the map: old markers whose ids are missing from the new list are removed, then every
        // new marker is added. For example, old {A, B} and new {B, C} removes A and adds B and C,
        // and {B, C} becomes the old list for the next run.
        mMapView.getMapAsync(new Function1<Map, Unit>() {
            @Override
            public Unit invoke(Map map) {
                if (!ListUtils.isEmpty(mFlickrOldMarkers)) {
                    for (MarkerEntity marker : mFlickrOldMarkers) {
                        if (!isExistsMarker(flickrMarkersFinal, marker.getId())) {
                            map.removeMarker(marker.getId());
                        }
                    }
                }

                for (MarkerEntity marker : flickrMarkersFinal) {
                    map.addMarker(marker);
                }
                mFlickrOldMarkers = flickrMarkersFinal;
                return null;
            }
        });

        UIUtils.setVisibility(getLoadingFlickrProgressBar(), false);
    }

    /**
     * Called on every camera move outside the point editor. The progress frame is hidden and any
     * running search is cancelled; a new search starts, with the frame shown, only when current
     * bounds are known, and getOtherTracksSearchCompleted receives its result.
     */
    private void startOtherTracksSearch() {
        setVisibility(getLoading_tracks_progressbar_frame(), false);
        cancelOtherTracksSearchTask();

        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(getLoading_tracks_progressbar_frame(), true);
            mOtherTracksRuStoreSearchTask = new OtherTracksVKSearchTask(mMapView, getTrack(), this,
                    getCurrentPageItemContent(), getContext(),
                    getOtherTracksSearchCompleted());
            mOtherTracksRuStoreSearchTask.executeAsync(getCurrentBounds());
        }
    }

    private void cancelOtherTracksSearchTask() {
        if (!Utils.isNull(mOtherTracksRuStoreSearchTask)) {
            mOtherTracksRuStoreSearchTask.cancel(true);
            mOtherTracksRuStoreSearchTask = null;
        }
    }

    /**
     * Entry point for the map move and zoom listeners and for updateTrackDataUI; does nothing
     * until the map view is bound.
     */
    private void onCameraMove() {
        if (Utils.isNull(mMapView)) {
            return;
        }
        updateOtherMapDataUI();
    }

    /**
     * Draws the track at once with the bitmaps already cached, then, only when the mini-photos
     * setting is on, loads the track photos asynchronously into the shared bitmap map. Of the
     * loader callbacks, only onTaskCompleted acts: it re-arms the camera move and redraws so the
     * loaded photos appear.
     */
    @Override
    public void updateBitmapsUI() {
        updateTrackDataUI();

        startLiveTrackTimerIfNeed();

        boolean isMapMiniPhotos = Settings.get(getContext()).isMapMiniPhotos();
        if (!isMapMiniPhotos) {
            return;
        }

        // Stays null when there is no track, and the loader receives that null list.
        ArrayList trackPhotos = null;
        if (!Utils.isNull(getTrack())) {
            trackPhotos = new ArrayList<>(getTrack().getPhotoFiles());
        }
        AsyncBitmapLoaderForMapTask asyncLoader = new AsyncBitmapLoaderForMapTask(trackPhotos, getBitmapHashMap(),
                getContext(), getLoading_photos_progressbar_frame(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport successUploads) {
                setMoveMapCamera(true);
                updateTrackDataUI();
            }

            @Override
            public void onTaskFailed(String errMessage) {
                // do nothing
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> userComments) {
                // do nothing
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> userLikes) {
                // do nothing
            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> userPhotoLikes) {
                // do nothing
            }
        });
        asyncLoader.executeAsync();
    }

    @Override
    protected int getLayoutResourceId() {
        // The layout must contain a view with id rustore_map, which onCreateView casts to MapView.
        return R.layout.fragment_map_rustore;
    }

    @Override
    public void updateContentUI() {
        reloadTrackData();
    }

    @Override
    public void updateOtherMapDataUI() {
        // Reads the visible bounds asynchronously and rebuilds them as LatLngBounds from the
        // south-west and north-east corners. They are stored only when they differ from both the
        // zero bounds and the current bounds. Outside the track point editor, both searches
        // restart even when the bounds did not change, and both read getCurrentBounds.
        VKMapHelper.Companion.getMapBounds(mMapView, new VKMapHelper.Companion.OnMapBoundsResult() {
            @Override
            public void onComplete(MapBounds bounds) {
                // Returns early if any of the four corner coordinates is null.
                if (Utils.isNullVarArgs(bounds.getSouthwest().getLatitude(),
                        bounds.getSouthwest().getLongitude(),
                        bounds.getNortheast().getLatitude(),
                        bounds.getNortheast().getLongitude())) {
                    return;
                }
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(bounds.getSouthwest().getLatitude(), bounds.getSouthwest().getLongitude()))
                        .include(new LatLng(bounds.getNortheast().getLatitude(), bounds.getNortheast().getLongitude()));

                LatLngBounds finalBounds = builder.build();
                if (!finalBounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS) && !finalBounds.equals(getCurrentBounds())) {
                    setCurrentBounds(finalBounds);
                }

                if (!MapModes.TRACK_POINTS_EDITOR.equals(getMapMode())) {
                    startOtherTracksSearch();
                    startFlickrSearch();
                }
            }
        });
    }

    /**
     * No-op without current bounds or a map view; any exception from the camera move is logged and
     * swallowed.
     */
    private void moveCameraToCurrentBounds() {
        try {
            if (Utils.isNull(getCurrentBounds())) {
                return;
            }
            if (Utils.isNull(mMapView)) {
                return;
            }

            VKMapUtils.moveCameraToBounds(getCurrentBounds(), mMapView);
        } catch (Exception ex) {
            Log.e(TAG, "moveCameraToCurrentBounds: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    @Override
    protected void posMapToCurrentGPSLocation() {
        // The base class positions by GPS first, then the camera is moved to whatever current
        // bounds that left.
        super.posMapToCurrentGPSLocation();
        moveCameraToCurrentBounds();
    }

    /**
     * Order: redraw the mode's data, move the camera once if the flag is set (a track takes
     * priority over a POI), refresh the bounds-based searches, then register the move and zoom
     * listeners on every call.
     */
    private void updateTrackDataUI() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        reloadTrackData();

        if (isMoveMapCamera()) {
            if (!Utils.isNull(getTrack())) {
                VKMapUtils.moveCameraToTrackData(mMapView, getTrack(), getContext());
            } else if (!Utils.isNull(getPOI())) {
                posMapToTrackLocation(getPOI().getTrackLocation(), true);
            }
            setMoveMapCamera(false);
        }

        onCameraMove();

        upLocationMarker();

        mMapView.getMapAsync(new Function1<Map, Unit>() {
            @Override
            public Unit invoke(Map map) {
                map.setOnMapMoveListener(new Function3<MapLocation, Double, MapBounds, Unit>() {
                    @Override
                    public Unit invoke(MapLocation mapLocation, Double aDouble, MapBounds mapBounds) {
                        onCameraMove();
                        return null;
                    }
                });
                map.setOnZoomChangedListener(new Function2<Double, Double, Unit>() {
                    @Override
                    public Unit invoke(Double aFloat, Double aFloat2) {
                        onCameraMove();
                        // Distance markers are updated only on zoom changes, not on pans.
                        VKMapUtils.updateDistanceMarkers(mDistanceMarkers, mMapView, getContext());
                        return null;
                    }
                });
                return null;
            }
        });

    }

    private void upLocationMarker() {
    }

    /**
     * Any mode other than the two editors falls through to the track view path.
     */
    private void reloadTrackData() {
        switch (getMapMode()) {
            case TRACK_POINTS_EDITOR: {
                reloadTrackEditData();
                break;
            }
            case POI_POINT_EDITOR: {
                reloadPOIEditData();
                break;
            }
            default: {
                reloadTrackViewData();
                break;
            }
        }
    }

    /**
     * The photo and location lists are copied into new ArrayLists before drawing, so later changes
     * to the track's own lists do not alter what is drawn. The old track overlay is cleared first;
     * the boolean passed to addTrackData is true only for an offline track in TRACK_VIEW.
     */
    private void reloadTrackViewData() {
        if (Utils.isNull(getTrack())) {
            return;
        }

        ArrayList trackPhotos = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles())
                ? new ArrayList<>(getTrack().getPhotoFiles()) : null;
        ArrayList<TrackLocation> trackData = !Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getTrackData())
                ? new ArrayList<>(getTrack().getTrackData()) : null;

        VKMapUtils.clearTrackData(mMapView);

        List<MarkerEntity> markers = VKMapUtils.addTrackData(mMapView, getTrack(), trackData,
                MapModes.TRACK_VIEW.equals(getMapMode()) && !getTrack().isOnline(),
                this, getContext());

        mDistanceMarkers = markers;

        VKMapUtils.updateDistanceMarkers(mDistanceMarkers, mMapView, getContext());

        // Photo markers get the same click listener as onResume installs, so their clicks reach
        // onMarkerClick.
        VKMapUtils.addTrackPhotos(mMapView, trackPhotos, getBitmapHashMap(),
                getContext(), mOnMarkerClickListener);
    }

    private void reloadTrackEditData() {
    }

    private void reloadPOIEditData() {
    }

    @Override
    protected void moveCameraToRouteRoad(Road road) {
    }

    /**
     * The parameters are ignored; the track and context come from the fragment itself.
     */
    @Override
    protected void moveCameraToTrackData(Track track, boolean z, Context context) {
        VKMapUtils.moveCameraToTrackData(mMapView, getTrack(), getContext());
    }

    @Override
    public void forceCameraMoveUI() {
    }

    /**
     * The geo-marked location stored in Settings becomes the current bounds, and the camera is
     * then moved to them.
     */
    @Override
    public void moveCameraToGeoTrackLocation() {
        buildCurrentBoundsByLocation(Settings.get(getContext()).getGeoMarkedLocation());
        moveCameraToCurrentBounds();
    }

    @Override
    protected void updateMapDataUI() {
        // Runs once an activity is available, and on its UI thread because it touches the map
        // view.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                reloadTrackData();

                                // The sound check runs only for an online track in view mode.
                                if (MapModes.TRACK_VIEW.equals(getMapMode()) && getTrack().isOnline()) {
                                    playSoundIfNeed(getTrack());
                                }

                                updateCurrentLocationMarker((TrackLocation) null);

                                updateSoundButtonUI();

                                mMapView.invalidate();
                            }
                        });
            }
        });

    }

    /**
     * The saved map state is restored before any view exists; onPause saves it.
     * setRetainInstance(true) keeps this instance, with its fields and running tasks, across
     * configuration changes. Location permissions are checked once an activity is available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        VKMapHelper.Companion.restoreMapState(requireContext());

        setRetainInstance(true);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                PermissionsLocationHelper.checkLocationPermissions(activity);
            }
        });

    }

    /**
     * The base class builds the container view, and the MapView is then looked up in it. The
     * camera is positioned from content data and GPS, and the one-shot flag is set so the first
     * updateTrackDataUI moves to the track.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = getContainerView();

        mMapView = (MapView) v.findViewById(R.id.rustore_map);

        try {
            Utils.isNull(getContext());
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }

        moveCameraToContentData();
        posMapToCurrentGPSLocation();

        setMoveMapCamera(true);

        onPostCreateView();

        return v;
    }

    /**
     * Missing arguments count as read-only; the key matches the one newInstance writes.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true;
        }
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

    public boolean isMoveMapCamera() {
        return mMoveMapCamera;
    }

    public void setMoveMapCamera(boolean moveMapCamera) {
        this.mMoveMapCamera = moveMapCamera;
    }

    /**
     * The map is obtained with retries, then on the UI thread the marker click listener is
     * installed, the camera flag is re-armed and updateBitmapsUI redraws everything. The layer
     * menu also calls this after a style change to redo the same steps.
     */
    @Override
    public void onResume() {
        super.onResume();

        VKMapUtils.getMapAsyncWithAttempts(mMapView, new VKMapUtils.onCallback() {
            @Override
            public void onComplete(Map map) {
                runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                map.setOnMarkerClickListener(new Function2<String, MapLocation, Unit>() {
                                    @Override
                                    public Unit invoke(String s, MapLocation mapLocation) {
                                        mOnMarkerClickListener.onMarkerClick(s, mapLocation);
                                        return null;
                                    }
                                });
                                setMoveMapCamera(true);
                                updateBitmapsUI();
                            }
                        });
            }
        });
    }

    @Override
    public void onPause() {
        // GPS is turned off and the camera state saved before the base pause; onCreate restores
        // that state.
        getGPSProvider().turnOffGPSLocation();
        VKMapHelper.Companion.saveMapState(mMapView, requireContext());
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result other than RESULT_OK is dropped, including results for codes that would
        // otherwise go to the base class.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        if (requestCode == RequestCodes.REQUEST_CODE_IMAGES_PAGER) {
            if (!Utils.isNull(getTrack()) && !Utils.isNull(data)) {
                // The photo list returned by the pager replaces the track's list, the map is
                // redrawn, and the result is passed on as OK.
                getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));

                updateBitmapsUI();

                setActivityResultOK();
            }
        } else if (requestCode == RequestCodes.REQUEST_BROWSE_ZIP_FILES) {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    OfflineMapsHelper.loadOfflineMaps(getContext(), data, activity);
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Request code 1 is consumed here; all other codes go to the base implementation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Null ids and a detached fragment are ignored. The id prefix picks the action, and the
     * branches are tested in order with the first match winning.
     */
    public void onMarkerClick(String id, MapLocation location) {
        if (Utils.isNull(id)) {
            return;
        }

        if (Utils.isNull(getContext())) {
            return;
        }

        if ("TRACK_START_MARKER".startsWith(id)
            || "TRACK_END_MARKER".startsWith(id)
            || "END_FINISH_FLAG_TRACK_MARKER".startsWith(id)) {

            String text1 = getContext().getString(R.string.other_track_marker_format_string,
                getTrack().getStartDateFormatted(),
                getTrack().getStartTimeShortFormatted(),
                TrackUtils.getDistanceFormatted(getTrack(), getContext()),
                MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()),
                getTrack().getDurationTimeShortFormatted(),
                !Utils.isNull(getTrack().getComment()) ? StringUtils.left(getTrack().getComment(), 40, true) : StringUtils.EMPTY_STRING);

            VKMapHelper.Companion.showPopupWindow(id, HtmlUtils.prepareForHtml(text1), mMapView);
        } else if (id.startsWith("START_") || id.startsWith("END_")) {

            // Both prefixes are stripped to leave the other track's UUID, e.g. "START_<uuid>"
            // gives "<uuid>". UUID.fromString throws IllegalArgumentException if the rest is not a
            // UUID.
            String trackUUIDStr = id.replace("START_", StringUtils.EMPTY_STRING).replace("END_", StringUtils.EMPTY_STRING);

            Track otherTrack = TrackDbHelper.get(getContext()).getTrackLight(UUID.fromString(trackUUIDStr));
            if (!Utils.isNull(otherTrack)) {
                String text2 = getContext().getString(R.string.other_track_marker_format_string,
                    otherTrack.getStartDateFormatted(),
                    otherTrack.getStartTimeShortFormatted(),
                    TrackUtils.getDistanceFormatted(otherTrack, getContext()),
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()),
                    otherTrack.getDurationTimeShortFormatted(),
                    !Utils.isNull(otherTrack.getComment()) ? StringUtils.left(otherTrack.getComment(), 40, true) : StringUtils.EMPTY_STRING);

                VKMapHelper.Companion.showPopupWindow(id, HtmlUtils.prepareForHtml(text2), mMapView);
            }

        } else if (id.startsWith("PHOTO_")) {

            // Ids have the form PHOTO_<imageUri>_TRACK_<trackUUID>: 6 is the length of "PHOTO_"
            // and 7 that of "_TRACK_", and the first "_TRACK_" splits them. For example,
            // "PHOTO_a.jpg_TRACK_<uuid>" gives imageUri "a.jpg" and the UUID after it.
            String photoBitmapKey = id.substring(id.indexOf("_TRACK_") + 7);
            String imageUri = id.substring(6, id.indexOf("_TRACK_"));

            Track otherTrack = TrackDbHelper.get(getContext()).getTrackLight(UUID.fromString(photoBitmapKey));
            if (!Utils.isNull(otherTrack)) {

                User user = CurrentUser.get(getContext()).getCurrentUser();
                boolean isReadOnly = false;
                if (!Utils.isNull(user) && user.getUUID().equals(otherTrack.getUserUUID())) {
                    isReadOnly = true;
                }

                // This pager is started from the activity, so its result goes to the activity and
                // not to this fragment's onActivityResult.
                final Intent intent = TrackImagesPagerActivity.newIntent(otherTrack.getUUID(),
                        (ArrayList) otherTrack.getPhotoFiles(), imageUri, !isReadOnly, getContext());

                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
                    }
                });
            }

        } else if (id.startsWith("MAIN_PHOTO_")) {

            // The photo name is whatever follows the prefix; nothing opens when the track has no
            // photos, and read-only comes from the arguments.
            final String photoNameStr = id.replace("MAIN_PHOTO_", StringUtils.EMPTY_STRING);
            if (Utils.isNull(getTrack())
                    || Utils.isNull(getTrack().getPhotoFiles())
                    || getTrack().getPhotoFiles().isEmpty()) {
                return;
            }

            // Started from the fragment, so the result comes back to onActivityResult here and
            // replaces the track's photo list.
            final Intent intent = TrackImagesPagerActivity.newIntent(getTrack().getUUID(),
                    (ArrayList) getTrack().getPhotoFiles(), photoNameStr, isReadonly(), getContext());

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    MapVKSupportFragment.this.startActivityForResult(intent, RequestCodes.REQUEST_CODE_IMAGES_PAGER);
                }
            });

        } else if (id.startsWith("FLICKR_")) {

            // Opens the pager for this photo id only when the shared holder has photos; it is
            // started without a result.
            final String flickrPhotoId = id.replace("FLICKR_", StringUtils.EMPTY_STRING);
            if (Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos())
                    || FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                return;
            }

            final Intent intent = TrackImagesPagerActivity.newIntentFlickr(!Utils.isNull(getTrack()) ? getTrack().getUUID() : null, flickrPhotoId, getContext());
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.startActivity(intent);
                }
            });
        }
    }

    /**
     * Forwards clicks to onMarkerClick. It reads mThisForCallback only when a click arrives, after
     * construction, so declaring that field below this one is harmless.
     */
    private final VKMapUtils.OnMarkerClickListener mOnMarkerClickListener = new VKMapUtils.OnMarkerClickListener() {
        @Override
        public void onMarkerClick(String markerId, MapLocation mapLocation) {
            mThisForCallback.onMarkerClick(markerId, mapLocation);
        }
    };

    private final MapVKSupportFragment mThisForCallback = this;

    @Override
    protected void zoomIn() {
        VKMapHelper.Companion.zoomIn(mMapView);
    }

    @Override
    protected void zoomOut() {
        VKMapHelper.Companion.zoomOut(mMapView);
    }

    /**
     * Commit keeps the edited data, clears the moving state and reloads the content.
     */
    @Override
    public void commitMoveTrackPointMode() {
        clearMovingState();
        updateContentUI();
    }

    /**
     * In the track editor, the backed-up point is written back only if the index is in range and
     * the point differs; e.g. with 5 points and index 3, set(3, backup) runs and the callback gets
     * the track. The POI editor restores its location the same way. Other modes return without
     * clearing state or reloading.
     */
    @Override
    public void rollbackMoveTrackPointMode() {
        switch (getMapMode()) {
            case TRACK_POINTS_EDITOR: {

                if (!Utils.isNull(mBackupMovePointTrackLocation) && !Utils.isNull(getTrack())
                        && !Utils.isNull(getTrack().getTrackData())) {
                    if (mMoveTrackPointIndex >= 0 && mMoveTrackPointIndex < getTrack().getTrackData().size()
                            && !mBackupMovePointTrackLocation.equals(getTrack().getTrackData().get(mMoveTrackPointIndex))) {
                        getTrack().getTrackData().set(mMoveTrackPointIndex, mBackupMovePointTrackLocation);

                        if (!Utils.isNull(mOnMapSupportEditTrackPointsCallback)) {
                            mOnMapSupportEditTrackPointsCallback.onTrackChanged(getTrack());
                        }
                    }
                }

                break;
            }
            case POI_POINT_EDITOR: {
                if (!Utils.isNull(mBackupMovePOILocation) && !Utils.isNull(getPOI()) && !Utils.isNull(mMovePOI)
                        && !mBackupMovePOILocation.equals(getPOI().getTrackLocation())) {
                    getPOI().setTrackLocation(mBackupMovePOILocation);

                    if (!Utils.isNull(mOnMapSupportEditPOIPointCallback)) {
                        mOnMapSupportEditPOIPointCallback.onPOIChanged(getPOI());
                    }
                }
                break;
            }
            default: {
                return;
            }
        }

        clearMovingState();
        updateContentUI();
    }

    private void clearMovingState() {
    }

    private void clearRoutesUI() {
    }

    private void clearRouteMarkersUI() {
    }

    @Override
    protected void createRouteFromMarker(GeoPoint point) {
    }

    @Override
    protected void createRouteToMarker(GeoPoint point) {
    }

    @Override
    protected void createStopMarker(GeoPoint point) {
    }

    /**
     * Base route state is cleared first, then the route markers and route lines on this map.
     */
    @Override
    public void clearRoutes() {
        super.clearRoutes();

        clearRouteMarkersUI();
        clearRoutesUI();
    }

    @Override
    public void drawRoadUI(boolean isActualNow) {
    }

    @Override
    protected void updateGeoLocationMarker() {
    }

    @Override
    public void showMapLayersMapMenu(int topContentMarginPixels, int rightContentMarginPixels) {

        // Builds a six-entry menu: three map styles at positions 0 to 2, then three map engine
        // switches. A click on a style position stores that layer and refreshes this map; a click
        // on an engine entry stores the engine. Both then close the menu through
        // closeSelectMapMenuAndRestart.
        getAvailableActivity(new ActivityEnabledListener() {

            private ContextMenuDialogFragment menuDialogFragment;

            private int OPEN_STREET_MAP_MENU_INDEX;
            private int GOOGLE_MAP_MENU_INDEX ;
            private int YANDEX_MAP_MENU_INDEX ;

            private void initMenu(FragmentActivity activity) {
                List<MenuObject> menuObjects = new ArrayList<>();
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_vk, activity.getString(R.string.vk_map_default_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_hikebike_dark, activity.getString(R.string.vk_map_dark_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_hikebike, activity.getString(R.string.vk_map_simple_comment)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_map, activity.getString(R.string.switch_to_open_street_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, activity.getString(R.string.switch_to_yandex_map)));
                menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_google_map, activity.getString(R.string.switch_to_google_map)));

                // The engine indices are counted from the end, 3, 4 and 5 for six entries, so new
                // style entries must go before the three engine entries.
                OPEN_STREET_MAP_MENU_INDEX = ListUtils.size(menuObjects) - 3;
                YANDEX_MAP_MENU_INDEX = ListUtils.size(menuObjects) - 2;
                GOOGLE_MAP_MENU_INDEX = ListUtils.size(menuObjects) - 1;

                menuDialogFragment = ContextMenuDialogFragment.newInstance(MenuHelper.getMenuParams(menuObjects, 56,
                        MenuHelper.IMAGE_ITEM_SIZE_DEFAULT), true, false, false, 0, topContentMarginPixels, rightContentMarginPixels, 0);
            }

            private void onMenuItemClicked(FragmentActivity activity, int position) {
                if (position == OPEN_STREET_MAP_MENU_INDEX) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
                } else if (position == YANDEX_MAP_MENU_INDEX) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                } else if (position == GOOGLE_MAP_MENU_INDEX) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.GOOGLE_MAP);
                } else {
                    // Positions 0 to 2 map to style layers; the style is reapplied, and onResume
                    // redoes the listeners and redraw before updateUI.
                    Settings.RuStoreMapLayers ruStoreMapLayer = Settings.RuStoreMapLayers.fromInteger(position);
                    Settings.get(getContext()).setRuStoreMapLayer(ruStoreMapLayer);
                    updateMapType();
                    onResume();
                    updateUI();
                }

                closeSelectMapMenuAndRestart(menuDialogFragment);
            }

            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                initMenu(activity);

                menuDialogFragment.setItemLongClickListener(new OnMenuItemLongClickListener() {
                    @Override
                    public void onMenuItemLongClick(View clickedView, int position) {
                        // A long click reads the position as an OpenStreetMapLayers value; if that
                        // is OFFLINE, only that layer setting is stored and the menu stays open,
                        // otherwise it acts as a normal click.
                        Settings.OpenStreetMapLayers mapType = Settings.OpenStreetMapLayers.fromInteger(position);
                        if (Settings.OpenStreetMapLayers.OFFLINE.equals(mapType)) {
                            Settings.get(getContext()).setOpenStreetMapLayer(mapType);
                        } else {
                            onMenuItemClicked(activity, position);
                        }
                    }
                });
                menuDialogFragment.setItemClickListener((view, position, isLongClick) -> onMenuItemClicked(activity, position));

                // The dialog is not shown once the activity is finishing.
                if (activity.isFinishing()) {
                    return;
                }

                UIUtils.showDialog(menuDialogFragment, getParentFragmentManager(), ContextMenuDialogFragment.TAG);
            }
        });
    }

    @Deprecated
    private void showOfflineMapSelectDialog(Activity activity) {
    }

    /**
     * Applies the style that getMapStyle derives from the settings, then schedules a redraw; it
     * does nothing without a context or map view.
     */
    protected void updateMapType() {

        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNull(mMapView)) {
            return;
        }

        VKMapHelper.Companion.applyMapStyle(mMapView, VKMapHelper.Companion.getMapStyle(getContext()));

        refreshMapView();
    }

    private void refreshMapView() {
        if (Utils.isNull(mMapView)) {
            return;
        }

        // Posted to the view's queue so the redraw runs on the UI thread after the style change
        // call returns.
        mMapView.post(new Runnable() {
            @Override
            public void run() {
                mMapView.refreshDrawableState();
                mMapView.invalidate();
            }
        });
    }
}
