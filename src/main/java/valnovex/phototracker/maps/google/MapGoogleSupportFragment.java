/*
 * Shows a track on a Google map inside an embedded SupportMapFragment and layers extra content on
 * it: other users' tracks, points of interest, Flickr photos, user-location markers, a geo-marked
 * location and a planned route with its stop points. Nearly every drawing step is queued through
 * mMapView.getMapAsync, so it runs only once the map is ready; the fields keep the markers and
 * polylines drawn so far so that each redraw can remove them first. updateBitmapsUI is the main
 * refresh path: it calls updateTrackDataUI, which installs the marker-click and camera-idle
 * listeners and redraws the track, and may load photo bitmaps and then redraw again. Each
 * camera-idle event calls updateOtherMapDataUI, which stores the visible bounds and restarts the
 * bounds-based searches. Marker clicks are routed by the marker's tag to context menus or to the
 * photo gallery, whose result comes back through onActivityResult.
 */
package valnovex.phototracker.maps.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.bonuspack.routing.RoadManager;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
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
import valnovex.phototracker.fragment.MapBaseFragment;
import valnovex.phototracker.fragment.MapBaseRouteFragment;
import valnovex.phototracker.fragment.MapModes;
import valnovex.phototracker.fragment.OnMapSupportEditPOIPointCallback;
import valnovex.phototracker.fragment.OnMapSupportEditTrackPointsCallback;
import valnovex.phototracker.maps.MapCommonUtils;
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
import valnovex.phototracker.utils.Utils;

/**
 * Google Maps implementation of the route-capable map fragment; the track, route, bounds, settings
 * flags and progress frames come from the base class, and this class turns them into Google map
 * objects.
 */
@SuppressWarnings({"RedundantSuppression", "unused"})
public class MapGoogleSupportFragment extends MapBaseRouteFragment {

    private static final String TAG = "GoogleSupportFragment";
    // Zoom level applied by posMapToTrackLocation when it is called with animation; the plain pan
    // keeps the current zoom.
    private static final double CENTER_MAP_ZOOM_LEVEL = 14; // Google Maps
    // Request code for the photo gallery activity started from onMarkerClick and checked in
    // onActivityResult.
    private static final int REQUEST_CODE_TRACK_IMAGES_PAGER = 24;

    @SuppressWarnings({"rawtypes"})
    private SupportMapFragment mMapView = null;
    // Marker for the geo-marked location stored in Settings; replaced on each
    // updateGeoLocationMarker call and tagged with its TrackLocation.
    private Marker mGeoTrackLocationMarker;
    // Flickr photo markers from the last updatePhotoFlickrUI call; removed before new ones are
    // added.
    private List<Marker> mFlickerMarkers = null;
    // Overlay of the main track returned by MapGoogleUtils.addTrackData; cleared and rebuilt on
    // each reloadTrackData.
    private MapGoogleTrackDescriptor mMainTrackDescriptor = null;
    // Other users' track overlays, appended to by each completed other-tracks search and removed
    // from the map by clearOtherTracksData.
    private final List<MapGoogleTrackDescriptor> mOtherTracksDescriptors = new ArrayList<MapGoogleTrackDescriptor>();
    // The running other-tracks search, kept so that a newer search can cancel it and only the
    // latest bounds produce results.
    private OtherTracksGoogleSearchTask mOtherTracksGoogleSearchTask = null;
    private POIGoogleSearchTask mPOIGoogleSearchTask = null;
    // When true, the next reloadTrackData fits the camera to the track and sets it back to false;
    // onCreateView sets it to true so a new view starts framed on the track.
    boolean mMoveMapCamera = true;
    // POI markers collected from POI searches; the search task also gets this list.
    private List<Marker> mPOIMarkers = new ArrayList<>();
    // Distance markers along the main track, rebuilt with the track and refreshed on each camera
    // idle.
    private List<Marker> mDistanceMarkers = null;
    // Photo markers of the main track, rebuilt with the track.
    private List<Marker> mPhotoMarkers = null;
    private final MapGoogleSupportFragment mThisForCallback = this;
    // Route stop markers created by createStopMarker; each one is tagged with its GeoPoint so that
    // a click opens the stop-marker menu.
    private final List<Marker> mStopMarkers = new ArrayList<>();
    // User-location markers keyed by the user UUID as a string, so a user already on the map has
    // the marker moved instead of duplicated.
    private final HashMap<String, Marker> mUserLocationsMarkers = new HashMap<>();
    // UUID of the track whose photos the last gallery launch showed.
    private UUID mGalleryTrackUUID = null;

    // The single 1x1 anchor view used to place popup menus at a map position; the previous one is
    // removed before a new one is added.
    private View tempPopupMenuParentView = null;

    // Route start and finish markers and route polylines; the clear methods remove them from the
    // map and set them to null.
    private Marker mRouteFromMarker;
    private Marker mRouteToMarker;
    private Polyline mRoutePolyline;
    private Polyline mRouteConnectFromPolyline;
    private Polyline mRouteConnectToPolyline;

