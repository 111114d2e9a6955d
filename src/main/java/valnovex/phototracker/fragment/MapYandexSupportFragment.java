/*
 * Shows a track, a planned route, Flickr photos, other tracks and live user positions on a MapKit
 * map inside a fragment, and keeps them current as the camera moves and as timers fire.
 * onCreateView builds the MapView and one MapObjectCollection per layer, and the drawing and
 * search methods later write into those collections, so they depend on the view having been
 * created first. Each camera move posts a runnable that stores the visible bounds and restarts the
 * Flickr and other-tracks searches for those bounds. onResume redraws the track, loads photo
 * thumbnails and starts up to two java.util.Timer loops: one polls an online track from the
 * backend, and one redraws on the UI thread. onPause stops both loops. Marker taps are routed by
 * the type of each map object's user data to the photo pager activity, and its result replaces the
 * track's photo list.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.yandex.mapkit.Animation;
import com.yandex.mapkit.MapKitFactory;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.geometry.Polyline;
import com.yandex.mapkit.logo.Alignment;
import com.yandex.mapkit.logo.HorizontalAlignment;
import com.yandex.mapkit.logo.VerticalAlignment;
import com.yandex.mapkit.map.CameraListener;
import com.yandex.mapkit.map.CameraPosition;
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
import valnovex.phototracker.maps.yandex.MapYandexTrackDescriptor;
import valnovex.phototracker.maps.yandex.MapYandexUtils;
import valnovex.phototracker.maps.yandex.OtherTracksYandexSearchTask;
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

public class MapYandexSupportFragment extends MapBaseRouteFragment implements LocationListener, MapSupport {

    private static final int MAX_ZOOM_LEVEL = 19;

    private static final String TAG = "MapYandexSupport";

    /**
     * Lowest zoom that posMapToTrackLocation allows when forCurrent is true. A camera at zoom 11
     * is raised to 14, and a camera at zoom 16 keeps 16.
     */
    private static final float CENTER_MAP_ZOOM_LEVEL = 14;

    private MapView mMapView;

    /**
     * Ignores the map, position, reason and finished flag it receives. Every camera callback ends
     * up in onCameraMove, which posts the real work to the map view.
     */
    private final CameraListener mCameraListener = (map, cameraPosition, cameraUpdateReason, b) -> MapYandexSupportFragment.this.onCameraMove();

    /**
     * Shared by track photo, Flickr and other-track markers. Their user data (FlickrPhoto,
     * TrackPhoto or TrackPhotoAndTrackUUID) is handed to onMarkerClick, which picks the screen to
     * open. Returning true tells MapKit the tap was handled.
     */
    private final MapObjectTapListener mMapObjectTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            mThisForCallback.onMarkerClick(mapObject.getUserData());
            return true;
        }
    };

    /**
     * Stop markers carry their own Point as user data, set in createStopMarker. Without it the
     * listener returns false and the tap is not handled. Otherwise the point is projected to
     * screen pixels so the stop-point context menu opens at the marker.
     */
    private final MapObjectTapListener mStopPointMarkerTapListener = new MapObjectTapListener() {
        @Override
        public boolean onMapObjectTap(MapObject mapObject, Point point) {
            Point pointOfStop = (Point) mapObject.getUserData();
            if (Utils.isNull(pointOfStop)) {
                return false;
            }
            ScreenPoint screenPoint = mMapView.getMapWindow().worldToScreen(pointOfStop);
            View tempParentView = getTempPopupParentMenuView(screenPoint);
            showContextMenuStopMarker(MapYandexUtils.pointToGeoPoint(pointOfStop), tempParentView);
            return true;
        }
    };

    /**
     * Plain taps do nothing. A long tap is projected from map coordinates to screen pixels, and a
     * one-pixel anchor view placed there lets the route context menu pop up where the finger was.
     */
    private final InputListener mInputListener = new InputListener() {
        @Override
        public void onMapTap(Map map, Point point) {}

        @Override
        public void onMapLongTap(Map map, Point point) {
            ScreenPoint screenPoint = mMapView.getMapWindow().worldToScreen(point);
            View tempParentView = getTempPopupParentMenuView(screenPoint);
            showContextMenuRoute(MapYandexUtils.pointToGeoPoint(point), tempParentView);
        }
    };

    /**
     * Created lazily by updateCurrentLocationMarker and only moved afterwards. It lives in the
     * map's root object collection, so clearing the layer collections never removes it.
     */
    private PlacemarkMapObject mLocationMarker;

    /**
     * Holds a copy of the location where the location marker was first placed.
     */
    private TrackLocation mPrevLocation;

    private ImageButton center_map_button;
    private ImageButton follow_me_button;
    private ImageButton map_layers;
    private ImageButton move_camera;
    private ImageButton zoom_in_button;
    private ImageButton zoom_out_button;
    private ImageButton sound_button;
    private ViewGroup loading_photos_progressbar_frame;
    private ViewGroup loading_flickr_photos_progressbar_frame;
    private ViewGroup loading_tracks_progressbar_frame;
    private ViewGroup loading_progressbar3_frame;

    /**
     * Placemarks returned by MapYandexUtils.addFlickrPhotos. The list is emptied before each
     * redraw of the Flickr layer.
     */
    private List<PlacemarkMapObject> mFlickerMarkers = null;

    private Track mTrack = null;

    /**
     * Lets anonymous inner classes reach the fragment. Inside an anonymous class, `this` refers to
     * the inner object and not to the fragment.
     */
    private final MapYandexSupportFragment mThisForCallback = this;

    private PageItemContent mCurrentPageItemContent = null;

    /**
     * Thumbnail cache shared by two methods. AsyncBitmapLoaderForMapTask fills it in
     * updateBitmapsUI, and reloadTrackViewData reads it when adding photo markers.
     */
    private HashMap<String,Bitmap> mBitmapHashMap = new HashMap<>();

    /**
     * At most one task of each kind is kept. Starting a new search cancels and drops the previous
     * one, so results for old bounds do not pile up.
     */
    private FlickrSearchTask mFlickrSearchTask = null;
    private OtherTracksYandexSearchTask mOtherTracksSearchTask = null;

    /**
     * True after each onCreateView and cleared by the first camera fit in updateTrackDataUI. This
     * way the camera jumps to the track once per view, not on every redraw.
     */
    boolean mMoveMapCamera = true;

    private OnMapSupportCallback mOnMapSupportCallback;

    /**
     * Live polling timer and its task. Started by startLiveTrackTimer and stopped by
     * stopLiveTrackTimer.
     */
    private Timer mLiveTrackTimer;
    private TimerTask mLiveTrackTimerTask;
    /**
     * Periodic redraw timer and its task, separate from the live polling timer. Started by
     * startTrackTimerUI and stopped by stopTrackTimerUI.
     */
    private Timer mTrackTimerUI;
    private TimerTask mTrackTimerTaskUI;

    /**
     * One collection per layer, all created in onCreateView. Each layer can then be cleared alone
     * without touching the others or the location marker.
     */
    private MapObjectCollection mFlickrMarkerCollection;
    private MapObjectCollection mOtherTracksCollection;
    private MapObjectCollection mUserLocationsCollection;
    private MapObjectCollection mRouteCollection;
    private MapObjectCollection mRoutePolylineCollection;
    private MapObjectCollection mDistanceMarkerCollection;
    /**
     * Result of the last MapYandexUtils.addTrackData call. Its distance markers are refreshed on
     * every camera move outside the points editor.
     */
    private MapYandexTrackDescriptor mMapYandexTrackDescriptor;
    private PlacemarkMapObject mRouteFromMarker;
    private PlacemarkMapObject mRouteToMarker;
    private List<PlacemarkMapObject> mStopMarkers = null;
    /**
     * Move-point state. rollbackMoveTrackPointMode restores mBackupMovePointTrackLocation at
     * mMoveTrackPointIndex. clearMovingState sets the index to -1, meaning no point is being
     * moved.
     */
    private boolean mMoveTrackPointStarted = false;

    private TrackLocation mBackupMovePointTrackLocation;
    private PlacemarkMapObject mMoveTrackPointMarker;
    private Polyline mMoveTrackPointPolyline;
    private PlacemarkMapObject mMoveTrackPointReceiverOverlay = null;
    private int mMoveTrackPointIndex;

    /**
     * Runs on the map view's thread after a camera change. It turns the visible region's
     * bottom-left and top-right corners into LatLngBounds, which is the form getCurrentBounds and
     * the searches use.
     */
    private final Runnable mRunnableOnCameraMove = () -> {
        VisibleRegion visibleRegion = mMapView.getMap().getVisibleRegion();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder = builder.include(new LatLng(visibleRegion.getBottomLeft().getLatitude(), visibleRegion.getBottomLeft().getLongitude()));
        builder = builder.include(new LatLng(visibleRegion.getTopRight().getLatitude(), visibleRegion.getTopRight().getLongitude()));
        LatLngBounds latLngBounds = builder.build();
        // Ignores the all-zero bounds, compared through MapCommonUtils.MAP_ZERO_BOUNDS, and skips
        // storing bounds that equal the current ones.
        if (!latLngBounds.equals(MapCommonUtils.MAP_ZERO_BOUNDS) && !latLngBounds.equals(getCurrentBounds())) {
            setCurrentBounds(latLngBounds);
        }

        // The points editor shows only the edited track. Searches and distance-marker updates run
        // in every other mode.
        if (!MapModes.TRACK_POINTS_EDITOR.equals(getMapMode())) {

            startOtherTracksSearch();
            startFlickrSearch();

            if (!Utils.isNull(mMapYandexTrackDescriptor)) {
                MapYandexUtils.updateDistanceMarkers(mMapYandexTrackDescriptor.getDistanceMarkers(),
                        mMapView,
                        getContext());
            }

        }
    };

    /**
     * One-pixel anchor view used to position popup menus at a map point. Only the latest one is
     * kept attached to the MapView.
     */
    private View tempPopupMenuParentView = null;

    /**
     * Cancels with interruption allowed and clears the reference, so a later call does nothing
     * until a new search starts.
     */
    private void cancelOtherTracksOpenStreetSearchTask() {
        if (!Utils.isNull(mOtherTracksSearchTask)) {
            mOtherTracksSearchTask.cancel(true);
            mOtherTracksSearchTask = null;
        }
    }

    /**
     * Resetting the index to -1 makes the bounds check in rollbackMoveTrackPointMode fail, so no
     * point can be restored after a commit or rollback.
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
     * mRouteCollection holds the start, finish and stop markers, plus the route and connector
     * polylines that drawRoadUI adds. Clearing it removes all of them. The marker references are
     * nulled so later code does not try to remove objects already gone.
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
     * Draws a straight two-point segment between p1 and p2 in the connector color, with a zero
     * mask, into the route collection.
     */
    private void createConnectPolyline(Point p1, Point p2) {

        final Polyline routePolyline = new Polyline();

        Polyline polyline = new Polyline(ListUtils.createObjectList(p1, p2));
        PolylineMapObject polylineMapObject = mRouteCollection.addPolyline(polyline);

        // Set up route polyline settings
        initRoutePolyline(polylineMapObject, R.color.route_connector_color, 0);

    }

    private void enterMoveTrackPointMode(Object object) {
    }

    private int getLayoutResourceId() {
        return R.layout.fragment_map_yandex;
    }

    /**
     * Resolves a color resource and ORs alphaMask into it. A mask of 0 leaves the color unchanged.
     * Sets the stroke to 5 with dashes of length 40 and offset 20. Does nothing when there is no
     * context or polyline.
     */
    private void initRoutePolyline(PolylineMapObject polylineMapObject, int resColor, int alphaMask) {
        if (Utils.isNull(getContext())) return;
        if (Utils.isNull(polylineMapObject)) return;
        polylineMapObject.setStrokeColor(ContextCompat.getColor(getContext(), resColor) | alphaMask);
        polylineMapObject.setStrokeWidth(5f);
        polylineMapObject.setDashLength(40f);
        polylineMapObject.setDashOffset(20f);
    }

    /**
     * A fragment created without arguments counts as read-only. Otherwise the flag stored by
     * newInstance decides.
     */
    private boolean isReadonly() {
        if (Utils.isNull(getArguments())) {
            return true;
        }
        return getArguments().getBoolean("MapBaseFragment.read_only");
    }

    /**
     * Stores the track UUID and the read-only flag in the bundle. Passes the same bundle to
     * MapBaseFragment.newInstance with the map mode before attaching it to the new fragment.
     */
    public static MapYandexSupportFragment newInstance(UUID trackUUID, boolean readOnly, MapModes mapMode) {

        Bundle args = new Bundle();
        args.putSerializable("MapBaseFragment.track_uuid", trackUUID);
        args.putBoolean("MapBaseFragment.read_only", readOnly);
        MapBaseFragment.newInstance(args, mapMode);

        MapYandexSupportFragment fragment = new MapYandexSupportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts instead of running at once, so the visible region is read on the view's thread and
     * after the current camera callback has returned.
     */
    private void onCameraMove() {
        if (Utils.isNull(mMapView)) return;
        mMapView.post(mRunnableOnCameraMove);
    }

    private void refreshMapView() {
        if (Utils.isNull(mMapView)) return;
        mMapView.post(() -> {
            mMapView.refreshDrawableState();
        });
    }

    /**
     * The points editor and the other modes draw the track differently. A null track means there
     * is nothing to draw in either branch.
     */
    private void reloadTrackData() {
        if (Utils.isNull(getTrack())) return;
        if (getMapMode() == MapModes.TRACK_POINTS_EDITOR) {
            reloadTrackEditData();
        } else {
            reloadTrackViewData();
        }
    }

    private void reloadTrackEditData() {
        if (Utils.isNull(getTrack())) return;
    }

    /**
     * Copies the photo and location lists so drawing works on snapshots. Live updates can replace
     * the track while a redraw runs. The existing track objects are removed before new ones are
     * added, so repeated calls do not stack markers.
     */
    private void reloadTrackViewData() {

        if (Utils.isNull(getTrack())) return;

        List<TrackPhoto> photoFiles = (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles())) ? null : new ArrayList<>(getTrack().getPhotoFiles());
        List<TrackLocation> trackDatas = (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getTrackData())) ? null : new ArrayList<>(getTrack().getTrackData());

        MapYandexUtils.clearTrackData(mMapView, mDistanceMarkerCollection);
        // The boolean passed here is true only in TRACK_VIEW for a track that is not online. It is
        // false in every other mode.
        mMapYandexTrackDescriptor = MapYandexUtils.addTrackData(mMapView, mDistanceMarkerCollection,
                getTrack(), trackDatas,
                getMapMode() == MapModes.TRACK_VIEW ? !getTrack().isOnline() : false, this, getContext());

        MapYandexUtils.addTrackPhotos(mMapView,
                photoFiles,
                mBitmapHashMap,
                mMapObjectTapListener,
                getContext());

    }

    private void removeTrackPoint(Object object) {
    }

    private boolean showContextMenuForTrackLocation(Object object) {
        return true;
    }

    /**
     * Can be called from a Timer thread, so the visibility change is posted to the activity's UI
     * thread.
     */
    private void showLiveProgress(boolean show) {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> loading_progressbar3_frame.setVisibility(show ? View.VISIBLE : View.GONE)));
    }

    /**
     * When Flickr photos are turned off, the layer is cleared by passing null. Otherwise any
     * running search is cancelled and a new one runs for the current bounds. With no bounds yet,
     * nothing is searched and no progress is shown.
     */
    private void startFlickrSearch() {

        if (!isFlickrShowPhotos()) {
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

                // Drops the task reference once results arrive, so the next search does not cancel
                // a task that has already finished.
                @Override public void onTaskCompleted(List<FlickrPhoto> flickrPhotos) {
                    updatePhotoFlickrUI(flickrPhotos);
                    mFlickrSearchTask = null;
                }

                @Override public void onTaskCancelled() {
                    UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
                }
            });
            mFlickrSearchTask.executeAsync(getCurrentBounds().southwest, getCurrentBounds().northeast);
        }

    }

    /**
     * The shared FlickrPhotosHolder is updated even when there is no map view, so other screens
     * see the latest list. A null or empty list clears every Flickr marker and adds none.
     */
    private void updatePhotoFlickrUI(List<FlickrPhoto> flickrPhotos) {

        FlickrPhotosHolder.get().setFlickrPhotos(flickrPhotos);

        if (Utils.isNull(mMapView)) return;

        if (!Utils.isNull(mFlickrMarkerCollection)) {
            mFlickrMarkerCollection.clear();
        }

        ListUtils.clear(mFlickerMarkers);

        if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && FlickrPhotosHolder.get().getFlickrPhotos().size()>0) {

            mFlickerMarkers = MapYandexUtils.addFlickrPhotos(mMapView,
                    mFlickrMarkerCollection,
                    FlickrPhotosHolder.get().getFlickrPhotos(),
                    mMapObjectTapListener,
                    getContext());

            // New Flickr markers must not cover the current-location marker, so it is pushed back
            // on top.
            upLocationMarker();

        }

        mMapView.postInvalidate();

        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);

    }

    /**
     * The first poll runs one second after start, then repeats at the interval set in Settings.
     * Each poll downloads the online track, and in TRACK_VIEW stores it and reloads mTrack from
     * the database.
     */
    private void startLiveTrackTimer() {

        mLiveTrackTimer = new Timer();

        mLiveTrackTimerTask = new TimerTask() {
            @Override
            public void run() {

                showLiveProgress(true);

                new SyncDownloadLiveTrackTask(mTrack.getUUID(), getContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {

                    @Override public void onTaskCompleted(Track track) {
                        if (Utils.isNull(track)) { showLiveProgress(false); return; }
                        // Only view mode replaces mTrack. In other modes the download still runs,
                        // but the fragment keeps its track.
                        if (getMapMode() == MapModes.TRACK_VIEW) {
                            TrackDbHelper.get(getContext()).updateLiveTrack(track);
                            mTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
                        }
                        showLiveProgress(false);
                    }

                    // A failed download still triggers a redraw, so the map shows the data already
                    // stored.
                    @Override public void onTaskFailed(String errorString) {
                        showLiveProgress(false);
                        updateMapDataUI();
                    }

                }).executeAsync();
            }
        };
        // interval is in minutes
        double interval = Settings.get(getContext()).getDownloadOnlineInterval();
        // The interval is in minutes and is converted to milliseconds. For example, 0.5 becomes
        // 0.5*60*1000 = 30000 ms, so polls run 1 s after start and then every 30 s.
        mLiveTrackTimer.schedule(mLiveTrackTimerTask,1000, (long)(interval*60*1000));

    }

    /**
     * Always stops the old timer first, so repeated calls from updateBitmapsUI never leave two
     * polling loops running. A new one starts only for an online track viewed in TRACK_VIEW.
     */
    private void startLiveTrackTimerIfNeed() {

        stopLiveTrackTimer();

        if (!Utils.isNull(getTrack())) {
            if (getTrack().isOnline()) {
                if (getMapMode() == MapModes.TRACK_VIEW) {
                    startLiveTrackTimer();
                }
            }
        }

    }

    /**
     * When other tracks are hidden, their layer is cleared and its spinner hidden. Otherwise the
     * previous task is cancelled and a new one runs for the current bounds. The new task gets the
     * shared tap listener and a callback that hides the spinner.
     */
    private void startOtherTracksSearch() {

        if (!isShowOtherTracks()) {
            mOtherTracksCollection.clear();
            UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
            return;
        }

        cancelOtherTracksOpenStreetSearchTask();

        // Hidden first so the spinner stays off when there are no bounds. The branch below turns
        // it back on only when a search really starts.
        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);

        if (!Utils.isNull(getCurrentBounds())) {
            UIUtils.setVisibility(loading_tracks_progressbar_frame, true);
            mOtherTracksSearchTask = new OtherTracksYandexSearchTask(mMapView, mOtherTracksCollection, getTrack(),
                    this, getCurrentPageItemContent(), getContext(),
                    mMapObjectTapListener,
                    () -> UIUtils.setVisibility(loading_tracks_progressbar_frame, false)
            );
            mOtherTracksSearchTask.executeAsync(getCurrentBounds());
        }

    }

    /**
     * The TimerTask runs on the timer's own thread. updateMapDataUI posts the redraw to the UI
     * thread.
     */
    private void startTrackTimerUI() {

        mTrackTimerUI = new Timer();

        mTrackTimerTaskUI = new TimerTask() {
            @Override
            public void run() {
                if (Utils.isNull(getTrack())) return;
                updateMapDataUI();
            }
        };
        // First redraw after 1000 ms, then every 10000 ms, for as long as the timer lives.
        mTrackTimerUI.schedule(mTrackTimerTaskUI, 1000, 10000);

    }

    /**
     * Redraws run during recording, and while viewing an online track whose data the live poll
     * keeps replacing. Any existing timer is stopped first, so only one redraw loop exists.
     */
    private void startTrackTimerUIIfNeed() {

        stopTrackTimerUI();

        if (getMapMode() == MapModes.TRACK_RECORD) {
            startTrackTimerUI();
        } else if (!Utils.isNull(getTrack()) && getTrack().isOnline() && getMapMode() == MapModes.TRACK_VIEW) {
            startTrackTimerUI();
        }

    }

    /**
     * Cancels the task and then the timer. The timer reference is nulled so a later stop does
     * nothing. The task reference is kept, and cancelling it again has no effect.
     */
    private void stopLiveTrackTimer() {

        if (null!=mLiveTrackTimerTask) {
            mLiveTrackTimerTask.cancel();
        }

        if (null!=mLiveTrackTimer) {
            mLiveTrackTimer.cancel();
            mLiveTrackTimer = null;
        }

    }

    private void stopTrackTimerUI() {

        if (null!=mTrackTimerTaskUI) {
            mTrackTimerTaskUI.cancel();
        }

        if (null!=mTrackTimerUI) {
            mTrackTimerUI.cancel();
            mTrackTimerUI = null;
        }

    }

    /**
     * Float.MAX_VALUE puts the marker above every object drawn with a lower z-index. Any exception
     * is only logged, so a failed raise never stops a redraw.
     */
    private void upLocationMarker() {
        try {

            if (Utils.isNull(mLocationMarker)) return;

            mLocationMarker.setZIndex(Float.MAX_VALUE);

        } catch (Exception e) {
            Log.e(TAG, "upLocationMarker: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }

    }

    /**
     * The location source depends on the mode. TRACK_RECORD uses the GPS fix, or the track's last
     * point when there is none. START_SCREEN uses only the GPS fix. TRACK_VIEW always uses the
     * track's last point and ignores GPS. Any other mode leaves the location null and returns
     * without drawing.
     */
    private void updateCurrentLocationMarker(Location currentGpsLocation) {

        TrackLocation trackLocation = null;
        switch (getMapMode()) {
            case TRACK_RECORD:
                if (!Utils.isNull(currentGpsLocation)) {
                    // TrackLocation is built with longitude first, matching its other uses in this
                    // file.
                    trackLocation = new TrackLocation(currentGpsLocation.getLongitude(), currentGpsLocation.getLatitude());
                }
                if (Utils.isNull(trackLocation) && (!Utils.isNull(getTrack()))) {
                    trackLocation = getTrack().getLastTrackItem();
                }
                break;
            case START_SCREEN:
                if (!Utils.isNull(currentGpsLocation)) {
                    trackLocation = new TrackLocation(currentGpsLocation.getLongitude(), currentGpsLocation.getLatitude());
                }
                break;
            case TRACK_VIEW:
                if (!Utils.isNull(getTrack())) {
                    trackLocation = getTrack().getLastTrackItem();
                }
                break;
        }
        if (Utils.isNull(getContext())) return;
        if (Utils.isNull(trackLocation)) return;

        if (Utils.isNull(mLocationMarker)) {

            // No marker is created in TRACK_VIEW for an offline track. For an online track in
            // TRACK_VIEW, the owner's avatar is clipped to a circle at 40 dp. If that yields no
            // bitmap, or in any other case, the my-location icon at 32 dp is used.
            if (getMapMode() != MapModes.TRACK_VIEW || getTrack().isOnline()) {

                Bitmap icon = null;
                if (!Utils.isNull(getTrack()) && getTrack().isOnline() && getMapMode()==MapModes.TRACK_VIEW) {
                    icon = UserAvatarHelper.getAvatarImage(UserDbHelper.get(getContext()).getUserById(getTrack().getUserUUID()), getContext());
                    icon = BitmapUtils.getCircleBitmap(icon);
                    icon = BitmapUtils.scaleToFitWidth(icon, DpToPxAndPxToDpUtils.convertDpToPixel(40));
                }
                if (Utils.isNull(icon)) {
                    icon = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_my_location);
                    icon = BitmapUtils.scaleToFitWidth(icon, DpToPxAndPxToDpUtils.convertDpToPixel(32));
                }

                ImageProvider provider = ImageProvider.fromBitmap(icon);
                // MapKit's Point takes latitude first, the reverse of the TrackLocation
                // constructor above.
                mLocationMarker = mMapView.getMap().getMapObjects().addPlacemark(new com.yandex.mapkit.geometry.Point(trackLocation.getLatitude(), trackLocation.getLongitude()), provider);

                String latLngStartString = GpsUtils.formatGoogleMap(trackLocation.getLatitude(), trackLocation.getLongitude(), true);
                TextView tv = new TextView(getContext());
                tv.setText(String.format("%s", latLngStartString));
                ViewProvider viewProvider = new ViewProvider(tv);
                tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mMapView.postInvalidate();

                mPrevLocation = new TrackLocation(trackLocation);
            }

        } else {
            // Later calls only move the existing marker, keeping its icon and z-index.
            mLocationMarker.setGeometry(new com.yandex.mapkit.geometry.Point(trackLocation.getLatitude(), trackLocation.getLongitude()));
        }

        // Follow-me recenters on the location at the current zoom, since forCurrent is false.
        if (isFollowMeMap()) {
            posMapToTrackLocation(trackLocation, false);
        }

    }

    /**
     * With location services available and a fix, the bounds become a box of ±0.015 degrees around
     * it. For example, 55.75, 37.62 gives southwest 55.735, 37.605 and northeast 55.765, 37.635.
     * Then the camera is fitted to whatever bounds are stored, which may come from an earlier
     * camera move.
     */
    private void updateMapAsyncCurrentLocation() {
        if (Utils.isNull(mMapView)) return;

        if (TrackerLocationServicesHelper.checkLocationServices(getContext(), true)) {
            Location location = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
            if (!Utils.isNull(location)) {
                LatLng southwestBound = new LatLng(location.getLatitude()-(double)0.015, location.getLongitude()-(double)0.015);
                LatLng northeastBound = new LatLng(location.getLatitude()+(double)0.015, location.getLongitude()+(double)0.015);
                LatLngBounds bounds = new LatLngBounds.Builder().include(southwestBound).include(northeastBound).build();
                setCurrentBounds(bounds);
            }
        }

        if (!Utils.isNull(getCurrentBounds())) {
            BoundingBox box = new BoundingBox(new com.yandex.mapkit.geometry.Point(getCurrentBounds().southwest.latitude, getCurrentBounds().southwest.longitude),
                    new com.yandex.mapkit.geometry.Point(getCurrentBounds().northeast.latitude, getCurrentBounds().northeast.longitude));
            CameraPosition mapMoveCameraPosition = mMapView.getMap().cameraPosition(box);
            // A duration of 0 makes the move effectively immediate, even though the animation type
            // is SMOOTH.
            mMapView.getMap().move(mapMoveCameraPosition, new Animation(Animation.Type.SMOOTH, 0), null);
        }

    }

    /**
     * Called from Timer threads and failed downloads, so all map work is posted to the UI thread.
     * The sound check runs only for an online track in TRACK_VIEW. updateCurrentLocationMarker
     * gets null so it falls back to track data, not GPS.
     */
    private void updateMapDataUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            reloadTrackData();
            if (MapModes.TRACK_VIEW.equals(getMapMode())) {
                if (getTrack().isOnline()) {
                    playSoundIfNeed(getTrack());
                }
            }
            updateCurrentLocationMarker(null);
            upLocationMarker();
            updateSoundButtonUI();
            mMapView.invalidate();
        }));
    }

    private void updateMoveTrackPointPolyline() {
    }

    /**
     * The sound toggle appears in TRACK_VIEW, and in TRACK_RECORD only for an online track. In all
     * other cases it is hidden.
     */
    private void updateSoundButtonUI() {
        if (Utils.isNull(sound_button)) return;
        sound_button.setVisibility((MapModes.TRACK_VIEW.equals(getMapMode()) ||
                (MapModes.TRACK_RECORD.equals(getMapMode()) && !Utils.isNull(getTrack()) && getTrack().isOnline()) ) ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the track, then posts the camera work so it runs after the redraw. The camera is
     * fitted to the track only once per view, via mMoveMapCamera. The onCameraMove call then
     * refreshes bounds and searches for the new position.
     */
    private void updateTrackDataUI() {

        if (Utils.isNull(mMapView)) return;

        if (!Utils.isNull(getTrack())) {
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

        mMapView.getMap().addCameraListener(mCameraListener);
        mMapView.getMap().addInputListener(mInputListener);

    }

    public PageItemContent getCurrentPageItemContent() {
        return mCurrentPageItemContent;
    }

    /**
     * Replaces any earlier anchor with a new 1x1 view placed at the given screen pixel. A tap at
     * (120.6, 300.2) gives margins 121 and 300. Popup menus use this view as their parent to
     * appear at that spot.
     */
    protected View getTempPopupParentMenuView(ScreenPoint screenPoint) {
        if (!Utils.isNull(tempPopupMenuParentView)) {
            mMapView.removeView(tempPopupMenuParentView);
        }
        tempPopupMenuParentView = new View(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.leftMargin = Math.round(screenPoint.getX());
        params.topMargin = Math.round(screenPoint.getY());
        tempPopupMenuParentView.setVisibility(View.VISIBLE);
        mMapView.addView(tempPopupMenuParentView, params);
        return tempPopupMenuParentView;
    }

    public Track getTrack() {
        return mTrack;
    }

    public boolean isMoveTrackPointStarted() {
        return mMoveTrackPointStarted;
    }

    /**
     * Clears the route data in the base class, then the map objects, so the map does not keep
     * showing a route that no longer exists.
     */
    @Override
    public void clearRoutes() {
        super.clearRoutes();
        clearRouteMarkersUI();
        clearRoutesUI();
    }

    /**
     * Keeps the moved point as it is now in the track, clears the move state and redraws the
     * track.
     */
    @Override
    public void commitMoveTrackPointMode() {
        clearMovingState();
        updateTrackUI();
    }

    /**
     * Replaces any previous start marker. The icon is scaled to 14 dp and centered on the point by
     * the 0.5/0.5 anchor. Returns without drawing when there is no point, no context or no bitmap.
     */
    @Override
    protected void createRouteFromMarker(GeoPoint routeFromPoint) {
        if (Utils.isNull(routeFromPoint)) return;
        if (Utils.isNull(getContext())) return;

        if (!Utils.isNull(mRouteFromMarker)) {
            mRouteCollection.remove(mRouteFromMarker);
        }
        Bitmap bitmap = BitmapUtils.scaleToFitWidth(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point), DpToPxAndPxToDpUtils.convertDpToPixel(14));
        if (Utils.isNull(bitmap)) return;
        ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
        mRouteFromMarker = mRouteCollection.addPlacemark(new com.yandex.mapkit.geometry.Point(routeFromPoint.getLatitude(), routeFromPoint.getLongitude()), imageProvider);
        mRouteFromMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 0.5f)));
    }

    /**
     * Replaces any previous finish marker. The icon is scaled to 30 dp and anchored at
     * bottom-center, so the foot of the flag sits on the point.
     */
    @Override
    protected void createRouteToMarker(GeoPoint routeToPoint) {
        if (Utils.isNull(routeToPoint)) return;
        if (Utils.isNull(getContext())) return;
        if (!Utils.isNull(mRouteToMarker)) {
            mRouteCollection.remove(mRouteToMarker);
        }
        Bitmap bitmap = BitmapUtils.scaleToFitWidth(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_finish_flag), DpToPxAndPxToDpUtils.convertDpToPixel(30));
        if (Utils.isNull(bitmap)) return;
        ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
        mRouteToMarker = mRouteCollection.addPlacemark(new com.yandex.mapkit.geometry.Point(routeToPoint.getLatitude(), routeToPoint.getLongitude()), imageProvider);
        mRouteToMarker.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, 1f)));
    }

    /**
     * Stop markers accumulate in mStopMarkers until clearRouteMarkersUI. Each stores its own Point
     * as user data, which mStopPointMarkerTapListener needs to open the stop's menu.
     */
    @Override
    protected void createStopMarker(GeoPoint routeStopPoint) {
        if (Utils.isNull(routeStopPoint)) return;
        if (Utils.isNull(getContext())) return;
        if (Utils.isNull(mStopMarkers)) {
            mStopMarkers = new ArrayList<>();
        }
        Bitmap bitmap = BitmapUtils.scaleToFitWidth(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_start_point), DpToPxAndPxToDpUtils.convertDpToPixel(14));
        if (Utils.isNull(bitmap)) return;
        ImageProvider imageProvider = ImageProvider.fromBitmap(bitmap);
        PlacemarkMapObject placemarkMapObject = mRouteCollection.addPlacemark(new com.yandex.mapkit.geometry.Point(routeStopPoint.getLatitude(), routeStopPoint.getLongitude()), imageProvider);
        placemarkMapObject.setUserData(MapYandexUtils.geoPointToPoint(routeStopPoint));
        placemarkMapObject.addTapListener(mStopPointMarkerTapListener);
        mStopMarkers.add(placemarkMapObject);
    }

    /**
     * Needs a route with a current road and a context. The whole redraw runs on the UI thread: it
     * clears the previous route, draws the road polyline, adds connectors and markers, and
     * optionally fits the camera to the road.
     */
    @Override
    public void drawRoadUI(final boolean moveCamera) {

        if (Utils.isNull(getRoute())) return;
        if (Utils.isNull(getContext())) return;
        Road currentRoad = getRoute().getCurrentRoad();
        if (Utils.isNull(currentRoad)) return;

        getAvailableActivity(activity -> activity.runOnUiThread(() -> {

            clearRoutesUI();
            clearRouteMarkersUI();

            // The road is converted in three steps: first the osmdroid overlay points, then Google
            // LatLng, then MapKit points for the polyline.
            List<LatLng> roadPoints = MapCommonUtils.convertGeoPoint2LatLngList(RoadManager.buildRoadOverlay(currentRoad).getActualPoints());
            List<com.yandex.mapkit.geometry.Point> polylinePoints = MapYandexUtils.getLatLngAsPoints(roadPoints);

            final Polyline routePolyline = new Polyline(polylinePoints);

            PolylineMapObject polylineMapObject = mRouteCollection.addPolyline(routePolyline);

            // Set up route polyline settings
            initRoutePolyline(polylineMapObject, R.color.route_color, 0x88000000);

            // Connect start and end points with the ends of the active road
            Point prefix = MapYandexUtils.getLatLngAsPoint(MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteFromPoint()));
            // The road may not start or end exactly at the requested points. A short connector
            // from each requested point to the nearest road end closes that gap.
            Point prefix2 = MapYandexUtils.getLatLngAsPoint(ListUtils.getFirst(roadPoints));
            createConnectPolyline(prefix, prefix2);
            Point postfix = MapYandexUtils.getLatLngAsPoint(MapCommonUtils.convertGeoPoint2LatLng(getRoute().getRouteToPoint()));
            Point postfix2 = MapYandexUtils.getLatLngAsPoint(ListUtils.getLast(roadPoints));
            createConnectPolyline(postfix, postfix2);

            createRouteFromMarker(getRoute().getRouteFromPoint());
            createRouteToMarker(getRoute().getRouteToPoint());
            if (!Utils.isNull(getRoute().getStopPoints())) {
                for (GeoPoint routeStopPoint : getRoute().getStopPoints()) {
                    createStopMarker(routeStopPoint);
                }
            }

            mMapView.invalidate();

            // The camera is moved only on request, so redraws from other paths keep the user's
            // view.
            if (moveCamera==true) {
                moveCameraToRouteRoad(currentRoad);
            }

        }));

    }

    @Override
    public void forceCameraMoveUI() {
        onCameraMove();
    }

    /**
     * Returns false only for a null tag, and true for any other tag even when no screen opens.
     * Flickr photos open the Flickr pager. Photos of this track open the pager with request code
     * 24. Photos of other tracks open that track's photos, editable only by its owner.
     */
    public boolean onMarkerClick(Object tag) {

        if (tag == null) {
            return false;
        }

        getAvailableActivity(activity -> {
            if (tag instanceof FlickrPhoto) {
                FlickrPhoto flickrPhoto = (FlickrPhoto)tag;

                if (!Utils.isNull(FlickrPhotosHolder.get().getFlickrPhotos()) && !FlickrPhotosHolder.get().getFlickrPhotos().isEmpty()) {
                    Intent intent = TrackImagesPagerActivity.newIntentFlickr(!Utils.isNull(getTrack()) ? getTrack().getUUID() : null, flickrPhoto.getName(), getContext());
                    activity.startActivity(intent);

                }

            } else if (tag instanceof TrackPhoto) {
                TrackPhoto trackPhoto = (TrackPhoto)tag;

                if (!Utils.isNull(getTrack()) && !Utils.isNull(getTrack().getPhotoFiles()) && !getTrack().getPhotoFiles().isEmpty()) {
                    Intent intent = TrackImagesPagerActivity.newIntent(getTrack().getUUID(), (ArrayList<TrackPhoto>) getTrack().getPhotoFiles(), trackPhoto.getName(), isReadonly(), getContext());
                    // Request code 24 comes back through onActivityResult, which stores the edited
                    // photo list.
                    activity.startActivityForResult(intent, 24);
                }

            } else if (tag instanceof TrackPhotoAndTrackUUID) {
                TrackPhotoAndTrackUUID tptAndTrackUUID = (TrackPhotoAndTrackUUID)tag;

                Track track = TrackDbHelper.get(getContext()).getTrack(tptAndTrackUUID.getTrackUUID());
                if (!Utils.isNull(track)) {
                    User user = CurrentUser.get(getContext()).getCurrentUser();
                    // A missing current user, or a user who does not own the track, makes the
                    // pager read-only.
                    boolean isReadOnly = Utils.isNull(user) || !user.getUUID().equals(track.getUserUUID());

                    Intent intent = TrackImagesPagerActivity.newIntent(track.getUUID(), (ArrayList<TrackPhoto>) track.getPhotoFiles(), tptAndTrackUUID.getTrackPhoto().getName(), isReadOnly, getContext());
                    activity.startActivityForResult(intent, 24);
                }

            }
        });

        return true;
    }

    /**
     * Shown when a track is loaded, or on the start screen when the route has roads. These are the
     * same cases the move_camera click handler covers.
     */
    @Override
    public void updateMoveCameraButtonState() {
        UIUtils.setVisibility(move_camera, (!Utils.isNull(getTrack())) || (MapModes.START_SCREEN.equals(getMapMode()) && (!Utils.isNull(getRoute())) && (getRoute().isRoadsExists())) );
    }

    /**
     * In TRACK_VIEW with a last track point, centers there without checking location services.
     * Otherwise it needs location services and a current GPS fix, and does nothing when either is
     * missing.
     */
    @Override
    public void centerMapOnCurrentLocation() {

        if ((getMapMode() == MapModes.TRACK_VIEW) &&
                (!Utils.isNull(getTrack())) &&
                (!Utils.isNull(getTrack().getLastTrackItem()))) {
            posMapToTrackLocation(getTrack().getLastTrackItem(), false);
            return;
        }

        if (!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)) return;

        Location location = TrackerLocationServicesHelper.getCurrentGPSLocation(getContext(), this);
        if (Utils.isNull(location)) return;

        posMapToTrackLocation(new TrackLocation(location.getLongitude(), location.getLatitude()), false);
    }

    @Override
    public void onLocationChanged(Location location) {
        updateCurrentLocationMarker(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * With forCurrent true, first raises the zoom to at least 14 around the current target, then
     * moves to the location at the larger of the current zoom and 14. With forCurrent false, only
     * the center changes. Both moves animate over 0.3 s.
     */
    @Override
    public void posMapToTrackLocation(TrackLocation trackLocation, boolean forCurrent) {

        if (Utils.isNull(trackLocation)) return;

        GeoPoint location = new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude());

        if (forCurrent) {

            if (mMapView.getMap().getCameraPosition().getZoom() < CENTER_MAP_ZOOM_LEVEL ) {
                mMapView.getMap().move(
                        new CameraPosition(mMapView.getMap().getCameraPosition().getTarget(), CENTER_MAP_ZOOM_LEVEL, 0.0f, 0.0f),
                        new Animation(Animation.Type.SMOOTH, 0.3f),
                        null);
            }

        }

        mMapView.getMap().move(
                new CameraPosition(new com.yandex.mapkit.geometry.Point(trackLocation.getLatitude(), trackLocation.getLongitude()), forCurrent ? Math.max(mMapView.getMap().getCameraPosition().getZoom(), CENTER_MAP_ZOOM_LEVEL) : mMapView.getMap().getCameraPosition().getZoom(), 0.0f, 0.0f),
                new Animation(Animation.Type.SMOOTH, 0.3f),
                null);

    }

    /**
     * Writes the backed-up point back only when the index lies inside the track data and the
     * stored point differs from the backup. The callback hears about the change only in that case.
     * The move state is always cleared and the track redrawn.
     */
    @Override
    public void rollbackMoveTrackPointMode() {

        if ((!Utils.isNull(mBackupMovePointTrackLocation)) &&
                (!Utils.isNull(getTrack())) &&
                (!Utils.isNull(getTrack().getTrackData())) &&
                (mMoveTrackPointIndex >= 0) && (mMoveTrackPointIndex < getTrack().getTrackData().size())) {
            if (!mBackupMovePointTrackLocation.equals(getTrack().getTrackData().get(mMoveTrackPointIndex))) {
                getTrack().getTrackData().set(mMoveTrackPointIndex, mBackupMovePointTrackLocation);
                if (!Utils.isNull(mOnMapSupportCallback)) {
                    mOnMapSupportCallback.onTrackChanged(getTrack());
                }
            }
        }
        clearMovingState();
        updateTrackUI();

    }

    @Override
    public void setCurrentPageItemContent(PageItemContent value) {
        this.mCurrentPageItemContent = value;
    }

    @Override
    public void setMapSupportCallback(OnMapSupportCallback value) {
        mOnMapSupportCallback = value;
    }

    public void setMoveTrackPointStarted(boolean moveTrackPointStarted) {
        mMoveTrackPointStarted = moveTrackPointStarted;
    }

    /**
     * Refreshes the move-camera button, because its visibility depends on whether a track is
     * loaded.
     */
    @Override
    public void setTrack(Track track) {
        mTrack = track;
        updateMoveCameraButtonState();
    }

    /**
     * userLocations must not be null. An empty list just leaves the layer cleared. Each user gets
     * a 40 dp circular avatar, or the default avatar at 32 dp when none can be built. A location
     * with neither icon is skipped. The UserLocation is stored as user data on its marker.
     */
    @Override
    public void updateUserLocationMarkers(List<UserLocation> userLocations) {

        if (Utils.isNull(getContext())) return;

        if (!Utils.isNull(mUserLocationsCollection)) {
            mUserLocationsCollection.clear();
        }

        for(UserLocation userLocation : userLocations) {

            Bitmap icon = UserAvatarHelper.getAvatarImage(UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID()), getContext());
            icon = BitmapUtils.getCircleBitmap(icon);
            icon = BitmapUtils.scaleToFitWidth(icon, DpToPxAndPxToDpUtils.convertDpToPixel(40));

            if (Utils.isNull(icon)) {
                icon = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_avatar);
                icon = BitmapUtils.scaleToFitWidth(icon, DpToPxAndPxToDpUtils.convertDpToPixel(32));
            }

            if (Utils.isNull(icon)) continue;

            ImageProvider provider = ImageProvider.fromBitmap(icon);
            PlacemarkMapObject locationMarker = mUserLocationsCollection.addPlacemark(new com.yandex.mapkit.geometry.Point(userLocation.getLatitude(), userLocation.getLongitude()), provider);
            locationMarker.setUserData(userLocation);
            mMapView.postInvalidate();

        }

    }

    /**
     * Builds a menu with three entries. Choosing OpenStreetMap or Google Maps saves the engine,
     * marks that a restart is needed, removes this fragment and recreates the activity. Choosing
     * the first entry only saves the MapKit engine again.
     */
    public void showMapLayersMapMenu(int fromRect, int padding) {
        getAvailableActivity(activity -> {
            List<MenuObject> menuObjects = new ArrayList<>();
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_yandex_map, activity.getString(R.string.switch_to_yandex_map)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_openstreet_map,  activity.getString(R.string.switch_to_open_street_map)));
            menuObjects.add(MenuHelper.getMenuObject(R.mipmap.ic_google_map,  activity.getString(R.string.switch_to_google_map)));
            // The indices are counted from the end of the list, so with three entries
            // OpenStreetMap is 1 and Google Maps is 2.
            int openStreetMapIndex = menuObjects.size() - 2;
            int googleMapIndex = menuObjects.size() - 1;
            ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(MenuHelper.getMenuParams(menuObjects, 56, MenuHelper.IMAGE_ITEM_SIZE_DEFAULT),
                    true, false, false, 0,
                    fromRect,  padding, 0);
            mMenuDialogFragment.setItemClickListener((view, position, menuItem) -> {
                if (position==openStreetMapIndex) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
                } else if (position==googleMapIndex) {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.GOOGLE_MAP);
                }
                if ( (position==openStreetMapIndex) || (position==googleMapIndex) ) {
                    setActivityResultOKNeedRestart();
                    mMenuDialogFragment.dismiss();
                    if (activity instanceof BaseActivity) {
                        ((BaseActivity) activity).removeFragment(mThisForCallback);
                    }
                    activity.recreate(); // force recreating Fragment and Activity
                } else {
                    Settings.get(getContext()).setMapEngine(Settings.MapEngines.YANDEX_MAP);
                }
            });
            // A dialog shown on a finishing activity would have no window to attach to, so showing
            // is skipped.
            if (activity.isFinishing()) return;
            mMenuDialogFragment.show(getParentFragmentManager(), ContextMenuDialogFragment.TAG);
        });
    }

    @Override
    public void moveCameraToGeoTrackLocation() {
    }

    /**
     * Fits the camera to the corners of the road's bounding box, from south-west to north-east.
     * Does nothing if the map view or the road is null.
     */
    @Override
    protected void moveCameraToRouteRoad(Road currentRoad) {

        if (Utils.isNullVarArgs(mMapView, currentRoad)) return;

        LatLng southwest = new LatLng(currentRoad.mBoundingBox.getLatSouth(), currentRoad.mBoundingBox.getLonWest());
        LatLng northeast = new LatLng(currentRoad.mBoundingBox.getLatNorth(), currentRoad.mBoundingBox.getLonEast());
        MapYandexUtils.moveCameraToPoints(mMapView, southwest, northeast);
    }

    /**
     * Only successful results are handled. For code 24, the pager's photo list replaces the
     * track's list, the map is redrawn and the OK result is passed up to the hosting activity.
     * Other codes go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {

            case 24: // track images pager
                if (Utils.isNull(getTrack())) break;
                if (Utils.isNull(data)) break;
                getTrack().setPhotoFiles(TrackImagesPagerActivity.getTrackPhotos(data));
                updateBitmapsUI();
                setActivityResultOK();
                break;

            default:
                super.onActivityResult(requestCode,  resultCode, data);
                break;
        }

    }

    /**
     * Once an activity is available, MapKit is initialized with it and location permissions are
     * checked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the fragment instance across configuration changes, along with its track, timers'
        // state and caches.
        setRetainInstance(true);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {

                MapKitFactory.initialize(activity);
                PermissionsLocationHelper.checkLocationPermissions(activity);

            }
        });

    }

    /**
     * Redraws the track and photo thumbnails, which also restarts live polling if needed, then
     * restarts the redraw timer that onPause stopped.
     */
    @Override
    public void onResume() {

        super.onResume();

        updateBitmapsUI();

        startTrackTimerUIIfNeed();

    }

    /**
     * Creates one layer collection per kind of map object on the new MapView. Every spinner starts
     * hidden. Buttons are wired to the camera, follow-me, map-layer, move-camera and sound
     * actions.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = layoutInflater.inflate(getLayoutResourceId(), viewGroup, false);

        mMapView = (MapView) view.findViewById(R.id.yandex_map);
        mMapView.getMap().getLogo().setAlignment(new Alignment(HorizontalAlignment.LEFT, VerticalAlignment.BOTTOM));
        mFlickrMarkerCollection = mMapView.getMap().getMapObjects().addCollection();
        mDistanceMarkerCollection = mMapView.getMap().getMapObjects().addCollection();
        mOtherTracksCollection = mMapView.getMap().getMapObjects().addCollection();
        mRouteCollection = mMapView.getMap().getMapObjects().addCollection();
        mRoutePolylineCollection = mMapView.getMap().getMapObjects().addCollection();
        mUserLocationsCollection = mMapView.getMap().getMapObjects().addCollection();

        loading_photos_progressbar_frame = (ViewGroup) view.findViewById(R.id.loading_photos_progressbar_frame);
        UIUtils.setVisibility(loading_photos_progressbar_frame, false);
        loading_flickr_photos_progressbar_frame = (ViewGroup) view.findViewById(R.id.loading_flickr_photos_progressbar_frame);
        UIUtils.setVisibility(loading_flickr_photos_progressbar_frame, false);
        loading_tracks_progressbar_frame = (ViewGroup) view.findViewById(R.id.loading_tracks_progressbar_frame);
        UIUtils.setVisibility(loading_tracks_progressbar_frame, false);
        loading_progressbar3_frame = (ViewGroup) view.findViewById(R.id.loading_progressbar3_frame);
        UIUtils.setVisibility(loading_progressbar3_frame, false);

        center_map_button = (ImageButton) view.findViewById(R.id.center_map_button);
        center_map_button.setOnClickListener(v -> centerMapOnCurrentLocation());

        follow_me_button = (ImageButton) view.findViewById(R.id.follow_me_button);
        // Follow-me is read from the base class, so the button shows the stored state. Turning it
        // on recenters at once, and later location updates keep the map centered.
        follow_me_button.setSelected(isFollowMeMap());
        follow_me_button.setOnClickListener(v -> {
            setFollowMeMap(!isFollowMeMap());
            if (isFollowMeMap()) {
                centerMapOnCurrentLocation();
            }
            follow_me_button.setSelected(isFollowMeMap());
        });

        zoom_in_button = (ImageButton) view.findViewById(R.id.zoom_in_button);
        // Zooms one level in or out around the current target, animated over 0.3 s, keeping tilt
        // and azimuth at 0.
        zoom_in_button.setOnClickListener(v -> mMapView.getMap().move(
                new CameraPosition(mMapView.getMap().getCameraPosition().getTarget(), mMapView.getMap().getCameraPosition().getZoom() + 1.0f, 0.0f, 0.0f),
                new Animation(Animation.Type.SMOOTH, 0.3f),
                null));

        zoom_out_button = (ImageButton) view.findViewById(R.id.zoom_out_button);
        zoom_out_button.setOnClickListener(v -> mMapView.getMap().move(
                new CameraPosition(mMapView.getMap().getCameraPosition().getTarget(), mMapView.getMap().getCameraPosition().getZoom() - 1.0f, 0.0f, 0.0f),
                new Animation(Animation.Type.SMOOTH, 0.3f),
                null));

        map_layers = (ImageButton) view.findViewById(R.id.map_layers);
        map_layers.setOnClickListener((v) -> {
            // The click is posted to the button's queue before its screen position is read. The
            // menu then opens 20 dp below the button's top edge with 2 dp padding.
            map_layers.post(() -> {
                int[] coords = new int[2];
                map_layers.getLocationOnScreen(coords);
                showMapLayersMapMenu(coords[1] + DpToPxAndPxToDpUtils.convertDpToPixel(20), DpToPxAndPxToDpUtils.convertDpToPixel(2));
            });
        });

        move_camera = (ImageButton) view.findViewById(R.id.move_camera);
        updateMoveCameraButtonState();
        if (!Utils.isNull(move_camera)) {
            // On the start screen with a routed road, the camera fits the route. Otherwise it fits
            // the track data.
            move_camera.setOnClickListener((v) -> {
                if ((MapModes.START_SCREEN.equals(getMapMode())) && (!Utils.isNull(getRoute())) && (getRoute().isRoadsExists())) {
                    moveCameraToRouteRoadUI();
                    return;
                }
                MapYandexUtils.moveCameraToTrackData(mMapView, getTrack(), true, getContext());
            });
        }

        sound_button = (ImageButton) view.findViewById(R.id.sound_button);
        updateSoundButtonUI();
        sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        // Flips the stored sound setting and mirrors it in the button's selected state.
        sound_button.setOnClickListener(v -> {
            boolean isSoundOnMap = !Settings.get(getContext()).isSoundOnMap();
            Settings.get(getContext()).setSoundOnMap(isSoundOnMap);
            sound_button.setSelected(isSoundOnMap);
        });

        // Moves the camera toward the current GPS position, or the last stored bounds, before any
        // track is drawn.
        updateMapAsyncCurrentLocation();

        // Re-arms the one-time camera fit for the newly created view.
        mMoveMapCamera = true;

        return view;

    }

    @Override
    public void onPause() {
        // Stops GPS updates to this listener, cancels any running other-tracks search and stops
        // the timers, which onResume starts again.
        TrackerLocationServicesHelper.turnOffGPSLocation(getContext(), this);
        cancelOtherTracksOpenStreetSearchTask();
        stopLiveTrackTimer();
        stopTrackTimerUI();
        super.onPause();
    }

    /**
     * MapKit and the MapView must hear about start and stop to run and pause rendering. onStop
     * stops them in the reverse order of onStart.
     */
    @Override
    public void onStart() {

        super.onStart();

        MapKitFactory.getInstance().onStart();
        mMapView.onStart();

    }

    @Override
    public void onStop() {
        mMapView.onStop();
        MapKitFactory.getInstance().onStop();
        super.onStop();
    }

    /**
     * Request code 1, the location permission request, is consumed here without further action.
     * Any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // location permissions request
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Redraws the track and restarts live polling when needed. When mini photos are on, thumbnails
     * for a snapshot of the photo list load in the background into mBitmapHashMap. The track is
     * redrawn again once they finish, so photo markers can use the loaded bitmaps.
     */
    @Override
    public void updateBitmapsUI() {

        updateTrackDataUI();

        startLiveTrackTimerIfNeed();

        // Without mini photos no thumbnails are loaded, and only a repaint is requested.
        if (!Settings.get(getContext()).isMapMiniPhotos()) {

            mMapView.postInvalidate();

        } else {

            List<TrackPhoto> photoFiles =
                    (Utils.isNull(getTrack()) || Utils.isNull(getTrack().getPhotoFiles())) ?
                            null :
                            new ArrayList<>(getTrack().getPhotoFiles());

            AsyncBitmapLoaderForMapTask bitmapLoaderForMapTask = new AsyncBitmapLoaderForMapTask(photoFiles,
                    mBitmapHashMap, getContext(), loading_photos_progressbar_frame, new OnTaskFinished() {
                @Override public void onTaskCompleted(Track track) {
                    updateTrackDataUI();
                    mMapView.postInvalidate();
                }
                @Override public void onTaskFailed (String errorString) {}

                @Override
                public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {

                }

                @Override
                public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {

                }

                @Override
                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {

                }
            });
            bitmapLoaderForMapTask.executeAsync();

        }
    }

    @Override
    protected void updateGeoLocationMarker() {
    }

    /**
     * Redraws the track data, taking the editor or view path according to the map mode.
     */
    @Override
    public void updateTrackUI() {
        reloadTrackData();
    }

}
