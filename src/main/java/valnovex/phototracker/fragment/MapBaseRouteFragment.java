/*
 * Adds route planning and shared map controls to a map fragment, leaving the drawing of markers
 * and roads to subclasses. A route holds a start point, an end point and ordered stop points.
 * Context menus and setters change it, and rebuildRoutes then asks OSRM for roads on a background
 * thread. The result is stored in the shared Route, saved to Settings on success, and reported
 * through the OnRebuildRoute callback. onCreate restores the saved route, and onCreateView binds
 * the map buttons and hides the progress frames. The mRoute field is shared by the UI thread and
 * the rebuild thread.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.core.view.MenuCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.contextmenu.ContextMenuDialogFragment;
import valnovex.phototracker.maps.OtherTracksSearchCompleted;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.RouteUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Subclasses supply the layout and the map drawing through the abstract hooks. They can override
 * the empty zoom, layer-menu and camera methods where a screen needs them.
 */
public abstract class MapBaseRouteFragment extends MapBaseFragment implements MapRouteSupport {

    private ViewGroup loading_photos_progressbar_frame;      // to avoid findViewById() calls
    private ViewGroup loading_flickr_photos_progressbar_frame;  // to avoid findViewById() calls
    private ViewGroup loading_tracks_progressbar_frame;  // to avoid findViewById() calls
    private ViewGroup loading_poi_progressbar_frame;  // to avoid findViewById() calls
    /**
     * Progress frame shown and hidden by updateLiveProgressUI, which switches to the UI thread.
     */
    private ViewGroup loading_progressbar3_frame;
    private ImageButton center_map_button;
    private ImageButton follow_me_button;
    private ImageButton zoom_in_button;
    private ImageButton zoom_out_button;

    private ViewGroup tracks_button_frame_view;
    private TextView tracks_count_textview;
    private ImageButton sound_button;
    private ImageButton map_layers;

    private View mContainerView;
    /**
     * Starts as an empty Route and is replaced in onCreate by the saved route, if one exists.
     * Other methods read it without locks, both from the UI thread and from the rebuild thread.
     */
    private Route mRoute = new Route();
    /**
     * Holds the POI dialog that is open, so that photo results arriving in onActivityResult can be
     * passed on to it. It is set each time a create or edit dialog is shown.
     */
    private POIChangeDialogFragment mPOIChangeDialogFragment = null;
    /**
     * Explicit reference to the fragment for use inside anonymous classes, where this means the
     * inner object. It is passed as the dialog's target fragment.
     */
    private final MapBaseRouteFragment mThisForCallback = this;
    private OnRebuildRoute mOnRebuildRoutesCallback;
    /**
     * UUIDs of tracks found by the other-tracks search. The tracks button and its count are built
     * from this list.
     */
    private ArrayList<UUID> mResultTrackUUIDs = new ArrayList<>();
    private ImageButton move_camera = null;
    /**
     * Completion handler for the other-tracks search. On success it stores the result, hides the
     * tracks spinner and refreshes the count. On cancellation it changes nothing.
     */
    private final OtherTracksSearchCompleted mOtherTracksSearchCompleted = new OtherTracksSearchCompleted() {
        @Override
        public void onTaskCancelled() {
        }

        @Override
        public void onTaskCompleted(ArrayList<UUID> result) {
            setResultTrackUUIDs(result);
            setVisibility(getLoading_tracks_progressbar_frame(), false);
            updateTracksCountUI();
        }
    };

    protected View getContainerView() {
        return mContainerView;
    }

    protected abstract int getLayoutResourceId();

    @Override
    public abstract void drawRoadUI(boolean isLineOnly);

    @Override
    protected ViewGroup getLoadingFlickrProgressBar() {
        return loading_flickr_photos_progressbar_frame;
    }

    protected ViewGroup getLoading_photos_progressbar_frame() {
        return loading_photos_progressbar_frame;
    }

    protected ViewGroup getLoading_poi_progressbar_frame() {
        return loading_poi_progressbar_frame;
    }

