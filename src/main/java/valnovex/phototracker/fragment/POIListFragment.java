/*
 * Shows a pull-to-refresh, searchable list of points of interest (POIs) from the local POI
 * database, in one of three modes: the current user's POIs, friends' POIs, or a single POI named
 * by the arguments or by a notification. onCreate reads the mode and target POI from the
 * arguments, and onCreateView builds the toolbar and list and calls reloadListHolder.
 * reloadListHolder fills POIListAdapter from the database and re-applies any search query, and a
 * pull to refresh downloads from the server through SyncDownloadTask, then reloads. Each
 * POIListHolder row offers photo, attachment, description, placement, access, share, report,
 * upload and delete actions. Actions that open another activity first record the row's POI in
 * mCurrentPOIUUID, because onActivityResult uses it to find which POI to update. That UUID and the
 * pending camera file name are kept in onSaveInstanceState.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.activity.POIEditPointMapActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.flickr.FlickrRunAuthHelper;
import valnovex.phototracker.googlephotos.GooglePhotosAuthTokenTask;
import valnovex.phototracker.googlephotos.GooglePhotosRunAuthHelper;
import valnovex.phototracker.mailru.MailRURunAuthHelper;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.MenuHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.simpletooltip.SimpleTooltipUtils;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.CameraUtils;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DecimalUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MediaScannerUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.POIUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKRunAuth;

public class POIListFragment extends BaseFragment {

    private static final String TAG = "POIListFragment";

    /**
     * Argument key for an owner filter. When it is present, onCreate uses it as mFilterUserUUID
     * instead of taking the owner from the scrolled-to POI; newInstance does not set it.
     */
    private static final String    EXTRA_USER_UUID               = "EXTRA_USER_UUID";
    /**
     * Public argument keys written by newInstance: the list mode, a POI to show and scroll to, and
     * a notification to clear whose POI also becomes the filter.
     */
    public  static final String    EXTRA_POI_LIST_MODE           = "EXTRA_POI_LIST_MODE";
    public  static final String    EXTRA_POI_UUID                = "EXTRA_POI_UUID";
    public  static final String    EXTRA_NOTIFICATION_UUID       = "EXTRA_NOTIFICATION_UUID";
    /**
     * Saved-state keys for the POI an action is working on and for the photo file the camera is
     * writing; both are restored in onCreate after recreation.
     */
    private static final String    EXTRA_CURRENT_POI_UUID        = "EXTRA_CURRENT_POI_UUID";
    private static final String    EXTRA_CURRENT_PHOTO_FILE      = "EXTRA_CURRENT_PHOTO_FILE";
    /**
     * Result extras handed back to the host activity. The map button sets only the position, while
     * the route button sets both keys to the same TrackLocation, so a route can be told apart from
     * a plain show-on-map.
     */
    public static final String     EXTRA_POS_TRACK_LOCATION      = "EXTRA_POS_TRACK_LOCATION";
    public static final String     EXTRA_ROUTE_TO_TRACK_LOCATION = "EXTRA_ROUTE_TO_TRACK_LOCATION";

    /**
     * Picks the data source in reloadListHolder (getMyPOIs, getFriendPOIs or a single POI by
     * mFilterPOIUUID), the download type in startRefreshing and the title in updateTitleUI.
     * onCreate falls back to MY_POIS when the argument is missing.
     */
    public enum Modes {
        MY_POIS,      // default
        FRIEND_POIS,
        CUSTOM_POI
    }

    /**
     * Null until onCreate reads the arguments; reloadListHolder returns without loading anything
     * while it is null.
     */
    Modes                 mMode;
    private Toolbar       top_toolbar;
    private CircleImageView title_avatar_image_view;
    private TextView      title_text_view;
    private SwipeRefreshLayout swipe_refresh_layout;
    private RecyclerView  recycler_view;
    private ViewGroup     bottom_totals_frame;
    private TextView      count_text_view;
    private POIListAdapter mAdapter;
    // masters (contexts)
    private UUID          mCurrentPOIUUID = null;  // it is mostly to pass current holder POI to update method when modal TrackImagesPagerActivity is finished
    /**
     * Row the list is positioned on by posListHolderToCurrentPOI. onCreate takes it from the
     * current POI, and the Sync completion handlers reset it to the current POI so the list
     * returns to the row that started the sync.
     */
    private UUID          mScrollToPOIUUID = null;
    /**
     * Owner whose POIs a refresh downloads and whose name and avatar the title shows in the friend
     * modes. In MY_POIS, updateTitleUI overwrites it with the current user's UUID before any
     * refresh can run.
     */
    private UUID          mFilterUserUUID = null;
    /**
     * The single POI shown in CUSTOM_POI mode and downloaded by startRefreshing. It comes from the
     * notification or from EXTRA_POI_UUID; the latter is assigned afterwards, so it wins when both
     * are given.
     */
    private UUID          mFilterPOIUUID  = null;
    /**
     * Owner record looked up by updateTitleUI for the friend modes; it is cleared at the start of
     * every title update, so it stays null when the owner is not stored locally.
     */
    private User          mFilterFriendUser;
    private ViewGroup     container_frame;
    private SearchView    mSearchView;
    private String mCurrentPhotoFileName;
    /**
     * Passed as the target fragment of the camera-app dialog, so the dialog's result reaches this
     * fragment's onActivityResult under REQUEST_DIALOG_PHOTO_DEFAULT_APP.
     */
    private POIListFragment mThisForCallback = this;
    POIListFragment thisFragmentForCallback = this;

    /**
     * Opens the image picker with REQUEST_ATTACH_PHOTO. The REQUEST_ATTACH_PHOTO case in
     * onActivityResult adds the picked images to the POI in mCurrentPOIUUID, which the row menu
     * sets before calling here.
     */
    private void attachPhotos() {
        getAvailableActivity(
                activity -> AttachmentsHelper.browseImageFiles(activity, RequestCodes.REQUEST_ATTACH_PHOTO, true)
        );
    }

    /**
     * mSearchView stays null until onCreateOptionsMenu has run, hence the guard. An expanded view
     * is iconified; one that is already collapsed is left alone.
     */
    private void closeSearchView() {
        if(Utils.isNull(mSearchView)) {
            return;
        }
        if( ! mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        }
    }

    /**
     * Moving a POI is a pro feature; other builds get the upgrade dialog and no activity is
     * started. The result code is not matched by any case in onActivityResult, so it falls to the
     * default branch, super.onActivityResult.
     */
    private void editPOIPoint() {
        if( ! ProtectUtils.isProLegalVersion(getContext())) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // The POI to move is whatever mCurrentPOIUUID holds when the activity becomes
                // available, which the row menu sets just before calling editPOIPoint.
                Intent intent = POIEditPointMapActivity.newIntent(POIListFragment.this.getContext(), mCurrentPOIUUID);
                activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_EDIT_POI_POINT);
            }
        });
    }

    /**
     * Registers login callbacks with VKRunAuth each time the view is created. The VK branch of the
     * photo-cloud setup later calls launch(), and the outcome comes back through these callbacks
     * rather than through onActivityResult.
     */
    private void initVKAuth() {
      getAvailableActivity(
            new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                  VKRunAuth.get().init(
                          activity,
                          new VKRunAuth.onCallback() {
                            @Override
                            public void onLogin(String token) {
                              // A successful login stores the token and refreshes the title
                              // through updateUI. A failed login stores an empty token and leaves
                              // the UI unchanged.
                              TravelTrackerApplication.updateVKAccessToken(token, POIListFragment.this.getContext());
                              POIListFragment.this.updateUI();
                            }

                            @Override
                            public void onLoginFailed() {
                              TravelTrackerApplication.updateVKAccessToken(StringUtils.EMPTY_STRING, POIListFragment.this.getContext());
                            }
                          }
                  );
                }
            }
      );
    }

    /**
     * Any UUID may be null. onCreate treats a null mode as MY_POIS and skips the notification and
     * POI handling when their UUIDs are null.
     */
    public static POIListFragment newInstance(POIListFragment.Modes mode, UUID poiUUID, UUID notificationUUID) {
        Bundle args = new Bundle();

        POIListFragment poiListFragment = new POIListFragment();

        args.putSerializable(EXTRA_POI_LIST_MODE, mode);
        args.putSerializable(EXTRA_POI_UUID, poiUUID);
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUUID);

        poiListFragment.setArguments(args);

        return poiListFragment;
    }

    /**
     * Chooses how to start the camera. With the system photo app set, the package is null. With
     * several apps allowed, or no default package saved, the user picks one in a dialog. Otherwise
     * the saved default package is used. For example, system app off, multi-apps off and a saved
     * package name means startTakePhoto gets that name directly.
     */
    private void onPhotoButton() {
        if(Settings.get(getContext()).isSystemPhotoApp() ) {
            startTakePhoto(null);
        }
        else {
            if(Settings.get(getContext()).isMultiPhotoApps() ||
               StringUtils.isNullOrBlank(Settings.get(getContext()).getPhotoDefaultApp())) {
                startSelectingPhotoApp();
            }
            else {
                startTakePhoto(Settings.get(getContext()).getPhotoDefaultApp());
            }
        }
    }

    /**
     * Looks up the target row's position now, from the adapter's current list, but posts the
     * scroll so it runs after the RecyclerView has laid out. getAdapterPositionByPOIUUID returns 0
     * for an unknown POI, so a missing target scrolls to the top.
     */
    private void posListHolderToCurrentPOI() {
        if(Utils.isNull(mScrollToPOIUUID)) {
            return;
        }

        final int adapterPosition = mAdapter.getAdapterPositionByPOIUUID(mScrollToPOIUUID);

        recycler_view.post(() -> {
            if(Utils.isNull(recycler_view.getLayoutManager())) {
                return;
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager)recycler_view.getLayoutManager();
            // Puts the target row at the top edge, 1 pixel in.
            layoutManager.scrollToPositionWithOffset(adapterPosition, 1);
        });

    }
    private void reloadListHolder() {
        reloadListHolder(false);
    }

    /**
     * Rebuilds the adapter's data from the local database for the current mode, on the UI thread.
     * In CUSTOM_POI mode, a POI missing locally leaves the list empty and, when
     * startRefreshIfEmpty is true, starts a download. The download's completion calls the
     * no-argument overload (false), so a POI still missing after the download does not start
     * another one.
     */
    private void reloadListHolder(boolean startRefreshIfEmpty) {
        if(Utils.isNull(mMode)) {
            return;
        }
        getAvailableActivity(
                activity -> activity.runOnUiThread(
                        () -> {
                            User user = CurrentUser.get(getContext()).getCurrentUser();

                            List<POI> pois = null;
                            switch (mMode) {
                                case MY_POIS: {
                                    pois = POIDbHelper.get(getContext()).getMyPOIs();
                                    break;
                                }
                                case FRIEND_POIS: {
                                    pois = POIDbHelper.get(getContext()).getFriendPOIs();
                                    break;
                                }
                                case CUSTOM_POI: {
                                    // Starts as an empty list, so the adapter gets an empty list
                                    // rather than null when the single POI is not stored locally.
                                    pois = new ArrayList<>();
                                    POI poi = POIDbHelper.get(getContext()).getActivePOIById(mFilterPOIUUID);
                                    if(Utils.isNull(poi)) {
                                        if(startRefreshIfEmpty) {
                                            startRefreshing();
                                        }
                                    }
                                    else {
                                        pois = ListUtils.createSingeObjectList(poi);
                                    }
                                    break;
                                }
                            }

                            // Resets both the shown and the source lists to the new data, which
                            // drops any earlier filter result.
                            mAdapter.setPOIs(pois);
                            // A non-blank query in the search box is applied again to the fresh
                            // data. The filter's publishResults then notifies the adapter and
                            // updates the count itself; otherwise the adapter is notified directly
                            // here.
                            if(     ! Utils.isNull(mSearchView) &&
                                    ! Utils.isNull(mSearchView.getQuery()) &&
                                    ! StringUtils.isNullOrBlank(mSearchView.getQuery().toString())) {
                                mAdapter.getFilter().filter(mSearchView.getQuery());
                            }
                            else {
                                mAdapter.notifyDataSetChanged();
                            }

                            recycler_view.smoothScrollToPosition(0);

                            // Counts the shown list. When a filter is running, its publishResults
                            // updates the count again once the filtered list is in place.
                            updateTotalsUI();
                        }
                )
        );
    }

    /**
     * Shows the spinner unless a refresh is already showing it, then downloads in the background.
     * CUSTOM_POI downloads just mFilterPOIUUID; the other modes download POIs for mFilterUserUUID,
     * with a null POI filter.
     */
    private void startRefreshing() {
        if( ! Utils.isNull(swipe_refresh_layout) && ! swipe_refresh_layout.isRefreshing()) {
            setRefreshingOnUiThread(swipe_refresh_layout, true);
        }

        SyncDownloadTask task;
        task = new SyncDownloadTask(
                Modes.CUSTOM_POI.equals(mMode) ? SyncDownloadTask.DownloadTypes.CUSTOM_POI : SyncDownloadTask.DownloadTypes.POIS,
                mFilterUserUUID,
                null,
                Modes.CUSTOM_POI.equals(mMode) ? mFilterPOIUUID : null,
                true,
                null,
                getContext(),
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport trackPhoto) {
                        // Reloads from the database, which now holds the downloaded data, and then
                        // hides the spinner.
                        reloadListHolder();
                        if(!Utils.isNull(swipe_refresh_layout)) {
                            setRefreshingOnUiThread(swipe_refresh_layout, false);
                        }
                    }

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {}

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {}

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {}

                    @Override
                    public void onTaskFailed(String message) {}
                }
        );
        task.executeAsync();
    }

    /**
     * Collapses an open search view so that no query is left expanded after the fragment leaves
     * its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        closeSearchView();
    }

    /**
     * Works out the mode, the POI filter, the scroll target and the owner filter from the
     * arguments and any saved state. Without arguments it returns early and mMode stays null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Utils.isNull(getArguments())) {
            return;
        }

        // Saved values are restored first. The POI from the arguments below becomes the current
        // POI only on a fresh start, which keeps the camera target (code 100) across recreation
        // of the fragment.
        if( ! Utils.isNull(savedInstanceState)) {
            setCurrentPhotoFileName(savedInstanceState.getString(EXTRA_CURRENT_PHOTO_FILE));
            setCurrentPOIUUID((UUID)savedInstanceState.getSerializable(EXTRA_CURRENT_POI_UUID));
        }

        mMode = (Modes) getArguments().getSerializable(EXTRA_POI_LIST_MODE);
        if(Utils.isNull(mMode)) {
            mMode = Modes.MY_POIS;
        }

        UUID notificationUUID = null;
        if( ! Utils.isNull(getArguments())) {
            notificationUUID = (UUID) getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
        }
        // Opening from a notification clears that notification. If it names a POI, that POI
        // becomes the filter.
        if( ! Utils.isNull(notificationUUID)) {
            Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUUID);
            NotificationHelper.clearNotification(notification, getContext());
            if( ! Utils.isNull(notification.getPOIUUID())) {
                // This sets the CUSTOM_POI filter and, on a fresh start, the current POI to the
                // notification's POI.
                mFilterPOIUUID = notification.getPOIUUID();
                if(Utils.isNull(savedInstanceState)) {
                    setCurrentPOIUUID(mFilterPOIUUID);
                }
            }
        }

        // An explicit POI argument is processed after the notification, so it replaces the
        // notification's POI as the filter.
        UUID poiUUID = (UUID) getArguments().getSerializable(EXTRA_POI_UUID);
        if( ! Utils.isNull(poiUUID)) {
            mFilterPOIUUID = poiUUID;
            if(Utils.isNull(savedInstanceState)) {
                setCurrentPOIUUID(poiUUID);
            }
        }
        // After recreation, or when neither argument names a POI, this is the POI restored from
        // saved state, or null.
        mScrollToPOIUUID = getCurrentPOIUUID(); // scroll to this POI after the list is reloaded
        // reset
        mFilterUserUUID = null;

        UUID userUUID = (UUID) getArguments().getSerializable(EXTRA_USER_UUID);
        if( ! Utils.isNull(userUUID)) {
            mFilterUserUUID = userUUID;
        }
        else {
            // With no owner argument in CUSTOM_POI mode, the owner comes from the locally stored
            // scroll-target POI. If that POI is not yet stored, the owner stays null and the title
            // keeps the generic friend title.
            if(Modes.CUSTOM_POI.equals(mMode)) {
                if( ! Utils.isNull(mScrollToPOIUUID)) {
                    POI scrollPOI = POIDbHelper.get(getContext()).getActivePOIById(mScrollToPOIUUID);
                    if( ! Utils.isNull(scrollPOI)) {
                        mFilterUserUUID = scrollPOI.getUserUUID();
                    }
                }
            }
        }
    }

    /**
     * Inflates the filter menu and wires its SearchView to the adapter's filter. Any exception is
     * logged, and the steps after the failing one are skipped.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_filter, menu);
            if(Utils.isNull(getContext()) || ! isAdded()) {
                return;
            }
            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            // Kept in a field so reloadListHolder can re-apply the current query and
            // closeSearchView can collapse the view.
            mSearchView = (SearchView) searchItem.getActionView();
            getAvailableActivity(
                    activity -> mSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()))
            );
            // to have width auto
            top_toolbar.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (Utils.isNull(mSearchView)) {
                                return;
                            }
                            mSearchView.setMaxWidth(top_toolbar.getWidth());
                        }
                    }
            );
            mSearchView.setOnQueryTextListener(
                    new SearchView.OnQueryTextListener() {
                        @Override
                        public boolean onQueryTextChange(String newText) {
                            // Filters on every keystroke. Returning false leaves SearchView's
                            // default handling (suggestions, or the search intent on submit) in
                            // place.
                            mAdapter.getFilter().filter(newText);
                            return false;
                        }

                        @Override
                        public boolean onQueryTextSubmit(String query) {
                            mAdapter.getFilter().filter(query);
                            return false;
                        }
                    }

            );
            // to reset list if search is done
            ImageView closeButton = mSearchView.findViewById(R.id.search_close_btn);
            // Clearing the query without submitting fires onQueryTextChange with an empty string.
            // performFiltering then returns the full source list, and the view is collapsed.
            closeButton.setOnClickListener(
                    view -> {
                        mSearchView.setQuery("",false);
                        mSearchView.onActionViewCollapsed();
                    }
            );
        }
        catch (Exception e) {
            Log.e(TAG, "onCreateOptionsMenu: "+e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
        }
    }

    /**
     * Builds the toolbar, title and list, resets the mode's POI counter setting, and clears the
     * launching notification again. It then loads the list, allowing a download when a CUSTOM_POI
     * is missing, and positions it on the target POI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);  // to show toolbar menu
        View v = inflater.inflate(R.layout.fragment_poi_list, container, false);
        // fix toolbar
        resetTitleAndAddBackButton(v, R.id.top_toolbar);
        top_toolbar = (Toolbar) v.findViewById(R.id.top_toolbar);
        title_avatar_image_view = (CircleImageView)v.findViewById(R.id.title_avatar_image_view);
        title_text_view = (TextView)v.findViewById(R.id.title_text_view);

        // reset notification flag if any
        if(Modes.MY_POIS.equals(mMode)) {
            POIUtils.updateMyPOIListCounterSetting(getContext());
        }
        else if(Modes.FRIEND_POIS.equals(mMode)) {
            POIUtils.updateFriendPOIListCounterSetting(getContext());
        }

        UUID notificationUUID = null;
        if( ! Utils.isNull(getArguments())) {
            notificationUUID = (UUID) getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
        }
        if( ! Utils.isNull(notificationUUID)) {
            Notification notification = NotificationDbHelper.get(getContext()).getNotification(notificationUUID);
            NotificationHelper.clearNotification(notification, getContext());
        }
        // Runs before any refresh can start, because in MY_POIS mode it is what sets
        // mFilterUserUUID to the current user for startRefreshing.
        updateTitleUI();
        swipe_refresh_layout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        // A manual pull runs the same download as an empty CUSTOM_POI load.
        swipe_refresh_layout.setOnRefreshListener(
                () -> {
                    startRefreshing();
                }
        );
        recycler_view = (RecyclerView) v.findViewById(R.id.recycler_view);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // Needs an activity context; posListHolderToCurrentPOI skips the scroll while no
                // layout manager is set.
                recycler_view.setLayoutManager(new LinearLayoutManager(activity));
            }
        });
        recycler_view.addOnScrollListener(
                new RecyclerView.OnScrollListener () {

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                }
        );

        bottom_totals_frame = (ViewGroup) v.findViewById(R.id.bottom_totals_frame);
        count_text_view = (TextView) v.findViewById(R.id.count_text_view);

        // The adapter is created once per fragment instance and keeps its lists between view
        // creations.
        if(Utils.isNull(mAdapter)) {
            mAdapter = new POIListAdapter();
            recycler_view.setAdapter(mAdapter);
        }

        // Passing true lets a CUSTOM_POI that is not yet stored locally trigger a download when
        // the fragment opens.
        reloadListHolder(true);
        posListHolderToCurrentPOI();

        container_frame = (ViewGroup) v.findViewById(R.id.container_frame);

        // VK auth
        initVKAuth();

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_search) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Results other than RESULT_OK are ignored in every case, including a cancelled camera, whose
     * file name is left as it was. Cases that change a POI find it through mCurrentPOIUUID and end
     * with reloadListHolder.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 200: {  // Mail Ru auth
                // Saves the returned refresh token and uid on the current user, both locally and
                // by upload, when the token is not blank and a user is signed in.
                String refreshToken = data.getStringExtra("refresh_token");
                String uid = data.getStringExtra("uid");

                if( ! StringUtils.isNullOrBlank(refreshToken)) {
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    if( ! Utils.isNull(currentUser)) {
                        currentUser.setMailRURefreshToken(refreshToken);
                        currentUser.setMailRUUid(uid);
                        UserDbHelper.get(getContext()).update(currentUser);
                        CurrentUser.get(getContext()).uploadCurrentUser();
                        reloadListHolder();
                    }
                }
                break;
            }
            // Saves the chosen cloud type on the current user, reloads and uploads that user, then
            // starts the login for the chosen cloud. VK uses the callbacks registered in
            // initVKAuth; Mail.ru, Flickr and Google Photos start their own flow with the
            // activity.
            case RequestCodes.REQUEST_PHOTO_CLOUD_TYPE: { // photo cloud setup
                if(Utils.isNull(data) || Utils.isNull(data.getExtras())) {
                    return;
                }
                getAvailableActivity(
                        activity -> {
                            if (data.getExtras().containsKey("PhotoCloudType")) {
                                User currentUser = CurrentUser.get(getContext()).getCurrentUser();

                                if (!Utils.isNull(currentUser)) {
                                    currentUser.setPhotoCloudType((User.PhotoCloudTypes) data.getExtras().getSerializable("PhotoCloudType"));
                                    UserDbHelper.get(getContext()).update(currentUser);
                                    CurrentUser.get(getContext()).forceToReload();
                                    CurrentUser.get(getContext()).uploadCurrentUser();
                                    switch (currentUser.getPhotoCloudType()) {
                                        case VK: {
                                            VKRunAuth.get().launch();
                                            break;
                                        }
                                        case MAIL_RU: {
                                            MailRURunAuthHelper.run(activity);
                                            break;
                                        }
                                        case FLICKR: {
                                            FlickrRunAuthHelper.run(activity);
                                            break;
                                        }
                                        case GOOGLE_PHOTOS: {
                                            GooglePhotosRunAuthHelper.run(activity);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                );
                break;
            }
            case RequestCodes.REQUEST_CODE_FLICKR_AUTH: {
                // Stores the token and its secret together. Nothing is saved when the token is
                // blank, even if a secret was returned.
                String token = data.getStringExtra("phototracker.flickr.accces_token");
                String tokenSecret = data.getStringExtra("phototracker.flickr.accces_token_secret");
                if( ! StringUtils.isNullOrBlank(token)) {
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    if( ! Utils.isNull(currentUser)) {
                        currentUser.setFlickrAccessToken(token);
                        currentUser.setFlickrAccessTokenSecret(tokenSecret);
                        UserDbHelper.get(getContext()).update(currentUser);
                        CurrentUser.get(getContext()).uploadCurrentUser();
                        reloadListHolder();
                    }
                }
                break;
            }
            case 300: {
                // Google Photos
                String code = data.getStringExtra("google_photos.code");
                if(StringUtils.isNullOrBlank(code)) {
                    MessageUtils.showMessageBox(
                            getString(R.string.app_error_title),
                            getString(R.string.google_photos_invalid_refresh_token) + "\n" + data.getStringExtra("google_photos.error_description"),
                            R.mipmap.ic_error,
                            getContext());
                    return;
                }

                new GooglePhotosAuthTokenTask(
                        code,
                        getContext(),
                        new GooglePhotosAuthTokenTask.OnAuthCompleted() {
                            @Override
                            public void onCompleted(String refreshToken) {
                                if( ! StringUtils.isNullOrBlank(refreshToken)) {
                                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                                    if( ! Utils.isNull(currentUser)) {
                                        UserHelper.setGooglePhotosRefreshToken(currentUser, refreshToken);
                                        UserDbHelper.get(getContext()).update(currentUser);
                                        CurrentUser.get(getContext()).uploadCurrentUser();
                                        reloadListHolder();
                                    }
                                }
                            }

                            @Override
                            public void onFailed(String message) {}
                        }
                ).executeAsync();

                break;
            }
            case RequestCodes.REQUEST_PHOTO: {
                // Posted to a Handler on the current thread's looper, so the work runs after
                // onActivityResult returns.
                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The camera was told to write to this file in takePhoto. If it
                                // does not exist, the pending name is cleared and no photo is
                                // added.
                                File newPhotoFile = FileUtils.getPhotoFile(getCurrentPhotoFileName(), getContext());
                                if(Utils.isNull(newPhotoFile) || ! newPhotoFile.exists()) {
                                    setCurrentPhotoFileName(null);
                                    return;
                                }

                                POI poi = POIDbHelper.get(getContext()).getActivePOIById(getCurrentPOIUUID());
                                if(Utils.isNull(poi)) {
                                    return;
                                }

                                // The new photo is tagged with the POI's own location, added to
                                // the POI's photo list, saved, and passed to the media scanner so
                                // other apps can see it.
                                TrackPhoto trackPhoto = new TrackPhoto(getCurrentPhotoFileName(), poi.getTrackLocation());
                                poi.getPhotoFiles().add(trackPhoto);
                                POIDbHelper.get(getContext()).update(poi);
                                MediaScannerUtils.scanFileMedia(newPhotoFile.getAbsolutePath(), getContext());
                                reloadListHolder();
                            }
                        }
                );
                break;
            }
            case RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER: {
                POI poi = POIDbHelper.get(getContext()).getActivePOIById(getCurrentPOIUUID());
                if(Utils.isNullVarArgs(poi, data)) {
                    return;
                }

                // The pager returns the photo list as the user left it, for example after deleting
                // pictures, and it replaces the POI's list as a whole.
                List<TrackPhoto> photoFiles = TrackImagesPagerActivity.getTrackPhotos(data);
                poi.setPhotoFiles(photoFiles);
                POIDbHelper.get(getContext()).update(poi);
                reloadListHolder();
                break;
            }
            case RequestCodes.REQUEST_ATTACH_PHOTO: {
                // Attached photo
                if (Utils.isNull(data)) {
                    return;
                }
                POI poi = POIDbHelper.get(getContext()).getActivePOIById(getCurrentPOIUUID());
                if(Utils.isNull(poi)) {
                    return;
                }
                // A multi-selection arrives as ClipData and a single pick as getData; ClipData
                // takes precedence. Each image is attached at the POI's coordinates, with
                // longitude passed first to TrackLocation.
                if( ! Utils.isNull(data.getClipData())) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        ClipData.Item item = data.getClipData().getItemAt(i);
                        if( ! Utils.isNull(item)) {
                            TrackUtils.attachPhotoFile(poi.getPhotoFiles(), item.getUri(), new TrackLocation(poi.getLongitude(), poi.getLatitude()), getContext());
                        }
                    }
                } else if( ! Utils.isNull(data.getData())) {
                    Uri uri = data.getData();
                    TrackUtils.attachPhotoFile(poi.getPhotoFiles(), uri, new TrackLocation(poi.getLongitude(), poi.getLatitude()), getContext());
                }
                POIDbHelper.get(getContext()).update(poi);
                reloadListHolder();
                break;
            }
            // ------------------------------ CAMERA APP SELECTION ---------------
            case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP: {
                if (Utils.isNull(data) || Utils.isNull(data.getExtras())) {
                    return;
                }
                if (data.getExtras().containsKey("CAMERA_APP_PACKAGE_NAME")) {
                    startTakePhoto(data.getExtras().getString("CAMERA_APP_PACKAGE_NAME"));
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps the working POI and the pending camera file, so a camera or pager result can still be
     * applied after the process or the fragment has been recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_CURRENT_POI_UUID, getCurrentPOIUUID());
        outState.putString(EXTRA_CURRENT_PHOTO_FILE, getCurrentPhotoFileName());
        super.onSaveInstanceState(outState);
    }

    /**
     * Takes a photo into the pictures directory. Once the camera has been started, the callback
     * records the file name both in the field, which onSaveInstanceState saves, and in the
     * arguments, creating the argument bundle if the fragment has none.
     */
    private void startTakePhoto(String appPackageName) {
        getAvailableActivity(
                activity -> takePhoto(
                                activity,
                                BitmapUtils.BitmapSourceTypes.PICTURES_DIRECTORY,
                                appPackageName,
                                new OnTakingPhoto() {
                                    @Override
                                    public void onStartingTakePhoto(String photoName) {
                                        POIListFragment.this.setCurrentPhotoFileName(photoName);
                                        if(Utils.isNull(getArguments())) {
                                            POIListFragment.this.setArguments(new Bundle());
                                        }
                                        getArguments().putString(EXTRA_CURRENT_PHOTO_FILE, photoName);
                                    }
                                }
                )
        );
    }

    /**
     * Needs a context and storage permission; without them it returns without starting anything.
     * It creates a fresh file name and passes the file's content URI as EXTRA_OUTPUT, so the
     * camera writes the full-size image there. Any exception, for example no app handling the
     * intent, falls back to the camera-app picker.
     */
    private void takePhoto(Activity activity, BitmapUtils.BitmapSourceTypes type, String appPackageName, OnTakingPhoto onTakingPhoto) {
        if(Utils.isNull(getContext())) {
            return;
        }
        if( ! PermissionsHelper.checkStoragePermissions(activity)) {
            return ;
        }
        try {
            // The system-app setting wins over any package passed in: a null package is used in
            // that case.
            Intent intent = CameraUtils.getCameraIntent(Settings.get(getContext()).isSystemPhotoApp() ? null : appPackageName);
            String photoFileName = Track.getNewPhotoFileName();
            File photoFile = BitmapUtils.getFile(photoFileName, type, activity);
            if(Utils.isNull(photoFile)) {
                return;
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, GenericFileProvider.getUriForFile(activity, photoFile));
            activity.startActivityForResult(intent, RequestCodes.REQUEST_PHOTO);
            // notify that we really are starting to take a photo
            if( ! Utils.isNull(onTakingPhoto)) {
                onTakingPhoto.onStartingTakePhoto(photoFileName);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "takePhoto: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
            startSelectingPhotoApp();
        }
    }

    private void startSelectingPhotoApp() {
        getAvailableActivity(
                activity -> {
                    SelectCameraAppDialogFragment cameraAppDialogFragment = new SelectCameraAppDialogFragment(true);
                    // this is for POIListFragment but not for activity
                    cameraAppDialogFragment.setTargetFragment(mThisForCallback, RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP);
                    cameraAppDialogFragment.show(activity.getSupportFragmentManager(), "CAMERA_APP_PACKAGE_NAME");
                }
        );
    }

    /**
     * Sets the title and avatar for the mode. MY_POIS shows the fixed title and the current user's
     * avatar, and points mFilterUserUUID at that user. The friend modes show the owner's full name
     * (coalesced with the plain name) and avatar when mFilterUserUUID resolves to a stored user;
     * otherwise they show the generic title and hide the avatar.
     */
    private void updateTitleUI() {
        mFilterFriendUser = null;
        switch (mMode) {
            case MY_POIS: {
                UIUtils.setText(title_text_view, R.string.menu_poi_list);

                final User user = CurrentUser.get(getContext()).getCurrentUser();
                if( ! Utils.isNull(user)) {
                    mFilterUserUUID = user.getUUID();
                }

                title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(user, getContext()));
                UIUtils.setVisibility(title_avatar_image_view, true);
                // The listener captures the user read at this moment; with no signed-in user, the
                // click does nothing.
                UIUtils.setOnClickListener(
                        title_avatar_image_view,
                        view -> {
                            if(Utils.isNull(user)) {
                                return;
                            }
                            getAvailableActivity(
                                    activity -> activity.startActivity(UserInfoActivity.newIntent(user, getContext()))
                            );
                        }
                );
                break;
            }
            case FRIEND_POIS:
            case CUSTOM_POI: {
                UIUtils.setText(title_text_view, R.string.menu_friend_pois);
                UIUtils.setVisibility(title_avatar_image_view, false);
                if (!Utils.isNull(mFilterUserUUID)) {
                    mFilterFriendUser = UserDbHelper.get(getContext()).getUserById(mFilterUserUUID);
                    if( ! Utils.isNull(mFilterFriendUser)) {
                        UIUtils.setText(title_text_view, StringUtils.coalesce(mFilterFriendUser.getFullName(), mFilterFriendUser.getName()));
                        title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(mFilterFriendUser, getContext()));
                        UIUtils.setVisibility(title_avatar_image_view, true);
                        UIUtils.setOnClickListener(
                                title_avatar_image_view,
                                view -> {
                                    if(Utils.isNull(mFilterFriendUser)) {
                                        return;
                                    }
                                    getAvailableActivity(
                                            activity -> activity.startActivity(UserInfoActivity.newIntent(mFilterFriendUser, getContext()))
                                    );
                                }
                        );
                    }
                }
                break;
            }
        }

    }

    /**
     * Shows how many POIs are currently listed, which is the filtered count while a search is
     * active. It runs on the UI thread because publishResults and holder actions also call it.
     */
    private void updateTotalsUI() {
        getAvailableActivity(
                activity -> activity.runOnUiThread(
                        () -> {
                            UIUtils.setText(count_text_view, String.valueOf(ListUtils.size(mAdapter.getPOIs())));
                        }
                )
        );
    }

    /**
     * Refreshes the title before the base class update, for example after a VK login.
     */
    @Override
    public void updateUI() {
        updateTitleUI();
        super.updateUI();
    }

    /**
     * One list row. Its listeners are wired once in the constructor and read mPOI when clicked, so
     * they follow whatever POI the row was last bound to.
     */
    private class POIListHolder extends RecyclerView.ViewHolder {

        /**
         * Thumbnail size in dp, converted to pixels for the loader.
         */
        private final static int POI_PHOTO_SIZE = 60; // dp, to scale

        private POI            mPOI;
        private ImageView      avatar_image_view;
        private TextView       username_text_view;
        private TextView       create_date_text_view;
        private ImageView      sync_flag_image_view;
        private ImageButton    map_button;
        private ImageButton    route_to_button;
        private ImageButton    access_button;
        private ImageButton    menu_button;
        private POIListAdapter mPOIListAdapter;
        private TextView       description_text_view;
        private ImageButton    description_menu_button;
        private ViewGroup      bottom_scroll_frame;
        private ViewGroup      attachments_frame_view;
        private TextView       photos_counter_textview;

        /**
         * Builds the handler for the "sync now?" dialog. It records the row's POI as current when
         * the handler is built, so after Sync completes the list reloads and scrolls back to that
         * POI. Cancel does nothing.
         */
        private MessageUtils.onDialogFinished getSyncDialogEventHandler() {
            if( ! Utils.isNull(mPOI)) {
                POIListFragment.this.setCurrentPOIUUID(mPOI.getUUID());
            }

            MessageUtils.onDialogFinished retval = new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String value) {
                    POIListFragment.this.getAvailableActivity(
                            new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    Sync sync = new Sync(
                                            activity,
                                            new OnTaskFinished() {
                                                @Override
                                                public void onTaskCompleted(UploadTrackPhotoSupport trackPhoto) {
                                                    POIListFragment.this.reloadListHolder();
                                                    POIListFragment.this.mScrollToPOIUUID = POIListFragment.this.getCurrentPOIUUID();
                                                    POIListFragment.this.posListHolderToCurrentPOI();
                                                }

                                                @Override
                                                public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {}

                                                @Override
                                                public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {}

                                                @Override
                                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {}

                                                @Override
                                                public void onTaskFailed(String message) {}
                                            }
                                    );
                                    sync.run();
                                }
                            }
                    );
                }

                @Override
                public void onCancelPressed() {}
            };

            return retval;
        }

        /**
         * Re-reads the row's POI when OK is pressed and stops if it is no longer active. Otherwise
         * it records the POI as current, saves it, and runs Sync with the same reload-and-scroll
         * completion as getSyncDialogEventHandler.
         */
        private MessageUtils.onDialogFinished getSyncDialogForPhotoEventHandler() {
            MessageUtils.onDialogFinished retval = new MessageUtils.onDialogFinished() {
                @Override
                public void onOKPressed(String value) {
                    mPOI = POIDbHelper.get(POIListHolder.this.getPOIListFragment().getContext()).getActivePOIById(mPOI.getUUID());
                    if( (Utils.isNull(mPOI)) ) {
                        return;
                    }
                    POIListFragment.this.setCurrentPOIUUID(mPOI.getUUID());
                    POIDbHelper.get(POIListFragment.this.getContext()).update(mPOI);
                    POIListFragment.this.getAvailableActivity(
                            new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    Sync sync = new Sync(
                                            activity,
                                            new OnTaskFinished() {
                                                @Override
                                                public void onTaskCompleted(UploadTrackPhotoSupport trackPhoto) {
                                                    POIListFragment.this.reloadListHolder();
                                                    POIListFragment.this.mScrollToPOIUUID = POIListFragment.this.getCurrentPOIUUID();
                                                    POIListFragment.this.posListHolderToCurrentPOI();
                                                }

                                                @Override
                                                public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {}

                                                @Override
                                                public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {}

                                                @Override
                                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {}

                                                @Override
                                                public void onTaskFailed(String message) {}
                                            }
                                    );
                                    sync.run();
                                }
                            }
                    );
                }

                @Override
                public void onCancelPressed() {}
            };

            return retval;
        }

        /**
         * Any POI in MY_POIS mode counts as editable. In the other modes, a POI is editable when
         * its owner UUID equals the signed-in user's; for example, the user's own POI shown in
         * FRIEND_POIS is editable, while a friend's is not.
         */
        private boolean isCurrentPOIEditable() {
            User currentUser = CurrentUser.get(POIListFragment.this.getContext()).getCurrentUser();

            return
                Modes.MY_POIS.equals(mMode) ||
                (
                   ! Utils.isNull(mPOI) &&
                   ! Utils.isNull(mPOI.getUserUUID()) &&
                   ! Utils.isNull(currentUser) &&
                    mPOI.getUserUUID().equals(currentUser.getUUID()));
        }

        /**
         * Re-reads the POI, writes it back and reads it again, so the row shows the record exactly
         * as stored. It then replaces the row in place through updateAt and offers to sync now.
         */
        private void markToUpload() {
            if(Utils.isNull(mPOI)) {
                return;
            }

            mPOI = POIDbHelper.get(POIListFragment.this.getContext()).getActivePOIById(mPOI.getUUID());

            POIDbHelper.get(POIListFragment.this.getContext()).update(mPOI);

            mPOI = POIDbHelper.get(POIListFragment.this.getContext()).getActivePOIById(mPOI.getUUID());

            mAdapter.updateAt(
                    mAdapter.getAdapterPositionByPOIUUID(mPOI.getUUID()),
                    mPOI
            );

            MessageUtils.showMessageBox(
                    R.string.mark_for_upload_title,
                    R.string.mark_for_upload_message,
                    R.string.mark_for_upload_ok,
                    R.string.mark_for_upload_cancel,
                    POIListFragment.this.getContext(),
                    getSyncDialogEventHandler()
            );
        }

        /**
         * Asks for confirmation, showing the description and timestamp. On OK it deletes the POI
         * from the database, removes the row at the holder's current position (from the full list
         * too while filtered), updates the count and marks the host activity's result as OK.
         */
        private void removePOI() {
            if(Utils.isNull(POIListFragment.this.getContext())) {
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(POIListFragment.this.getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.remove_poi_confirm_title);
            builder.setMessage(
                    POIListFragment.this.getResources().getString(R.string.remove_poi_confirm_message) + "\n\n" +
                            mPOI.getDescription() + "\n" +
                            mPOI.getTimeStampFormatted()
            );
            // remove
            builder.setPositiveButton(R.string.remove_confirm_button_ok,
                    (dialog, which) -> {
                        POIDbHelper.get(POIListFragment.this.getContext()).delete(mPOI);
                        mPOIListAdapter.removeAt(getAdapterPosition());
                        POIListFragment.this.updateTotalsUI();
                        POIListFragment.this.setActivityResultOK();
                    });
            // cancel
            builder.setNegativeButton(android.R.string.cancel,
                    (dialog, which) -> {}
            );
            // show
            AlertDialog alert = builder.create();
            alert.show();
        }

        /**
         * Opens the profile of the POI's owner by UUID, which may be the current user.
         */
        private void showUserInfo() {
            if(Utils.isNull(mPOI)) {
                return;
            }
            POIListFragment.this.getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.startActivity(UserInfoActivity.newIntent(mPOI.getUserUUID(), POIListFragment.this.getContext()));
                }
            });
        }

        /**
         * Rebuilds the photo strip on each bind, because recycled rows still hold the previous
         * POI's thumbnails. The counter and the strip are hidden when the POI has no photos. It
         * returns while the fragment is detached, since inflating needs the fragment's layout
         * inflater.
         */
        private void updateAttachmentsUI() {
            if(Utils.isNullVarArgs(POIListFragment.this.getContext(), mPOI)) {
                return;
            }
            if( ! POIListFragment.this.isAdded()) {
                return;
            }

            UIUtils.setVisibility(photos_counter_textview, ! ListUtils.isEmpty(mPOI.getPhotoFiles()));
            UIUtils.setText(photos_counter_textview, DecimalUtils.getIntegerFormat().format(ListUtils.size(mPOI.getPhotoFiles())));
            UIUtils.setVisibility(bottom_scroll_frame, ! ListUtils.isEmpty(mPOI.getPhotoFiles()));
            attachments_frame_view.removeAllViews();

            // click
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( ! Utils.isNull(mPOI) && ! Utils.isNull(POIListFragment.this.getContext())) {
                        POIListFragment.this.getAvailableActivity(
                                new ActivityEnabledListener() {
                                    @Override
                                    public void onActivityEnabled(FragmentActivity activity) {
                                        Intent intent = TrackImagesPagerActivity.newIntentPOI(
                                                mPOI.getUUID(),
                                                (ArrayList<TrackPhoto>) mPOI.getPhotoFiles(),
                                                (String)view.getTag(),
                                                POIListFragment.this.getContext()
                                        );
                                        activity.startActivityForResult(intent, RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER);
                                    }
                                }
                        );
                    }
                }
            };

            // view
            for (final TrackPhoto poiPhoto : mPOI.getPhotoFiles()) {
                View attachmentItemView = POIListFragment.this.getLayoutInflater().inflate(R.layout.list_item_poi_photo, null);
                attachmentItemView.setTag(poiPhoto.getName()); // the name is passed to TrackImagesPagerActivity on click
                UIUtils.setOnClickListener(attachmentItemView, onClickListener);
                ImageView photoImageView = attachmentItemView.findViewById(R.id.track_photo_image);
                ViewGroup track_loading_photo_frame = attachmentItemView.findViewById(R.id.track_loading_photo_frame);

                // Loads each thumbnail in the background at poor quality, scaled to 60 dp, with
                // the loading frame shown meanwhile.
                AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(
                        poiPhoto,
                        BitmapUtils.BitmapQuality.POOR,
                        photoImageView,
                        DisplayMetricsUtils.convertDpToPixel(POI_PHOTO_SIZE),
                        POIListFragment.this.getContext(),
                        track_loading_photo_frame,
                        null
                );
                task.executeAsync();
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                attachments_frame_view.addView(attachmentItemView, layoutParams);
            }
        }

        /**
         * The popup is built on each click, so item visibility reflects the row's POI and the mode
         * at that moment. Placement editing is enabled only when the map engine setting is
         * OpenStreetMap.
         */
        private void updateContextMenu() {
            if(Utils.isNull(menu_button)) {
                return;
            }
            menu_button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(Utils.isNull(POIListFragment.this.getContext())) {
                                return;
                            }
                            MenuBuilder menuBuilder = new MenuBuilder(POIListFragment.this.getContext());
                            MenuInflater menuInflater = new MenuInflater(POIListFragment.this.getContext());
                            MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                            menuInflater.inflate(R.menu.menu_poi_list, menuBuilder);
                            for (MenuItem item : menuBuilder.getVisibleItems()) {
                                int itemId = item.getItemId();
                                if (itemId == R.id.menu_photo_item || itemId == R.id.menu_attach_photo_item) {
                                    UIUtils.setVisibility(item, isCurrentPOIEditable());
                                }
                                else if (itemId == R.id.menu_share_location_item || itemId == R.id.menu_share_poi) {
                                    item.setVisible(true);
                                }
                                else if (itemId == R.id.menu_edit_placement_item) {
                                    UIUtils.setVisibility(item, isCurrentPOIEditable());
                                    item.setEnabled(Settings.get(POIListFragment.this.getContext()).getMapEngine().equals(Settings.MapEngines.OPEN_STREET_MAP));
                                }
                                else if (itemId == R.id.menu_report_item) {
                                    UIUtils.setVisibility(item, true);
                                }
                                else if (itemId == R.id.menu_mark_to_upload_item || itemId == R.id.menu_remove_item) {
                                    UIUtils.setVisibility(item, isCurrentPOIEditable());
                                }
                            }
                            MenuPopupHelper menuPopupHelper = new MenuPopupHelper(POIListFragment.this.getContext(), menuBuilder, view);
                            menuPopupHelper.setForceShowIcon(true);
                            menuBuilder.setCallback(
                                    new MenuBuilder.Callback () {
                                        @Override
                                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item){
                                            // for use in some functions below
                                            if( ! Utils.isNull(mPOI)) {
                                                POIListFragment.this.setCurrentPOIUUID(mPOI.getUUID());
                                            }
                                            int id = item.getItemId();
                                            if (id == R.id.menu_photo_item) {
                                                onPhotoButton();
                                            }
                                            else if (id == R.id.menu_attach_photo_item) {
                                                attachPhotos();
                                            }
                                            else if (id == R.id.menu_edit_placement_item) {
                                                editPOIPoint();
                                            }
                                            else if (id == R.id.menu_share_poi) {
                                                POIUtils.sharePOI(mPOI, POIListFragment.this.getContext());
                                            }
                                            else if (id == R.id.menu_share_location_item) {
                                                if( ! Utils.isNull(mPOI )) {
                                                    TrackUtils.shareGeoLocation(mPOI.getLatitude(), mPOI.getLongitude(), POIListFragment.this.getContext());
                                                }
                                            }
                                            else if (id == R.id.menu_mark_to_upload_item) {
                                                markToUpload();
                                            }
                                            else if (id == R.id.menu_remove_item) {
                                                removePOI();
                                            }
                                            else if (id == R.id.menu_report_item) {
                                                ReportViolationHelper.reportPOI(mPOI, POIListFragment.this.getContext());
                                            }
                                            // Returning false leaves the menu to close in its
                                            // usual way after the action has been started.
                                            return false;
                                        }

                                        @Override
                                        public void onMenuModeChange(MenuBuilder menu) {}
                                    });

                            menuPopupHelper.show();
                        }
                    }
            );
        }

        /**
         * Description popup: edit is shown only for an editable POI, and copy and report only when
         * the description is not blank.
         */
        private void updateDescriptionContextMenu() {
            if(Utils.isNull(description_menu_button)) {
                return;
            }
            description_menu_button.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(Utils.isNull(POIListFragment.this.getContext())) {
                                return;
                            }
                            MenuBuilder menuBuilder = new MenuBuilder(POIListFragment.this.getContext());
                            MenuInflater menuInflater = new MenuInflater(POIListFragment.this.getContext());
                            MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                            menuInflater.inflate(R.menu.menu_common, menuBuilder);
                            for (MenuItem item : menuBuilder.getVisibleItems()) {
                                int itemId = item.getItemId();
                                if (itemId == R.id.menu_edit_item) {
                                    item.setVisible(isCurrentPOIEditable());
                                }
                                else if (itemId == R.id.menu_remove_item) {
                                    // the shared menu has a "remove" item, but the description can't be removed on its own
                                    item.setVisible(false);
                                }
                                else if (itemId == R.id.menu_copy_item || itemId == R.id.menu_report_item) {
                                    item.setVisible(! StringUtils.isNullOrBlank(mPOI.getDescription()));
                                }
                            }
                            MenuPopupHelper menuPopupHelper = new MenuPopupHelper(POIListFragment.this.getContext(), menuBuilder, view);
                            menuPopupHelper.setForceShowIcon(true);
                            menuBuilder.setCallback(
                                    new MenuBuilder.Callback () {
                                        @Override
                                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item){
                                            int id = item.getItemId();
                                            if (id == R.id.menu_edit_item) {
                                                editDescription();
                                            }
                                            else if (id == R.id.menu_copy_item) {
                                                ClipboardUtils.copy(mPOI.getDescription(), POIListFragment.this.getContext());
                                            }
                                            else if (id == R.id.menu_report_item) {
                                                ReportViolationHelper.reportPOI(mPOI, POIListFragment.this.getContext());
                                            }
                                            return false;
                                        }

                                        @Override
                                        public void onMenuModeChange(MenuBuilder menu) {}
                                    });
                            menuPopupHelper.show();
                        }
                    }
            );
        }

        /**
         * Finds the row's views and wires their listeners. At this point mPOI is still null, so
         * access_button's first visibility depends on the mode alone and updateAttachmentsUI
         * returns at once; bindPOI sets both properly.
         */
        public POIListHolder(View imageFrameView) {
            super(imageFrameView);
            avatar_image_view = (ImageView) imageFrameView.findViewById(R.id.avatar_image_view);
            UIUtils.setOnClickListener(avatar_image_view, view -> showUserInfo());

            username_text_view = (TextView) imageFrameView.findViewById(R.id.username_text_view);
            UIUtils.setOnClickListener(username_text_view, view -> showUserInfo());

            create_date_text_view = (TextView) imageFrameView.findViewById(R.id.create_date_text_view);
            sync_flag_image_view = (ImageView) imageFrameView.findViewById(R.id.sync_flag_image_view);
            UIUtils.setOnClickListener(
                    sync_flag_image_view,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(Utils.isNull(mPOI)) {
                                return;
                            }
                            // A synced POI just shows an auto-hiding tooltip. Otherwise the user
                            // is offered a sync, and the dialog's handler makes this POI current.
                            if(DbSchema.SYNC.equals(mPOI.getSync())) {
                                SimpleTooltipUtils.showAutoHide(getString(R.string.synced_toast_message), view, POIListFragment.this.getContext(), null);
                            }
                            else {
                                MessageUtils.showMessageBox(
                                        R.string.not_synced_toast_title,
                                        R.string.not_synced_toast_message,
                                        R.string.mark_for_upload_ok,
                                        R.string.dialog_button_cancel,
                                        R.mipmap.ic_sync_black,
                                        POIListFragment.this.getContext(),
                                        getSyncDialogEventHandler()
                                );
                            }
                        }
                    }
            );

            map_button = (ImageButton) imageFrameView.findViewById(R.id.map_button);
            UIUtils.setOnClickListener(
                    map_button,
                    view -> {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable(
                                EXTRA_POS_TRACK_LOCATION,
                                new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude()));
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        POIListFragment.this.setActivityResultOKAndClose(intent);
                    }
            );
            route_to_button = (ImageButton) imageFrameView.findViewById(R.id.route_to_button);
            UIUtils.setOnClickListener(
                    route_to_button,
                    view -> {
                        Bundle bundle = new Bundle();
                        TrackLocation trackLocation = new TrackLocation(mPOI.getLongitude(), mPOI.getLatitude());
                        bundle.putSerializable(EXTRA_POS_TRACK_LOCATION, trackLocation);
                        bundle.putSerializable(EXTRA_ROUTE_TO_TRACK_LOCATION, trackLocation);
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        POIListFragment.this.setActivityResultOKAndClose(intent);
                    }
            );
            access_button = (ImageButton)imageFrameView.findViewById(R.id.access_button);
            UIUtils.setVisibility(access_button, isCurrentPOIEditable());
            UIUtils.setOnClickListener(
                    access_button,
                    view -> changeAccessType()
            );
            menu_button = (ImageButton) imageFrameView.findViewById(R.id.menu_button);
            updateContextMenu();
            description_text_view = (TextView) imageFrameView.findViewById(R.id.description_text_view);
            UIUtils.setOnClickListener(
                    description_text_view,
                    view -> editDescription()
            );
            description_menu_button = (ImageButton) imageFrameView.findViewById(R.id.description_menu_button);
            updateDescriptionContextMenu();
            bottom_scroll_frame = (ViewGroup) imageFrameView.findViewById(R.id.bottom_scroll_frame);
            attachments_frame_view = (ViewGroup) imageFrameView.findViewById(R.id.attachments_frame_view);
            photos_counter_textview = (TextView) imageFrameView.findViewById(R.id.photos_counter_textview);

            updateAttachmentsUI();
        }

        /**
         * Records the POI as current, then shows the access-type menu anchored to the access
         * button, with offsets of 33 dp and 0 dp. The chosen group ID becomes an AccessTypes
         * value, which is saved on the POI re-read through mCurrentPOIUUID; when the user ticks
         * the default option it is also stored as the default access type setting.
         */
        private void changeAccessType() {
            if(Utils.isNull(mPOI)) {
                return;
            }

            POIListFragment.this.setCurrentPOIUUID(mPOI.getUUID());

            POIListFragment.this.getAvailableActivity(
                    activity -> MenuHelperUI.showChangeAccessTypeMenu(
                            activity,
                            access_button,
                            false,
                            false,
                            DpToPxAndPxToDpUtils.convertDpToPixel(33),
                            DpToPxAndPxToDpUtils.convertDpToPixel(0),
                            (view, groupId, asDefault) -> {
                                POI poi = POIDbHelper.get(POIListFragment.this.getContext()).getActivePOIById(POIListFragment.this.getCurrentPOIUUID());
                                AccessTypes accessType = AccessTypes.fromInteger(groupId);
                                poi.setAccessType(accessType);
                                POIDbHelper.get(POIListFragment.this.getContext()).update(poi);
                                if(asDefault) {
                                    Settings.get(POIListFragment.this.getContext()).setTrackAccessTypeDefault(accessType);
                                }
                                POIListFragment.this.reloadListHolder();
                            })
            );

        }

        /**
         * Does nothing for a POI the user cannot edit. The dialog starts from the text currently
         * shown, and OK saves the new description and redraws just this row instead of reloading
         * the list.
         */
        private void editDescription() {
            if(Utils.isNull(POIListFragment.this.getContext())) {
                return;
            }
            if( ! isCurrentPOIEditable()) {
                return;
            }
            MessageUtils.showInputTextDialog(
                    POIListFragment.this.getString(R.string.edit_poi),
                    description_text_view.getText().toString(),
                    POIListFragment.this.getString(R.string.poi_hint),
                    R.mipmap.ic_edit_gray,
                    null,
                    POIListFragment.this.getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onOKPressed(String value) {
                            POIListFragment.this.getAvailableActivity(
                                    new ActivityEnabledListener() {
                                        @Override
                                        public void onActivityEnabled(FragmentActivity activity) {
                                            activity.runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if(Utils.isNull(mPOI)) {
                                                                return;
                                                            }
                                                            mPOI.setDescription(value);
                                                            POIDbHelper.get(POIListFragment.this.getContext()).update(mPOI);
                                                            updateItemUI();
                                                        }
                                                    }
                                            );
                                        }
                                    }
                            );
                        }

                        @Override
                        public void onCancelPressed() {}
                    }
            );
        }

        /**
         * A null POI is still stored, but the views are left untouched, so they keep showing the
         * previous content. The adapter is kept for removePOI.
         */
        public void bindPOI(POI poi, POIListAdapter adapter) {
            mPOI = poi;
            if(Utils.isNull(poi)) {
                return;
            }
            mPOIListAdapter = adapter;
            updateItemUI();
        }

        /**
         * Redraws every view of the row from mPOI on the UI thread, including the context menu,
         * owner, date, sync flag, description, photos and access icon.
         */
        private void updateItemUI() {
            if(Utils.isNull(POIListFragment.this.getContext())) {
                return;
            }
            POIListFragment.this.getAvailableActivity(
                    activity -> activity.runOnUiThread(
                            () -> {
                                if(Utils.isNull(mPOI)) {
                                    return;
                                }
                                final User currentUser = CurrentUser.get(POIListFragment.this.getContext()).getCurrentUser();
                                updateContextMenu();
                                // The name and the avatar are reset first, so a recycled holder
                                // does not keep the previous owner's name or avatar when the new
                                // owner is not stored locally.
                                UIUtils.setText(username_text_view, StringUtils.EMPTY_STRING);
                                UIUtils.setImageBitmap(avatar_image_view, UserAvatarHelper.getAvatarImage((User) null, POIListFragment.this.getContext()));
                                UIUtils.setVisibility(access_button, isCurrentPOIEditable() && ! Utils.isNull(mPOI));
                                UUID userUUID = mPOI.getUserUUID();
                                if( ! Utils.isNull(userUUID)) {
                                    User user = UserDbHelper.get(POIListFragment.this.getContext()).getUserById(userUUID);
                                    if( ! Utils.isNull(user)) {
                                        UIUtils.setImageBitmap(avatar_image_view, UserAvatarHelper.getAvatarImage(user, POIListFragment.this.getContext()));
                                        UIUtils.setText(username_text_view, StringUtils.coalesce(user.getFullName(), user.getName()));
                                    }
                                }
                                UIUtils.setText(create_date_text_view, mPOI.getCreateTimeFormatted());
                                if( ! Utils.isNull(currentUser)) {
                                    UIUtils.setVisibility(sync_flag_image_view, isCurrentPOIEditable());
                                    // An exclamation icon marks a POI that is not synced; the flag
                                    // is shown only to a signed-in user who can edit the POI.
                                    UIUtils.setImageResource(sync_flag_image_view, mPOI.getSync().equals(DbSchema.NOT_SYNC) ? R.mipmap.ic_exclamation : R.mipmap.ic_connect_black);
                                }
                                else {
                                    UIUtils.setVisibility(sync_flag_image_view, false);
                                }
                                UIUtils.setText(description_text_view, mPOI.getDescription());
                                updateAttachmentsUI();
                                UIUtils.setImageResource(access_button, TrackHelperUI.getTrackAccessTypeImage(mPOI.getAccessType()));
                                UIUtils.setVisibility(access_button, isCurrentPOIEditable());
                            }
                    )
            );
        }

        /**
         * Gives the anonymous dialog handler a way to reach the enclosing fragment's context.
         */
        final POIListFragment getPOIListFragment() { return POIListFragment.this; }
    }

    /**
     * Name of the file the camera is writing: set when the camera starts, read when REQUEST_PHOTO
     * returns, and cleared when that file turns out to be missing.
     */
    public String getCurrentPhotoFileName() {
        return mCurrentPhotoFileName;
    }

    public void setCurrentPhotoFileName(String currentPhotoFileName) {
        mCurrentPhotoFileName = currentPhotoFileName;
    }

    /**
     * Keeps two lists. mPOIsSource is the full data from setPOIs, and mPOIs is what is shown; they
     * are the same object until a non-empty query replaces mPOIs with a filtered copy.
     */
    private class POIListAdapter extends RecyclerView.Adapter<POIListHolder> implements Filterable {
        private List<POI>  mPOIs;
        private List<POI>  mPOIsSource;

        public POIListAdapter() {
        }

        public POIListAdapter(List<POI> POIs) {
            mPOIs = POIs;
            mPOIsSource = mPOIs;
        }

        /**
         * Searches the shown list. It returns 0 when the list or UUID is null or the POI is not
         * found; for example, a POI hidden by the current search gives 0, so callers scroll to the
         * top.
         */
        public int getAdapterPositionByPOIUUID(UUID POIUUID) {
            if(Utils.isNullVarArgs(mPOIs, POIUUID)) {
                return 0;
            }

            POI poi = POI.findPOI(mPOIs, POIUUID);
            if(Utils.isNull(poi)) {
                return 0;
            }

            return mPOIs.indexOf(poi);
        }

        @Override
        public void onBindViewHolder(POIListHolder holder, int position) {
            POI poi = mPOIs.get(position);
            holder.bindPOI(poi, this);
        }

        @Override
        public POIListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(POIListFragment.this.getContext());
            View view = layoutInflater.inflate(R.layout.list_item_poi, parent, false);
            return new POIListHolder(view);
        }

        /**
         * Both fields point at the same list, so removeAt removes from it once, and a later empty
         * query restores exactly this list.
         */
        public void setPOIs(List<POI> POIs) {
            mPOIs = POIs;
            mPOIsSource = mPOIs;
        }

        /**
         * Returns a new Filter on each call. performFiltering runs on a worker thread and reads
         * only the source list; publishResults swaps the shown list on the UI thread and refreshes
         * the count.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String query = charSequence.toString();

                    List<POI> shownList;
                    // An empty query returns the source list itself, so the two fields become the
                    // same object again.
                    if(query.isEmpty()) {
                        shownList = mPOIsSource;
                    }
                    else {
                        List<POI> filteredList = new ArrayList<>();
                        for (POI poi : mPOIsSource) {
                            // Matching is a case-insensitive substring test on the description;
                            // for example, "lake" matches "Blue Lake shore". POIs without a
                            // description drop out of any non-empty search.
                            if (   ! Utils.isNull(poi.getDescription()) &&
                                    poi.getDescription().toLowerCase().contains(query.toLowerCase())) {
                                filteredList.add(poi);
                            }
                        }

                        shownList = filteredList;
                    }

                    FilterResults results = new FilterResults();
                    results.values = shownList;
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    mPOIs = (List<POI>) filterResults.values;
                    notifyDataSetChanged();
                    updateTotalsUI();
                }
            };
        }

        @Override
        public int getItemCount() {
            // Null before the first setPOIs, so the list is empty until reloadListHolder has run.
            if(Utils.isNull(mPOIs)) {
                return 0;
            }
            else {
                return mPOIs.size();
            }
        }

        /**
         * Ignores out-of-range positions. While filtered, the POI is also removed from the source
         * list, so clearing the search does not bring a deleted row back. The rows from the
         * removed position onward are rebound so their positions stay current.
         */
        public void removeAt(int position) {
            if(Utils.isNull(mPOIs)) {
                return;
            }

            if (position >= 0 && position < mPOIs.size()) {
                POI removed = mPOIs.remove(position);
                if(mPOIsSource != mPOIs && ! Utils.isNull(mPOIsSource)) {
                    mPOIsSource.remove(removed);
                }
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, mPOIs.size());
            }
        }

        /**
         * A position of -1 is ignored. Otherwise the row's POI is replaced and only that row is
         * rebound.
         */
        public void updateAt(int position, POI poi) {
            if(position == -1) {
                return;
            }

            mPOIs.set(position, poi);
            notifyItemRangeChanged(position, 1);
        }

        public List<POI> getPOIs() {
            return mPOIs;
        }

        public List<POI> getPOIsSource() {
            return mPOIsSource;
        }

    }

    /**
     * The POI that a pending action or result applies to. Row actions and onCreate set it,
     * onActivityResult reads it, and onSaveInstanceState keeps it.
     */
    public UUID getCurrentPOIUUID() {
        return mCurrentPOIUUID;
    }

    public void setCurrentPOIUUID(UUID currentPOIUUID) {
        mCurrentPOIUUID = currentPOIUUID;
    }

}