    // Builds an invisible 1x1 view at the screen point of the given coordinate inside the map
    // fragment's view, so a popup menu can be anchored there. The coordinate goes through the map
    // projection to pixels, which become the left and top margins; for example, a point projecting
    // to (200, 350) gives leftMargin 200 and topMargin 350. Returns null when the map fragment has
    // no view yet.
    protected View getTempPopupParentMenuView(LatLng location, final GoogleMap googleMap)
    {
        @SuppressWarnings("ConstantConditions")
        ViewGroup parentLayout = ((ViewGroup) mMapView.getView());
        if(Utils.isNull(parentLayout))
            return null;

        // Only one anchor view is kept in the layout; without this removal each click would add
        // another view.
        if(!Utils.isNull(tempPopupMenuParentView))
            parentLayout.removeView(tempPopupMenuParentView);

        tempPopupMenuParentView = new View(getContext());
        ViewGroup.LayoutParams parentParams = new ViewGroup.LayoutParams(1, 1);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(parentParams);

        Point pt = googleMap.getProjection().toScreenLocation(location);
        params.leftMargin = pt.x;
        params.topMargin = pt.y;
        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        parentLayout.addView(tempPopupMenuParentView, params);
        return tempPopupMenuParentView;
    }

    // Read-only is the default when the fragment has no arguments; otherwise the flag set by
    // newInstance is used.
    private boolean isReadonly() {
        //noinspection ConstantConditions
        if(Utils.isNull(getArguments()))
            return true;
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

    // Packs the track UUID and read-only flag into one Bundle, passes that Bundle with the map
    // mode to MapBaseFragment.newInstance, then attaches the same Bundle to the new fragment.
    public static MapGoogleSupportFragment newInstance(UUID trackId, boolean readOnly,
                                                       MapModes mapMode) {
        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackId);
        args.putBoolean("MapBaseFragment.read_only", readOnly);

        MapBaseFragment.newInstance(args, mapMode);
        MapGoogleSupportFragment fragment = new MapGoogleSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_map_google;
    }