    protected ViewGroup getLoading_tracks_progressbar_frame() {
        return loading_tracks_progressbar_frame;
    }

    protected ArrayList<UUID> getResultTrackUUIDs() {
        return mResultTrackUUIDs;
    }

    protected void setResultTrackUUIDs(ArrayList<UUID> resultTrackUUIDs) {
        mResultTrackUUIDs = resultTrackUUIDs;
    }


    @Override
    public Road nextRoad() {
        if (Utils.isNull(getRoute())) {
            return null;
        }
        Road nextRoad = getRoute().moveNextRoad();

        drawRoadUI(false);

        return nextRoad;
    }

    @Override
    public void moveCameraToRouteRoadUI() {

        if (Utils.isNull(getRoute()) || Utils.isNull(getRoute().getCurrentRoad())) {
            return;
        }
        getAvailableActivity(activity-> {
            activity.runOnUiThread(() -> {
                moveCameraToRouteRoad(getRoute().getCurrentRoad());
            });
        });
    }

    protected void moveCameraToRouteRoad(Road road) {} // may be not needed for some screens

    // --------------------------------------------------------------------
    // Implementation of MapRouteSupport common methods
    // --------------------------------------------------------------------

    @Override
    public void clearRoutes() {
        getRoute().clearRoutes();
    }

    @Override
    public void setRouteFromPoint(GeoPoint point) {
        createRouteObjectIfNeeded();
        mRoute.setRouteFromPoint(point);
        createRouteFromMarker(point);
    }

    protected abstract void createRouteFromMarker(GeoPoint point);

    protected abstract void createStopMarker(GeoPoint point);

    @Override
    public void setRouteToPoint(GeoPoint point) {
        createRouteObjectIfNeeded();
        mRoute.setRouteToPoint(point);
        createRouteToMarker(point);
    }

    protected abstract void createRouteToMarker(GeoPoint point);

    @Override
    public void reverseRoute() {

        if (Utils.isNull(getContext()) ||
            Utils.isNull(mRoute) ||
            Utils.isNull(mRoute.getRouteFromPoint()) ||
            Utils.isNull(mRoute.getRouteToPoint())) {
            onCompleteRebuildRoads(false);
            return;
        }

        // The start point is cloned before it is overwritten, because the next line replaces it
        // with the end point.
        GeoPoint routeFromPoint = mRoute.getRouteFromPoint().clone();

        mRoute.setRouteFromPoint(mRoute.getRouteToPoint());
        mRoute.setRouteToPoint(routeFromPoint);

        // Reverses the list returned by getStopPoints in place. For example, stops A, B, C become
        // C, B, A, so the walk from the new start is unchanged.
        Collections.reverse(mRoute.getStopPoints());

        rebuildRoutes();
    }

    /**
     * Tells the listener, if one is set, that a rebuild has begun. rebuildRoutes calls it before
     * any checks, so every start is followed by a completion report.
     */
    private void onStartRebuildRoute() {
        if (!Utils.isNull(mOnRebuildRoutesCallback)) {
            mOnRebuildRoutesCallback.onRebuildStarting();
        }
    }

    @Override
    public void rebuildRoutes() {

        onStartRebuildRoute();

        if (Utils.isNullVarArgs(getContext(), getRoute())) {
            onCompleteRebuildRoads(false);
            return;
        }

        if (Utils.isNullVarArgs(getRoute().getRouteFromPoint(), getRoute().getRouteToPoint())) {
            onCompleteRebuildRoads(false);
            return;
        }

        // isConnectedWithMessage also tells the user when there is no connection, so this branch
        // needs no message of its own.
        if (!ConnectivityStatus.isConnectedWithMessage(getContext())) {
            onCompleteRebuildRoads(false);
            return;
        }
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the thread, because the fragment may be detached or the
                // route cleared between start and run.
                if (Utils.isNullVarArgs(getContext(), getRoute())) {
                    onCompleteRebuildRoads(false);
                    return;
                }
                OSRMRoadManager roadManager = new OSRMRoadManager(getContext(), StringUtils.EMPTY_STRING);

                // The travel mean comes from the route type currently chosen in Settings, not from
                // the route's own stored type.
                roadManager.setMean(RouteUtils.getRouteMeanByTrackType(Settings.get(getContext()).getCurrentRouteType()));
                // Waypoints are ordered start, stops, end, and null stop points are skipped. For
                // example, start S, stops [P1, null, P2] and end E give [S, P1, P2, E].
                ArrayList<GeoPoint> waypoints = new ArrayList<>();
                if (!Utils.isNull(getRoute().getRouteFromPoint())) {
                    waypoints.add(getRoute().getRouteFromPoint());
                }
                if (!Utils.isNull(getRoute().getStopPoints())) {
                    for (GeoPoint stopPoint: getRoute().getStopPoints()) {
                        if (Utils.isNull(stopPoint)) {
                            continue;
                        }
                        waypoints.add(stopPoint);
                    }
                }
                if (!Utils.isNull(getRoute().getRouteToPoint())) {
                    waypoints.add(getRoute().getRouteToPoint());
                }

                // The route seen before the network call is kept and assigned back once getRoads
                // returns. The result is then written into that object.
                Route routeLocal = getRoute();
                List<Road> roads = ListUtils.createObjectList(roadManager.getRoads(waypoints));
                setRoute(routeLocal);
                // An empty road list or a missing route ends as a failure, and the stored roads
                // are not touched.
                if (ListUtils.isEmpty(roads) || Utils.isNull(getRoute())) {
                    onCompleteRebuildRoads(false);
                }
                else {
                    // If the route already holds correct roads and the first returned road is null
                    // or not STATUS_OK, the existing roads are kept and failure is reported. In
                    // every other case the new roads replace them.
                    if (getRoute().isCorrectRoadsExists() && (!getRoute().isCorrectRoadsExists() || Utils.isNull(roads.get(0)) || roads.get(0).mStatus != Road.STATUS_OK)) {
                        if (getRoute().isCorrectRoadsExists() ) {
                            getRoute().setRouteType(getRoute().getRouteType());
                        }
                        onCompleteRebuildRoads(false);
                    }
                    else {
                        // On success the new roads are stored and the first one is made current.
                        // The route type is recorded from Settings, matching the mean used for the
                        // request.
                        getRoute().setRoads(roads);
                        getRoute().setCurrentRoadIndex(0);
                        getRoute().setRouteType(Settings.get(getContext()).getCurrentRouteType());
                        onCompleteRebuildRoads(true);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Only a successful rebuild is saved to Settings as the current route, so a failed request
     * leaves the saved route as it was. The listener gets true as its second argument here, and
     * onResume passes false.
     */
    protected void onCompleteRebuildRoads(boolean isSuccess) {
        if (isSuccess) {
            Settings.get(getContext()).setCurrentRoute(getRoute());
        }
        if (!Utils.isNull(mOnRebuildRoutesCallback)) {
            mOnRebuildRoutesCallback.onRebuildComplete(isSuccess, true);
        }
    }

    @Override
    public Route getRoute() {
        return mRoute;
    }

    @Override
    public void setRoute(Route route) {
        mRoute = route;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        else if (requestCode == RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP) {
            if (!Utils.isNull(mPOIChangeDialogFragment)) {
                mPOIChangeDialogFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        else if (requestCode == RequestCodes.REQUEST_POI_CHANGE) {
            updateOtherMapDataUI();
        }
        else if (requestCode == RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER ||
                 requestCode == RequestCodes.REQUEST_PHOTO ||
                 requestCode == RequestCodes.REQUEST_ATTACH_PHOTO) {
            if (!Utils.isNull(mPOIChangeDialogFragment)) {
                mPOIChangeDialogFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContainerView = inflater.inflate(getLayoutResourceId(), container, false);

        loading_photos_progressbar_frame = (ViewGroup) mContainerView.findViewById(R.id.loading_photos_progressbar_frame);
        setVisibility(loading_photos_progressbar_frame, false);

        loading_flickr_photos_progressbar_frame = (ViewGroup) mContainerView.findViewById(R.id.loading_flickr_photos_progressbar_frame);
        setVisibility(loading_flickr_photos_progressbar_frame, false);

        loading_tracks_progressbar_frame = (ViewGroup) mContainerView.findViewById(R.id.loading_tracks_progressbar_frame);
        setVisibility(loading_tracks_progressbar_frame, false);

        loading_poi_progressbar_frame = (ViewGroup) mContainerView.findViewById(R.id.loading_poi_progressbar_frame);
        setVisibility(loading_poi_progressbar_frame, false);

        loading_progressbar3_frame = (ViewGroup) mContainerView.findViewById(R.id.loading_progressbar3_frame);
        setVisibility(loading_progressbar3_frame, false);

        center_map_button = (ImageButton) mContainerView.findViewById(R.id.center_map_button);
        center_map_button.setOnClickListener(v -> {
            centerMapOnCurrentLocation();
        });

        follow_me_button = (ImageButton) mContainerView.findViewById(R.id.follow_me_button);
        follow_me_button.setSelected(isFollowMeMap());
        // Toggles follow mode and centres the map only when it turns on. The button's selected
        // state mirrors the new value.
        follow_me_button.setOnClickListener( v -> {
            setFollowMeMap(!isFollowMeMap());
            if (isFollowMeMap()) {
                centerMapOnCurrentLocation();
            }
            follow_me_button.setSelected(isFollowMeMap());
        });

        zoom_in_button = (ImageButton) mContainerView.findViewById(R.id.zoom_in_button);
        zoom_in_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });

        zoom_out_button = (ImageButton) mContainerView.findViewById(R.id.zoom_out_button);
        zoom_out_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });

        map_layers = (ImageButton) mContainerView.findViewById(R.id.map_layers);
        map_layers.setOnClickListener( v -> {
            // Posted so that the button's screen position is read after layout. The menu gets the
            // button's screen top plus 20 dp as its first argument and 2 dp as its second, both
            // converted to pixels.
            map_layers.post(() -> {
                int[] loc = new int[2];
                map_layers.getLocationOnScreen(loc);
                showMapLayersMapMenu(loc[1] + DpToPxAndPxToDpUtils.convertDpToPixel(20), DpToPxAndPxToDpUtils.convertDpToPixel(2));
            });
        });

        // The only control that may be missing from a layout, hence the null check before the
        // listener is attached. Its visibility is set at once from the current mode.
        move_camera = (ImageButton) mContainerView.findViewById(R.id.move_camera);
        updateMoveCameraButtonState();
        if (!Utils.isNull(move_camera)) {
            move_camera.setOnClickListener(v -> {
                moveCameraToContentData();
            });
        }

        tracks_button_frame_view = (ViewGroup) mContainerView.findViewById(R.id.tracks_button_frame_view);
        // Hidden until the other-tracks search returns at least one UUID; see updateTracksCountUI.
        setVisibility(tracks_button_frame_view, false);

        UIUtils.setOnClickListener(tracks_button_frame_view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResultTrackList();
            }
        });

        tracks_count_textview = (TextView) mContainerView.findViewById(R.id.tracks_count_textview);

        sound_button = (ImageButton) mContainerView.findViewById(R.id.sound_button);
        updateSoundButtonUI();
        // The selected state shows the sound setting saved in Settings. A tap flips the stored
        // value and then reads it back for the button.
        sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());

        sound_button.setOnClickListener(v -> {
            Settings.get(getContext()).setSoundOnMap(!Settings.get(getContext()).isSoundOnMap());
            sound_button.setSelected(Settings.get(getContext()).isSoundOnMap());
        });

        return mContainerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Route route = Settings.get(getContext()).getCurrentRoute();
        mRoute = Utils.isNull(route) ? new Route() : route;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On return to the screen, the listener gets a success report with false as its second
        // argument, which differs from the true sent after a real rebuild. It is only sent when
        // both the listener and a route are present.
        if (!Utils.isNullVarArgs(mOnRebuildRoutesCallback, getRoute())) {
            mOnRebuildRoutesCallback.onRebuildComplete(true, false);
        }

        updateGeoLocationMarker();
    }