    @Override
    protected void moveCameraToTrackData(Track track, boolean showOtherMapObjects, Context context) {
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapGoogleUtils.moveCameraToTrackData(googleMap, getTrack(), getContext());
            }
        });
    }

    @Override
    public void updateOtherMapDataUI() {
        if(Utils.isNull(mMapView))
            return;
        mMapView.getMapAsync(googleMap -> {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            if (!bounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS)) {
                if(!bounds.equals(getCurrentBounds()))
                    setCurrentBounds(bounds);
            }
            startOtherTracksSearch();
            startPOISearch();
            startFlickrSearch();
            MapGoogleUtils.updateDistanceMarkers(googleMap, mDistanceMarkers, getContext());
        });
    }

    @Override
    protected void updateCurrentLocationMarker(Location location) {
        this.updateCurrentLocationMarker(this.getTrackLocationByLocation(location));
    }

    @Override
    protected void updateCurrentLocationMarker(TrackLocation trackLocation) {
        if(Utils.isNullVarArgs(getContext(), trackLocation))
            return;

        if(isFollowMeMap())
            posMapToTrackLocation(trackLocation, false);
    }

    @Override
    protected void updateGeoLocationMarker() {
        try {
            if(!Utils.isNull(mGeoTrackLocationMarker)) {
                mGeoTrackLocationMarker.remove();
            }

            if (Utils.isNull(getContext()))
                return;
            TrackLocation trackLocation = Settings.get(getContext()).getGeoMarkedLocation();
            if (Utils.isNull(trackLocation))
                return;

            Bitmap bitmap_start_finish = BitmapFactory.decodeResource(
                    getContext().getResources(), R.mipmap.ic_location_2);
            bitmap_start_finish = BitmapUtils.scaleToFitWidth(bitmap_start_finish, DpToPxAndPxToDpUtils.convertDpToPixel(32));
            if (Utils.isNull(bitmap_start_finish))
                return;

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap_start_finish))
                    .anchor(0.5f, 1);
            mMapView.getMapAsync(googleMap -> {
                mGeoTrackLocationMarker = googleMap.addMarker(markerOptions);
                if(!Utils.isNull(mGeoTrackLocationMarker))
                    mGeoTrackLocationMarker.setTag(trackLocation);
            });
        }catch (Exception e) {
            Log.e(TAG, "updateGeoLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public void moveCameraToGeoTrackLocation() {
        TrackLocation trackLocation = Settings.get(getContext()).getGeoMarkedLocation();
        buildCurrentBoundsByLocation(trackLocation);
        moveCameraToCurrentBounds();
    }

    @Override
    protected void updateMapDataUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            reloadTrackData();
            updateCurrentLocationMarker((TrackLocation) null);
        }));
    }

    @Override
    public void updateContentUI() {
    }

    // Takes copies of the photo list and the track-data list now, so the map callback works on the
    // data as it was at call time even if the track changes before the map is ready. Returns at
    // once when there is no track.
    private void reloadTrackData() {
        if(Utils.isNull(getTrack()))
            return;
        final List<TrackPhoto> trackPhotos = (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles())) ? null :
                new ArrayList<>(getTrack().getPhotoFiles());
        @SuppressWarnings("rawtypes")
        final List trackData = (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getTrackData())) ? null :
                new ArrayList<>(getTrack().getTrackData());

        mMapView.getMapAsync(googleMap -> {
                                 // The old track overlay, distance and photo markers are removed
                                 // before new ones are added, so repeated reloads do not stack
                                 // duplicates.
                                 MapGoogleUtils.clearTrackData(mMainTrackDescriptor);
                                 if (!Utils.isNull(mDistanceMarkers)) {
                                     for (Marker marker : mDistanceMarkers)
                                         marker.remove();
                                 }
                                 if (!Utils.isNull(mPhotoMarkers)) {
                                     for (Marker marker : mPhotoMarkers)
                                         marker.remove();
                                 }
                                 mMainTrackDescriptor = MapGoogleUtils.addTrackData(googleMap, getTrack(),
                                                                                    trackData, getContext());
                                 mDistanceMarkers = MapGoogleUtils.addDistanceMarkers(googleMap, trackData,
                                                                                      getContext());
                                 // The camera is fitted to the track only on the first reload
                                 // after onCreateView, so later reloads, such as those after
                                 // bitmaps load, keep the user's pan and zoom.
                                 if (mMoveMapCamera) {
                                     MapGoogleUtils.moveCameraToTrackData(googleMap, getTrack(), getContext());
                                     mMoveMapCamera = false;
                                 }
                                 mPhotoMarkers = MapGoogleUtils.addTrackPhotos(googleMap, trackPhotos, getBitmapHashMap(), getContext());
                             }
        );
    }

    // Removes every other-track overlay from the map; an exception ends the loop and is ignored.
    private void clearOtherTracksData()
    {
        try
        {
            for(MapGoogleTrackDescriptor trackDescriptor : mOtherTracksDescriptors)
                trackDescriptor.remove();
        }catch(Exception ignored){}
    }

    // The progress frame is hidden first so that it stays hidden when the feature is off or no
    // bounds are known. An earlier search is cancelled so that its results cannot be added after
    // the newer one. On completion the found track UUIDs are stored, new overlays are appended to
    // mOtherTracksDescriptors and the track count in the UI is updated.
    private void startOtherTracksSearch() {
        setVisibility(getLoading_tracks_progressbar_frame(), false);
        if(!isShowOtherTracks()) {
            clearOtherTracksData();
            return;
        }
        if(!Utils.isNull(mOtherTracksGoogleSearchTask)) {
            mOtherTracksGoogleSearchTask.cancel(true);
            mOtherTracksGoogleSearchTask = null;
        }
        if(!Utils.isNull(getCurrentBounds())) {
            setVisibility(getLoading_tracks_progressbar_frame(), true);
            mMapView.getMapAsync(googleMap -> {
                mOtherTracksGoogleSearchTask =
                        new OtherTracksGoogleSearchTask(googleMap, getTrack(), mOtherTracksDescriptors,
                                                        getCurrentPageItemContent(), getContext(),
                                                        new OtherTracksSearchCompletedGoogle() {
                                                            @Override
                                                            public void onTaskCancelled() {

                                                            }

                                                            @Override
                                                            public void onTaskCompleted(ArrayList<UUID> resultTrackUUIDs,
                                                                                        final List<MapGoogleTrackDescriptor>
                                                                                                trackDescriptors) {
                                                                setResultTrackUUIDs(resultTrackUUIDs);
                                                                setVisibility(getLoading_tracks_progressbar_frame(), false);

                                                                if(!Utils.isNull(trackDescriptors))
                                                                    mOtherTracksDescriptors.addAll(trackDescriptors);
                                                                updateTracksCountUI();
                                                            }
                                                        });

                mOtherTracksGoogleSearchTask.executeAsync(getCurrentBounds());
            });
        }
    }

    // Cancels and drops the running POI search task, if there is one.
    private void cancelPOIOpenStreetSearchTask() {
        if(!Utils.isNull(mPOIGoogleSearchTask)) {
            mPOIGoogleSearchTask.cancel(true);
            mPOIGoogleSearchTask = null;
        }
    }

    // POI display follows the same isShowOtherTracks flag as other tracks; when it is off, the POI
    // markers are removed from the map. Otherwise the earlier search is cancelled and a new one
    // runs for the current bounds. The progress frame is hidden once the search completes, and new
    // markers are appended to mPOIMarkers.
    private void startPOISearch()
    {
        if(!isShowOtherTracks())
        {
            for(Marker marker : mPOIMarkers)
                marker.remove();
            return;
        }
        cancelPOIOpenStreetSearchTask();
        if(!Utils.isNull(getCurrentBounds())) {
            setVisibility(getLoading_poi_progressbar_frame(), true);
            mMapView.getMapAsync(googleMap -> {
                mPOIGoogleSearchTask =
                        new POIGoogleSearchTask(googleMap, mPOIMarkers, this, getContext(),
                                                new POISearchCompletedGoogle() {
                                                    @Override
                                                    public void onTaskCompleted(final List<Marker> poiMarkers) {
                                                        setVisibility(getLoading_poi_progressbar_frame(), false);
                                                        if(Utils.isNull(poiMarkers))
                                                            return;
                                                        if(!Utils.isNull(mPOIMarkers))
                                                            mPOIMarkers.addAll(poiMarkers);
                                                    }
                                                });
                mPOIGoogleSearchTask.executeAsync(getCurrentBounds());
            });
        }
    }

    // Replaces the map's marker-click and camera-idle listeners and redraws the track, all on the
    // UI thread. The camera-idle listener is what ties each pan or zoom to updateOtherMapDataUI.
    // Calling this again only replaces the listeners, because GoogleMap keeps one listener of each
    // kind.
    private void updateTrackDataUI() {
        if(Utils.isNull(mMapView))
            return;

        MapGoogleSupportFragment thisForCallback = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                            @Override
                            public boolean onMarkerClick(Marker marker) {
                                return thisForCallback.onMarkerClick(marker.getTag());
                            }

                        });

                        reloadTrackData();

                        googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                            @Override
                            public void onCameraIdle() {
                                updateOtherMapDataUI();
                            }
                        });
                    }
                });
            }
        });
    }

    // Dispatches a marker click by the marker's tag. Returning true tells Google Maps the click
    // was handled, so its default centring and info window are skipped; false lets them run. A
    // null tag and TrackMarkerTag, TrackComment and POI tags return false; every other tag,
    // including an unknown type, returns true.
    public boolean onMarkerClick(Object tag) {
        if(Utils.isNull(tag)) {
            return false;
        } else if(tag instanceof TrackLocation) {
            // A geo-location marker opens its context menu anchored at a temporary view placed on
            // the marker's position.
            getAvailableActivity((fragmentActivity) ->
            {
                 mMapView.getMapAsync((googleMap) ->
                 {
                     TrackLocation trackLocation = (TrackLocation) tag;
                     View popupMenuParentView = getTempPopupParentMenuView(
                             new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude()), googleMap);
                     showContextMenuGeoLocationMarker(trackLocation.toGeoPoint(), popupMenuParentView);
                 });
            });
            return true;
        } else if(tag instanceof GeoPoint) {
            // GeoPoint tags come from createStopMarker, so this branch opens the stop-marker menu.
            getAvailableActivity((fragmentActivity) ->
            {
                mMapView.getMapAsync((googleMap) ->
                {
                    GeoPoint p = (GeoPoint) tag;
                    View popupMenuParentView = getTempPopupParentMenuView(
                            new LatLng(p.getLatitude(), p.getLongitude()), googleMap);
                    showContextMenuStopMarker(p, popupMenuParentView);
                });
            });
            return true;
        } else if(tag instanceof FlickrPhoto) {
            // Opens the Flickr photo pager at the clicked photo, but only when the shared Flickr
            // holder has photos; the track UUID is passed when a track is loaded and null
            // otherwise.
            FlickrPhoto flickrPhoto = (FlickrPhoto) tag;
            if(!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) &&
               !FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                startActivity(TrackImagesPagerActivity.newIntentFlickr(
                              (!Utils.isNull(getTrack())) ? getTrack().getUUID() : null,
                              flickrPhoto.getName(), getContext()));
            }
        } else if(tag instanceof TrackPhoto) {
            // Opens the gallery for the current track at the clicked photo and remembers the track
            // UUID so that onActivityResult can check the result belongs to it. getPhotoFiles must
            // hold an ArrayList, because it is cast for the intent.
            TrackPhoto trackPhoto = (TrackPhoto) tag;
            if(!Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles()) &&
               !getTrack().getPhotoFiles().isEmpty()) {
                mGalleryTrackUUID = getTrack().getUUID();
                startActivityForResult(TrackImagesPagerActivity.newIntent(getTrack().getUUID(),
                                       (ArrayList<TrackPhoto>) getTrack().getPhotoFiles(),
                                       trackPhoto.getName(), isReadonly(), getContext()),
                        REQUEST_CODE_TRACK_IMAGES_PAGER);
            }
        } else if(tag instanceof TrackPhotoAndTrackUUID) {
            // A photo of another track: the track is loaded from the local database and nothing
            // happens if it is missing. The gallery is read-only unless the current user's UUID
            // matches the track owner's. The track list activity is started first and the gallery
            // second, and only the gallery is started for a result.
            TrackPhotoAndTrackUUID trackPhotoAndTrackUUID = (TrackPhotoAndTrackUUID) tag;
            TrackDbHelper trackDbHelper = TrackDbHelper.get(getContext());
            Track track = trackDbHelper.getTrack(trackPhotoAndTrackUUID.getTrackUUID());
            if(!Utils.isNull(track)) {
                boolean isOwner = false;
                User user = CurrentUser.get(getContext()).getCurrentUser();
                if(!Utils.isNull(user))
                    isOwner = user.getUUID().equals(track.getUserUUID());

                Intent singleTrackIntent = TrackListActivity.newIntentCustomTrack(track.getUUID(),
                        getContext());

                Intent galleryIntent = TrackImagesPagerActivity.newIntent(track.getUUID(),
                        (ArrayList<TrackPhoto>) track.getPhotoFiles(),
                        trackPhotoAndTrackUUID.getTrackPhoto().getName(), !isOwner, getContext());

                startActivity(singleTrackIntent);
                mGalleryTrackUUID = track.getUUID();
                startActivityForResult(galleryIntent, REQUEST_CODE_TRACK_IMAGES_PAGER);
            }
        }else if( tag instanceof TrackMarkerTag ) {
            return false;
        }else if(tag instanceof TrackComment) {
            return false;
        }else if(tag instanceof POI) {
            return false;
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, so the stored markers,
        // polylines and search tasks stay with it.
        setRetainInstance(true);

        getAvailableActivity((fragmentActivity) ->
        {
            PermissionsLocationHelper.checkLocationPermissions(fragmentActivity);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);

        View rootView = getContainerView();

        SupportMapFragment host = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.google_map_fragment);

        mMapView = host;

        posMapToCurrentGPSLocation();
        updateMapType();

        mMoveMapCamera = true;

        // Long press on the map opens the route context menu at the pressed point
        mMapView.getMapAsync(googleMap -> {
            googleMap.setOnMapLongClickListener(latLng -> {
                View popupMenuParentView = getTempPopupParentMenuView(latLng, googleMap);
                showContextMenuRoute(new GeoPoint(latLng.latitude, latLng.longitude),
                        popupMenuParentView);
            });
        });

        onPostCreateView();

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(Activity.RESULT_OK != resultCode)
            return;

        switch (requestCode) {
            case REQUEST_CODE_TRACK_IMAGES_PAGER:
                if(Utils.isNull(getTrack()) || Utils.isNull(data))
                    return;
                if(!Utils.isNull(mGalleryTrackUUID) && !mGalleryTrackUUID.equals(getTrack().getUUID()))
                    return;
                List<TrackPhoto> trackPhotos = TrackImagesPagerActivity.getTrackPhotos(data);
                getTrack().setPhotoFiles(trackPhotos);

                updateBitmapsUI();

                setActivityResultOK();

                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    // Changes the zoom by one level around the current centre with a 400 ms animation. A level
    // outside the map's range is replaced by the current one: at zoom 14 ZOOM_IN gives 15, while
    // at the maximum level ZOOM_IN gives a value above the limit, so the camera animates to the
    // same zoom.
    private void zoom(ZoomTypes zoomType) {
        if(Utils.isNull(mMapView))
            return;
        mMapView.getMapAsync(googleMap -> {
            float currentZoomLevel = googleMap.getCameraPosition().zoom;
            float newZoom = currentZoomLevel;
            switch (zoomType) {
                case ZOOM_IN:
                    newZoom = currentZoomLevel + 1;
                    break;
                case ZOOM_OUT:
                    newZoom = currentZoomLevel - 1;
                    break;
            }
            if((newZoom < googleMap.getMinZoomLevel()) || (newZoom > googleMap.getMaxZoomLevel()))
                newZoom = currentZoomLevel;
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(
                    new CameraPosition.Builder()
                            .target(googleMap.getCameraPosition().target)
                            .zoom(newZoom)
                            .build()), 400, null);
        });
    }

    @Override
    protected void zoomIn() {
        zoom(ZoomTypes.ZOOM_IN);
    }

    @Override
    protected void zoomOut() {
        zoom(ZoomTypes.ZOOM_OUT);
    }

    @Override
    public void forceCameraMoveUI() {
        clearOtherTracksData();

        updateOtherMapDataUI();
    }

    @Override
    public void onPause() {
        MapGoogleUtils.shutdownMapControls(mMapView);
        getGPSProvider().turnOffGPSLocation();
        super.onPause();
    }

    // For request code 1 the map controls are set up again without reading grantResults; every
    // other code goes to the base class.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: { // location permissions request
                MapGoogleUtils.initMapControls(mMapView, this);
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MapGoogleUtils.initMapControls(mMapView, this);
        updateBitmapsUI();
    }

    @Override
    public void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback) {

    }

    @Override
    public void updateUserLocationMarkers(List<UserLocation> userLocations) {
        mMapView.getMapAsync(googleMap -> {
            // With an empty list or no context, the markers are removed and the UUID-to-marker
            // map is emptied, so the next update creates markers afresh.
            if(ListUtils.isEmpty(userLocations) || Utils.isNull(getContext())) {
                for(Marker marker : mUserLocationsMarkers.values())
                    marker.remove();
                mUserLocationsMarkers.clear();
                return;
            }
            for(UserLocation userLocation : userLocations) {
                Marker userMarker = mUserLocationsMarkers.get(userLocation.getUserUUID().toString());
                if(Utils.isNull(userMarker)) {
                    Bitmap bitmapCircle = BitmapUtils.getCircleBitmap(UserAvatarHelper.getAvatarImage(
                            UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID()),
                            getContext()));

                    Bitmap bitmapUser = BitmapUtils.scaleToFitWidth(bitmapCircle,
                            DpToPxAndPxToDpUtils.convertDpToPixel(40));
                    if (Utils.isNull(bitmapUser)) {
                        bitmapUser = BitmapFactory.decodeResource(
                                getContext().getResources(), R.mipmap.ic_avatar);
                        bitmapUser = BitmapUtils.scaleToFitWidth(bitmapUser,
                                DpToPxAndPxToDpUtils.convertDpToPixel(32));
                    }
                    if (Utils.isNull(bitmapUser))
                        continue;

                    BitmapDescriptor bitmapDescriptorUser = BitmapDescriptorFactory.fromBitmap(bitmapUser);

                    MarkerOptions markerOptionsCurrentUser = new MarkerOptions()
                            .position(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))
                            .icon(bitmapDescriptorUser)
                            .title(String.format("%s",
                                    GpsUtils.formatGoogleMap(userLocation.getLatitude(), userLocation.getLongitude(), true)));

                    Marker marker = googleMap.addMarker(markerOptionsCurrentUser);
                    mUserLocationsMarkers.put(userLocation.getUserUUID().toString(), marker);
                }else{
                    userMarker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                }

            }
        });
    }

    @Override
    public void updateBitmapsUI() {
        updateTrackDataUI();

        startLiveTrackTimerIfNeed();

        if(!Settings.get(getContext()).isMapMiniPhotos())
            return;

        ArrayList<TrackPhoto> trackPhotos =
                (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles())) ? null
                        : new ArrayList<TrackPhoto>(getTrack().getPhotoFiles());

        new AsyncBitmapLoaderForMapTask(
                trackPhotos, getBitmapHashMap(), getContext(),
                getLoading_photos_progressbar_frame(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                updateTrackDataUI();
            }

            @Override
            public void onTaskFailed(String errorMessage) {

            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {

            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {

            }
        }).executeAsync();
    }

    // Direction for zoom(); each value changes the zoom level by one.
    enum ZoomTypes {
        ZOOM_IN,
        ZOOM_OUT
    }

    @Override
    public void commitMoveTrackPointMode() {
    }

    @Override
    public void rollbackMoveTrackPointMode() {
    }

    @Override
    public void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback) {

    }

    @Override
    protected void showMapLayersMapMenu(final int x, final int y) {
        getAvailableActivity((fragmentActivity) ->
        {
            List<MenuObject> menuObjects = new ArrayList<>();
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_google_map,
                    fragmentActivity.getString(R.string.layer_google_map_normal)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_satellite,
                    fragmentActivity.getString(R.string.layer_google_map_satellite)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_map_satellite, fragmentActivity.getString(R.string.layer_google_map_hybrid)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_map, fragmentActivity.getString(R.string.switch_to_open_street_map)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, fragmentActivity.getString(R.string.switch_to_yandex_map)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_vk,
                    fragmentActivity.getString(R.string.switch_to_rustore_map)));

            final int openStreetMapIndex = menuObjects.size() - 3;
            final int yandexMapIndex = menuObjects.size() - 2;
            final int rustoreMapIndex = menuObjects.size() - 1;

            final ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(
                    MenuHelper.getMenuParams(menuObjects, 56, MenuHelper.IMAGE_ITEM_SIZE_DEFAULT), true,
                    false, false, 0, x, y, 0);
            mMenuDialogFragment.setItemClickListener((view, position, x12) -> {
                if (position == openStreetMapIndex)
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
                else if (position == yandexMapIndex)
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                else if (position == rustoreMapIndex)
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.RUSTORE_MAP);

                if ((position == openStreetMapIndex) || (position == yandexMapIndex) || (position == rustoreMapIndex)) {
                    closeSelectMapMenuAndRestart(mMenuDialogFragment);
                }else{
                    Settings.get(getContext()).setGoogleMapLayer(Settings.GoogleMapLayers.fromInteger(position));
                    updateMapType();
                }
            });

            if (fragmentActivity.isFinishing()) {
                return;
            }

            mMenuDialogFragment.show(getParentFragmentManager(), ContextMenuDialogFragment.TAG);

        });
    }

    // Applies the layer stored in Settings to the map; this does nothing until mMapView has been
    // set.
    protected void updateMapType()
    {
        if(Utils.isNull(mMapView))
            return;
        mMapView.getMapAsync(googleMap -> {
            googleMap.setMapType(getMapType());
        });
    }

    // SATELLITE and HYBRID map to their Google map types; any other layer falls back to
    // MAP_TYPE_NORMAL.
    private int getMapType() {
        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        Settings.GoogleMapLayers googleMapLayers = Settings.get(getContext()).getGoogleMapLayer();
        switch (googleMapLayers) {
            case SATELLITE:
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            case HYBRID:
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            default:
                break;
        }
        return mapType;
    }

    @Override
    protected void posMapToCurrentGPSLocation() {
        super.posMapToCurrentGPSLocation();
        moveCameraToCurrentBounds();
    }

    // Uses the display size instead of the map view's size; the newLatLngBounds overload that
    // takes a width and height can be applied before the map has been laid out. The padding comes
    // from the map_inset_margin dimension. Missing bounds or map make it return, and exceptions
    // are logged.
    private void moveCameraToCurrentBounds() {
        try {
            if(Utils.isNull(getCurrentBounds()) || Utils.isNull(mMapView))
                return;
            mMapView.getMapAsync(googleMap -> {
                int padding = getResources().getDimensionPixelSize(R.dimen.map_inset_margin);
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getCurrentBounds(), width, height,
                        padding));
            });
        } catch (Exception e) {
            Log.e(TAG, "moveCameraToCurrentBounds: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public void posMapToTrackLocation(final TrackLocation trackLocation, final boolean bAnimation)
    {
        if(Utils.isNull(getContext()) || Utils.isNull(trackLocation))
            return;

        Handler mainHandler = new Handler(getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    LatLng position = new LatLng(trackLocation.getLatitude(), trackLocation.getLongitude());
                    final CameraUpdate cameraUpdate = (bAnimation) ? CameraUpdateFactory.newLatLngZoom(position, (float)CENTER_MAP_ZOOM_LEVEL)
                            : CameraUpdateFactory.newLatLng(position);

                    mMapView.getMapAsync(googleMap -> {
                        googleMap.animateCamera(cameraUpdate);
                    });
                }catch(Exception e) {
                    Log.e(TAG, "posMapToTrackLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                }
            }
        });
    }

    @Override
    protected void moveCameraToRouteRoad(Road route) {
        if(Utils.isNullVarArgs(mMapView, route))
            return;

        mMapView.getMapAsync(googleMap -> {
            MapGoogleUtils.moveCameraToTrackData(googleMap,
                    new LatLng(route.mBoundingBox.getLatNorth(), route.mBoundingBox.getLonEast()),
                    new LatLng(route.mBoundingBox.getLatSouth(), route.mBoundingBox.getLonWest()),
                    getContext());
        });
    }

    @Override
    protected void createRouteFromMarker(GeoPoint point) {
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(point) || Utils.isNull(getContext()))
                    return;

                if (!Utils.isNull(mRouteFromMarker)) {
                    mRouteFromMarker.remove();
                }

                Bitmap bitmap_start_finish = BitmapFactory.decodeResource(
                        getContext().getResources(), R.mipmap.ic_start_point);
                bitmap_start_finish = BitmapUtils.scaleToFitWidth(bitmap_start_finish,
                        DpToPxAndPxToDpUtils.convertDpToPixel(14));
                if (Utils.isNull(bitmap_start_finish))
                    return;

                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap_start_finish);
                if (Utils.isNull(descriptor))
                    return;

                mRouteFromMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(point.getLatitude(), point.getLongitude()))
                        .icon(descriptor));
            } catch (Exception e) {
                Log.e(TAG, "createRouteFromMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    protected void createRouteToMarker(GeoPoint point) {
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(point) || Utils.isNull(getContext()))
                    return;

                if (!Utils.isNull(mRouteToMarker)) {
                    mRouteToMarker.remove();
                }

                Bitmap bitmap_start_finish = BitmapFactory.decodeResource(
                        getContext().getResources(), R.mipmap.ic_finish_flag);
                bitmap_start_finish = BitmapUtils.scaleToFitWidth(bitmap_start_finish,
                        DpToPxAndPxToDpUtils.convertDpToPixel(30));
                if (Utils.isNull(bitmap_start_finish))
                    return;

                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap_start_finish);
                if (Utils.isNull(descriptor))
                    return;

                mRouteToMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(point.getLatitude(), point.getLongitude()))
                        .icon(descriptor));
            } catch (Exception e) {
                Log.e(TAG, "createRouteToMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    protected void createStopMarker(GeoPoint point) {
        mMapView.getMapAsync(googleMap -> {
            try {
                if (Utils.isNull(point) || Utils.isNull(getContext()))
                    return;

                Bitmap bitmap_start_finish = BitmapFactory.decodeResource(
                        getContext().getResources(), R.mipmap.ic_start_point);
                bitmap_start_finish = BitmapUtils.scaleToFitWidth(bitmap_start_finish,
                        DpToPxAndPxToDpUtils.convertDpToPixel(12));
                if (Utils.isNull(bitmap_start_finish))
                    return;

                BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap_start_finish);
                if (Utils.isNull(descriptor))
                    return;

                Marker stopMarker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(point.getLatitude(), point.getLongitude()))
                        .icon(descriptor)
                        .title(getContext().getString(R.string.menu_to_item)));
                if (!Utils.isNull(stopMarker)) {
                    stopMarker.setTag(point);
                    mStopMarkers.add(stopMarker);
                }
            } catch (Exception e) {
                Log.e(TAG, "createStopMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            }
        });
    }

    @Override
    public void drawRoadUI(boolean bMoveCamera) {
        if(Utils.isNull(getRoute()))
            return;
        Road road = getRoute().getCurrentRoad();
        if(Utils.isNull(road))
            return;

        getAvailableActivity((fragmentActivity) ->
        {
            fragmentActivity.runOnUiThread(() ->
            {
                mMapView.getMapAsync(googleMap ->
                {
                    if (Utils.isNull(getContext()) || Utils.isNull(getRoute()))
                        return;
                    try {
                        clearRoutesUI();

                        clearRouteMarkersUI();

                        // The road's overlay points become the main dashed polyline, with 30 px
                        // dashes and 20 px gaps and an alpha of 90 out of 255, about 35% opaque.
                        List<LatLng> roadPoints = MapCommonUtils.convertGeoPoint2LatLngList(
                                RoadManager.buildRoadOverlay(road).getActualPoints());

                        List<PatternItem> PATTERN_POLYGON_ALPHA = Arrays.asList(new Dash(30), new Gap(20));
                        mRoutePolyline =
                                googleMap.addPolyline(new PolylineOptions()
                                        .addAll(roadPoints)
                                        .color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(),
                                                R.color.route_color), 90))
                                        .width(14)
                                        .pattern(PATTERN_POLYGON_ALPHA));

                        // The connector runs from the chosen start point to the first point of the
                        // road, filling the gap where the road begins somewhere else; its alpha is
                        // 70 out of 255, about 27%. It is reset to null first, so that with no
                        // start point no stale reference remains.
                        mRouteConnectFromPolyline = null;
                        LatLng routeFromPoint = MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteFromPoint());
                        if (!Utils.isNull(routeFromPoint)) {
                            mRouteConnectFromPolyline =
                                    googleMap.addPolyline(new PolylineOptions()
                                            .add(routeFromPoint)
                                            .add(ListUtils.getFirst(mRoutePolyline.getPoints()))
                                            .color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(),
                                                    R.color.route_connector_color), 70))
                                            .width(14)
                                            .pattern(PATTERN_POLYGON_ALPHA));
                        }

                        // Likewise joins the last road point to the chosen finish point.
                        mRouteConnectToPolyline = null;
                        LatLng routeToPoint = MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteToPoint());
                        if (!Utils.isNull(routeToPoint)) {
                            mRouteConnectToPolyline =
                                    googleMap.addPolyline(new PolylineOptions()
                                            .add(ListUtils.getLast(mRoutePolyline.getPoints()))
                                            .add(routeToPoint)
                                            .color(ColorUtils.setAlphaComponent(ContextCompat.getColor(getContext(),
                                                    R.color.route_connector_color), 70))
                                            .width(14)
                                            .pattern(PATTERN_POLYGON_ALPHA));
                        }

                        // Each marker call queues its own getMapAsync callback, so the markers are
                        // added after this block finishes rather than inside it.
                        createRouteFromMarker(getRoute().getRouteFromPoint());

                        createRouteToMarker(getRoute().getRouteToPoint());

                        if (!Utils.isNull(getRoute().getStopPoints())) {
                            for (GeoPoint geoPoint : getRoute().getStopPoints()) {
                                createStopMarker(geoPoint);
                            }
                        }

                        if (bMoveCamera)
                            moveCameraToRouteRoad(road);
                    } catch (Exception e) {
                        Log.e(TAG, "drawRoadUI: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
                    }
                });
            });
        });
    }

    // Removes the start, finish and stop markers and clears the references and the list, so a
    // second call does nothing.
    private void clearRouteMarkersUI()
    {
        if(!Utils.isNull(mRouteFromMarker))
            mRouteFromMarker.remove();
        if(!Utils.isNull(mRouteToMarker))
            mRouteToMarker.remove();
        for(Marker marker : mStopMarkers)
            marker.remove();

        mRouteFromMarker = null;
        mRouteToMarker = null;
        mStopMarkers.clear();
    }

    // Removes the three route polylines and sets them to null, so a second call does nothing.
    private void clearRoutesUI() {
        if(!Utils.isNull(mRoutePolyline))
            mRoutePolyline.remove();
        if(!Utils.isNull(mRouteConnectFromPolyline))
            mRouteConnectFromPolyline.remove();
        if(!Utils.isNull(mRouteConnectToPolyline))
            mRouteConnectToPolyline.remove();

        mRoutePolyline = null;
        mRouteConnectFromPolyline = null;
        mRouteConnectToPolyline = null;
    }

    @Override
    public void clearRoutes()
    {
        super.clearRoutes();

        clearRouteMarkersUI();

        clearRoutesUI();
    }

    @Override
    protected void updatePhotoFlickrUI(final List<FlickrPhoto> flickrPhotos) {
        FlickrPhotosHolder.get().setFlickrPhotos(flickrPhotos);
        if(Utils.isNull(mMapView))
            return;
        mMapView.getMapAsync(googleMap ->
        {
            if (!Utils.isNull(mFlickerMarkers))
                for (Marker marker : mFlickerMarkers)
                    marker.remove();

            if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && (FlickrPhotosHolder.get().getFlickrPhotos().size() > 0))
                mFlickerMarkers = MapGoogleUtils.addFlickrPhotos(googleMap,
                        FlickrPhotosHolder.get().getFlickrPhotos(), getContext());
        });
    }
}