    protected abstract void updateGeoLocationMarker();

    /**
     * Removes the saved geo-marked location from Settings, then lets the subclass redraw the
     * marker without it.
     */
    private void clearGeoLocationMarker() {
        Settings.get(getContext()).setGeoMarkedLocation(null);
        updateGeoLocationMarker();
    }

    /**
     * In TrackRunningPagerActivity, the result is set and the screen closes. In any other host,
     * the menu is dismissed, the result goes to the calling activity, and the activity is
     * recreated so the new map settings take effect.
     */
    protected void closeSelectMapMenuAndRestart(ContextMenuDialogFragment instance) {
        getAvailableActivity(activity-> {
            if (activity instanceof TrackRunningPagerActivity) {
                setActivityResultOKAndCloseNeedRestart();
            }
            else {
                instance.dismiss();
                setActivityResultOKNeedRestart(TravelTrackerApplication.getActivityByComponentName(activity.getCallingActivity()));
                activity.recreate();
            }
        });
    }

    @Override
    public void updateMoveCameraButtonState() {
        setVisibilityOnUiThread(move_camera, (!Utils.isNull(getTrack())) ||
                (MapModes.START_SCREEN.equals(getMapMode()) && !Utils.isNull(getRoute()) && getRoute().isRoadsExists()) ||
                (MapModes.POI_POINT_EDITOR.equals(getMapMode()) && !Utils.isNull(getPOI())));
    }

    protected void updateSoundButtonUI() {
        // The sound button shows in track view, or while recording an online track; in every other
        // mode it is hidden.
        UIUtils.setVisibility(sound_button, (MapModes.TRACK_VIEW.equals(getMapMode())) ||
                                    (MapModes.TRACK_RECORD.equals(getMapMode()) && !Utils.isNull(getTrack()) && getTrack().isOnline()));
    }

    /**
     * Shows the tracks button only when the search found tracks, and caps the shown count at 99.
     * For example, 150 results display as 99. Errors while formatting are logged, not thrown.
     */
    protected void updateTracksCountUI() {
        if (Utils.isNull(getContext())) {
            return;
        }
        try {
            setVisibility(tracks_button_frame_view, ListUtils.size(getResultTrackUUIDs()) > 0);
            setText(tracks_count_textview, String.format(Locale.getDefault(), getContext().getString(R.string.tracks_count_format), Math.min(ListUtils.size(getResultTrackUUIDs()), 99)));
        } catch (Exception e) {
            Log.e("BaseFragment", "updateTracksCountUI: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    protected void updateLiveProgressUI(boolean isShow) {
        setVisibilityOnUiThread(loading_progressbar3_frame, isShow);
    }

    protected void zoomIn() {} // may not be needed for some map fragments

    protected void zoomOut() {} // may not be needed for some map fragments

    protected void showMapLayersMapMenu(int x, int y) {} // may not be needed for some map fragments

    /**
     * Chooses the camera target by map mode on the UI thread. The start screen uses the current
     * road, track modes use the track, and the POI editor uses the POI. No other map mode has a
     * case, so the camera stays put.
     */
    protected void moveCameraToContentData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (getMapMode()) {
                    case START_SCREEN:
                        // On the start screen the camera moves only when roads were built; a route
                        // with just end points is ignored.
                        if (!Utils.isNull(getRoute()) && getRoute().isRoadsExists()) {
                            moveCameraToRouteRoadUI();
                        }
                        break;
                    case TRACK_VIEW:
                    case TRACK_RECORD:
                    case TRACK_POINTS_EDITOR:
                        moveCameraToTrackData(getTrack(), false, getContext());
                        break;
                    case POI_POINT_EDITOR:
                        posMapToTrackLocation(getPOI(), true);
                }
            }
        });
    }

    protected void moveCameraToTrackData(Track track, boolean isFocusOnTrackPoint, Context context) {
        // may be not needed for some screens
    }

    /**
     * The dialog is shown with this fragment as its target, under REQUEST_POI_CHANGE. When the
     * dialog returns RESULT_OK, onActivityResult refreshes the map data.
     */
    private void showCreatePOIDialog(GeoPoint point) {
        mPOIChangeDialogFragment = POIChangeDialogFragment.newInstance(POIChangeDialogFragment.InputType.NEW, point, null);
        mPOIChangeDialogFragment.setTargetFragment(mThisForCallback, RequestCodes.REQUEST_POI_CHANGE);
        mPOIChangeDialogFragment.show(getParentFragmentManager(), "poi");
    }

    /**
     * Opens the track list for the UUIDs from the last search; nothing happens when the fragment
     * has no context.
     */
    private void showResultTrackList() {

        if (Utils.isNull(getContext())) {
            return;
        }

        Intent intent = TrackListActivity.newIntentTrackList(getResultTrackUUIDs(), getContext());

        getContext().startActivity(intent);
    }

    @Override
    public void showEditPOIDialog(UUID poiUUID) {

        if (Utils.isNull(poiUUID)) {
            return;
        }

        mPOIChangeDialogFragment = POIChangeDialogFragment.newInstance(POIChangeDialogFragment.InputType.EDIT, null, poiUUID);
        mPOIChangeDialogFragment.setTargetFragment(mThisForCallback, RequestCodes.REQUEST_POI_CHANGE);
        mPOIChangeDialogFragment.show(getParentFragmentManager(), "poi");

    }

    /**
     * Setters can run after setRoute(null), so each route change makes sure there is a Route
     * object first.
     */
    private void createRouteObjectIfNeeded() {
        if (Utils.isNull(mRoute)) {
            mRoute = new Route();
        }
    }

    /**
     * The Settings flag decides whether the stop goes where the Route picks as most suitable or is
     * appended. The marker is drawn and roads are rebuilt in either case.
     */
    private void createStopPoint(GeoPoint point) {
        createRouteObjectIfNeeded();
        if (Settings.get(getContext()).isStopPointsSuitablePlace()) {
            mRoute.addStopPointAtMostSuitablePlace(point);
        }
        else {
            mRoute.addStopPoint(point);
        }
        createStopMarker(point);
        rebuildRoutes();
    }

    private void createRouteFromPoint(GeoPoint point) {
        setRouteFromPoint(point);
        rebuildRoutes();
    }

    /**
     * When no start point is set, the current location is requested. Meanwhile the rebuild below
     * runs at once and reports failure for the missing start point. When the location arrives it
     * becomes the start point, gets its marker, and roads are rebuilt a second time.
     */
    private void createRouteToPoint(GeoPoint point) {
        setRouteToPoint(point);

        if (Utils.isNull(mRoute)) {
            return;
        }

        if (Utils.isNull(mRoute.getRouteFromPoint())) {
            TrackUtils.retrieveCurrentLocation(getContext(), new TrackUtils.GeoLocationListener() {
                @Override
                public void onLocationChanged(GeoPoint loc) {
                    // The route may have been cleared while the location request was pending.
                    if (Utils.isNull(mRoute)) {
                        return;
                    }
                    mRoute.setRouteFromPoint(loc);
                    createRouteFromMarker(loc);
                    rebuildRoutes();
                }
            });
        }

        rebuildRoutes();
    }

    /**
     * Popup for a tapped map point offering POI creation, start, end and a stop. Adding a stop is
     * only offered once roads exist, since a stop needs a built route.
     */
    protected void showContextMenuRoute(final GeoPoint point, View anchorView) {
        if (Utils.isNull(point)) {
            return;
        }

        if (Utils.isNull(getContext())) {
            return;
        }
        final MenuBuilder menuBuilder = new MenuBuilder(getContext());
        final MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        inflater.inflate(R.menu.menu_map_common, menuBuilder);

        // Only items already visible are checked; the start, end and POI items are forced visible
        // in case the menu resource hides them.
        for (MenuItem menuItem : menuBuilder.getVisibleItems()) {

            final int id = menuItem.getItemId();

            if (id == R.id.menu_add_poi) {
                menuItem.setVisible(true);
            }
            else if (id == R.id.menu_from_item) {
                menuItem.setVisible(true);
            }
            else if (id == R.id.menu_to_item) {
                menuItem.setVisible(true);
            }
            else if (id == R.id.menu_add_stop_item) {
                menuItem.setVisible(!Utils.isNull(mRoute) && mRoute.isRoadsExists());
            }
        }

        final MenuPopupHelper optionsHelper = new MenuPopupHelper(getContext(), menuBuilder, anchorView);
        optionsHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                final int id = item.getItemId();

                if (id == R.id.menu_add_poi) {
                    showCreatePOIDialog(point);
                }
                else if (id == R.id.menu_from_item) {
                    createRouteFromPoint(point);
                }
                else if (id == R.id.menu_to_item) {
                    createRouteToPoint(point);
                }
                else if (id == R.id.menu_add_stop_item) {
                    createStopPoint(point);
                }
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        optionsHelper.show();
    }

    /**
     * Popup on a stop marker. Removing the stop takes that point out of the route and rebuilds
     * roads without it.
     */
    protected void showContextMenuStopMarker(final GeoPoint point, View anchorView) {
        if (Utils.isNull(point)) {
            return;
        }

        if (Utils.isNull(getContext())) {
            return;
        }
        final MenuBuilder menuBuilder = new MenuBuilder(getContext());
        final MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        inflater.inflate(R.menu.menu_ref_list_short, menuBuilder);

        final MenuPopupHelper optionsHelper = new MenuPopupHelper(getContext(), menuBuilder, anchorView);
        optionsHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                final int id = item.getItemId();

                if (id == R.id.menu_remove_item) {

                    mRoute.removeStopPoint(point);
                    rebuildRoutes();
                }

                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        optionsHelper.show();
    }

    public OnRebuildRoute getOnRebuildRoutesCallback() {
        return mOnRebuildRoutesCallback;
    }

    @Override
    public void setOnRebuildRoutesCallback(OnRebuildRoute callback) {
        mOnRebuildRoutesCallback = callback;
    }

    protected OtherTracksSearchCompleted getOtherTracksSearchCompleted() {
        return mOtherTracksSearchCompleted;
    }

    /**
     * Popup on the geo-location marker. Each choice clears the saved marker once the point has
     * been used, and the remove item only clears it.
     */
    protected void showContextMenuGeoLocationMarker(final GeoPoint point, View anchorView) {
        if (Utils.isNull(point)) {
            return;
        }

        if (Utils.isNull(getContext())) {
            return;
        }
        if (Utils.isNull(getContext())) {
            return;
        }
        final MenuBuilder menuBuilder = new MenuBuilder(getContext());
        final MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        inflater.inflate(R.menu.menu_geo_location, menuBuilder);

        final MenuPopupHelper optionsHelper = new MenuPopupHelper(getContext(), menuBuilder, anchorView);
        optionsHelper.setForceShowIcon(true);
        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                final int id = item.getItemId();

                if (id == R.id.menu_from_item) {
                    createRouteFromPoint(point);
                    clearGeoLocationMarker();
                }
                else if (id == R.id.menu_to_item) {
                    createRouteToPoint(point);
                    clearGeoLocationMarker();
                }
                else if (id == R.id.menu_add_stop_item) {
                    createStopPoint(point);
                    clearGeoLocationMarker();
                }
                else if (id == R.id.menu_remove_item) {
                    clearGeoLocationMarker();
                }

                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        optionsHelper.show();
    }

}
