/*
 * Shows a scrollable list of recorded tracks in one of four modes chosen by the arguments given to
 * newInstance: the user's own tracks, a feed, a single track, or a given list of tracks.
 * onCreateView turns the arguments into the filter fields and the track to scroll to.
 * reloadListHolder then reads tracks from the local database on a background thread and hands them
 * to TrackListAdapter on the UI thread. Each TrackListHolder row binds one Track, wires its
 * buttons to menus, dialogs and other activities, and, for live tracks, runs two timers that
 * download and redraw the row. Period paging goes through mCurrentPageItem and PageItemsHolder,
 * and onActivityResult stores what launched screens return and reloads the list.
 */
package valnovex.phototracker.fragment;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.flexbox.FlexboxLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PageItemsHolder;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.TravelTrackerApplication;
import valnovex.phototracker.activity.CommentListActivity;
import valnovex.phototracker.activity.StartScreenActivity;
import valnovex.phototracker.activity.TrackChartActivity;
import valnovex.phototracker.activity.TrackEditMapActivity;
import valnovex.phototracker.activity.TrackImagesListActivity;
import valnovex.phototracker.activity.TrackImagesPagerActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.SyncDownloadLiveTrackTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.contextmenu.OnMenuItemClickListener;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.export.RunKeeperExport;
import valnovex.phototracker.flickr.FlickrHelper;
import valnovex.phototracker.flickr.FlickrRunAuthHelper;
import valnovex.phototracker.flickr.FlickrUploadGroupNotification;
import valnovex.phototracker.googlephotos.GooglePhotosAuthTokenTask;
import valnovex.phototracker.googlephotos.GooglePhotosRunAuthHelper;
import valnovex.phototracker.mailru.MailRURunAuthHelper;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.ControlsHelperUI;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.GooglePhotosDialogHelper;
import valnovex.phototracker.others.MenuHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.TrackPeriodTypeHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.others.UserHelperUI;
import valnovex.phototracker.service.TrackerGPSServiceHelper;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.simpletooltip.SimpleTooltipUtils;
import valnovex.phototracker.translate.OnTranslateCompleted;
import valnovex.phototracker.translate.TranslateUtils;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.ClipboardUtils;
import valnovex.phototracker.utils.DatePickerDialogUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.GPXUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.OnSwipeTouchHorizontalListener;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.RouteUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.vk.VKRunAuth;

/**
 * Helpers called without a prefix, such as getAvailableActivity, runOnUiThread, setVisibility,
 * setVisibilityOnUiThread, setRefreshingOnUiThread and resetTitleAndAddBackButton, are inherited
 * from BaseFragment because none of them is declared here. Work that can finish on a background
 * thread, such as a download, a timer tick or a translation, reaches views only through
 * activity.runOnUiThread or those inherited helpers.
 */
public class TrackListFragment extends BaseFragment {

    // region Constants

    // Attributes
    public static final String EXTRA_TRACK_LIST_MODE = "EXTRA_TRACK_LIST_MODE";
    public static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    public static final String EXTRA_TRACK_LIST_UUIDS = "EXTRA_TRACK_LIST_UUIDS";
    public static final String EXTRA_NOTIFICATION_UUID = "EXTRA_NOTIFICATION_UUID";
    public static final String EXTRA_USER_UUID = "EXTRA_USER_UUID";
    public static final String EXTRA_PAGE_ITEM = "EXTRA_PAGE_ITEM";

    /**
     * MY_TRACKS loads by period through TrackDbHelper.getTracks, and every row in it counts as
     * editable. FEED loads getFeedTracks, filtered by mFilterUserUUID. CUSTOM_TRACK shows only
     * mFilterTrackUUID, and CUSTOM_TRACK_LIST shows the tracks in mTrackUUIDs. Both custom modes
     * and FEED drop tracks the user has hidden.
     */
    public enum Modes {
        MY_TRACKS,
        FEED,
        CUSTOM_TRACK,
        CUSTOM_TRACK_LIST;
    }

    /**
     * Only mCurrentTrackUUID survives recreation through this key. onCreateView may still replace
     * it when a notification, a track UUID or a track list is passed in the arguments.
     */
    private static final String SAVED_PARAM_CURRENT_TRACK_UUID = "PARAM_CURRENT_TRACK_UUID";

    /**
     * This is the period of the row-redraw timer started by startLiveTrackTimerUI, which keeps the
     * "minutes since last location" text moving. The download timer uses its own interval from
     * Settings.
     */
    private final static int UPDATE_LIVE_TRACK_INTERVAL_UI = 60000; // 60 sec

    // Log cat
    private static final String TAG = "TrackListFragment";

    // endregion

    // region Fields

    // Callbacks
    private Callbacks mCallbacks;

    // UI
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TrackListAdapter mAdapter;
    private ProgressBar loading_progress;
    private RecyclerView recycler_view;
    private ImageButton scroll_bottom_button;
    private TextView count_text_view;
    private SearchView mSearchView;
    private ViewGroup bottom_totals_frame;
    private ViewGroup arrow_left_large_frame;
    private ViewGroup arrow_right_large_frame;
    private Toolbar top_toolbar;
    private ViewGroup container_frame;
    private ViewGroup navigation_frame;
    private ImageView period_types_image_view;
    private ImageButton show_hide_totals_button;
    private CircleImageView title_avatar_image_view;
    private TextView title_text_view;

    /**
     * Set in onCreateView from the arguments and defaults to MY_TRACKS. reloadListHolder returns
     * without loading while it is still null.
     */
    Modes mMode;
    /**
     * Holds the track the user last acted on. Row actions store it before opening a picker, menu
     * or dialog, so the result (attached photos, a new access or track type, a sync) can find its
     * track after the row has been rebound to another one.
     */
    private UUID mCurrentTrackUUID = null;
    /**
     * Names the track to scroll to after loads. posListHolderToCurrentTrack does nothing while it
     * is null, and updatePhotoUI clears it once every pending photo load has finished.
     */
    private UUID mScrollToTrackUUID = null;
    private ArrayList<UUID> mTrackUUIDs;
    /**
     * The user whose tracks FEED shows and downloads are filtered by. In MY_TRACKS mode
     * updateTitleUI sets it to the signed-in user, so startRefreshing then asks for
     * FULL_FILTER_USER rather than FULL.
     */
    private UUID mFilterUserUUID = null;
    private UUID mFilterTrackUUID = null;
    /**
     * Filled by updateTitleUI when mFilterUserUUID names a stored user. The title avatar's click
     * handler reads it again on each click.
     */
    private User mFilterFriendUser;

    /**
     * Counts photo loads that updatePhotoUI started and that have not completed. Example: three
     * rows start loads, so the counter is 3; each completion scrolls to mScrollToTrackUUID and
     * subtracts one, and the third brings it to 0 and clears the target, so later binds stop
     * pulling the list back.
     */
    private int mFirstUpdateCounter = 0;

    /**
     * The period page whose tracks are listed. It starts from the arguments, is changed by the
     * arrows, swipes and dialogs, is passed to the database queries, and is returned to the caller
     * in setActivityResultOK.
     */
    private PageItemContent mCurrentPageItem = null;

    /**
     * Lets inner and anonymous classes pass the fragment itself as an object, for example as the
     * target fragment of the photo cloud dialog in changePhotoCloudType.
     */
    TrackListFragment thisFragmentForCallback = this;

    // endregion

    // region Lifecycle Implementation

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Clears the host callback and collapses an expanded search view when the fragment leaves
        // its activity.
        super.onDetach();
        mCallbacks = null;

        closeSearchView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The saved UUID is restored first. The page item is read from the arguments each time, so
        // a page chosen later by the user is not carried across recreation.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mCurrentTrackUUID = (UUID) savedInstanceState.
                    getSerializable(SAVED_PARAM_CURRENT_TRACK_UUID);
        }

        if(!Utils.isNull(getArguments()))
            mCurrentPageItem = (PageItemContent)getArguments().getSerializable(EXTRA_PAGE_ITEM);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SAVED_PARAM_CURRENT_TRACK_UUID, mCurrentTrackUUID);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup parentViewGroup, Bundle savedInstanceState) {

        // Without this call the fragment would not receive onCreateOptionsMenu, and the search
        // action would not appear.
        setHasOptionsMenu(true);

        View fragmentView = layoutInflater.inflate(R.layout.fragment_track_list, parentViewGroup, false);
        resetTitleAndAddBackButton(fragmentView, R.id.top_toolbar);

        top_toolbar = (Toolbar)fragmentView.findViewById(R.id.top_toolbar);
        // The toolbar and the bottom totals frame share one swipe listener: swiping right shows
        // the previous period page and swiping left the next one.
        top_toolbar.setOnTouchListener(mOnSwipeTouchHorizontalListener);
        title_avatar_image_view = (CircleImageView)fragmentView.findViewById(R.id.title_avatar_image_view);
        title_text_view = (TextView)fragmentView.findViewById(R.id.title_text_view);
        // A tap opens the period chooser and a long press opens a date picker. Both end in
        // updateCurrentPageItem.
        title_text_view.setOnClickListener((view)-> selectPeriodDialog());
        title_text_view.setOnLongClickListener((view)-> { selectPeriodDateDialog(); return true; });
        navigation_frame = (ViewGroup)fragmentView.findViewById(R.id.route_frame);
        arrow_left_large_frame = (ViewGroup)fragmentView.findViewById(R.id.arrow_left_large_frame);
        // A tap steps one page back. A long press jumps to the first page that PageItemsHolder
        // holds, and the right arrow mirrors this with the next and last pages.
        UIUtils.setOnClickListener(arrow_left_large_frame, (view)-> {
            updateCurrentPageItem(PageItemsHolder.get(getContext()).getPrevPageItem(mCurrentPageItem));
        });
        UIUtils.setOnLongClickListener(arrow_left_large_frame, (view)-> {
            updateCurrentPageItem(ListUtils.getFirst(PageItemsHolder.get(getContext()).getPageItems())); return true;
        });
        arrow_right_large_frame = (ViewGroup)fragmentView.findViewById(R.id.arrow_right_large_frame);
        UIUtils.setOnClickListener(arrow_right_large_frame, (view)-> {
            updateCurrentPageItem(PageItemsHolder.get(getContext()).getNextPageItem(mCurrentPageItem));
        });
        UIUtils.setOnLongClickListener(arrow_right_large_frame, (view)-> {
            updateCurrentPageItem(ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems())); return true;
        });
        period_types_image_view = (ImageView)fragmentView.findViewById(R.id.period_types_image_view);
        UIUtils.setOnClickListener(period_types_image_view, (view)-> changeTrackPeriodType());
        // Sets the period-type icon and hides the page navigation frame for the ALL and FAVORITES
        // periods, which have no pages to step through.
        updateTrackPeriodTypeUI();

        // Reset on every view creation because the holders that raised it belong to the previous
        // view.
        mFirstUpdateCounter = 0;

        //get track uid and mode from extras
        if(!Utils.isNull(getArguments()))
            mMode = (Modes)getArguments().getSerializable(EXTRA_TRACK_LIST_MODE);
        // A missing or null mode argument falls back to MY_TRACKS, so the rest of onCreateView can
        // switch on mMode without a null check.
        if( Utils.isNull(mMode) )
            mMode = Modes.MY_TRACKS;

        //update notification counters
        if( mMode == Modes.FEED )
            TrackUtils.updateFeedCounterSetting(getContext());
        else if( mMode == Modes.MY_TRACKS )
            TrackUtils.updateTrackListCounterSetting(getContext());

        // The track filters are assigned in a fixed order, and each later source overrides the
        // earlier one: a notification's track, then EXTRA_TRACK_UUID, then the first entry of
        // EXTRA_TRACK_LIST_UUIDS. Opening from a notification also clears that system
        // notification.
        UUID notificationUUID = null;
        if(!Utils.isNull(getArguments()))
            notificationUUID = (UUID)getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
        if( !Utils.isNull(notificationUUID)){
            Notification notification = NotificationDbHelper.get(getContext())
                    .getNotification(notificationUUID);
            NotificationHelper.clearNotification(notification, getContext());
            if(!Utils.isNull(notification.getTrackUUID())){
                mFilterTrackUUID = notification.getTrackUUID();
                mCurrentTrackUUID = notification.getTrackUUID();
            }
        }
        //user request details by specified track uid
        UUID trackUUID = (UUID)getArguments().getSerializable(EXTRA_TRACK_UUID);
        if( !Utils.isNull(trackUUID) ){
            mFilterTrackUUID = trackUUID;
            mCurrentTrackUUID = trackUUID;
        }
        //user request details by specified tracks uuids
        mTrackUUIDs = (ArrayList<UUID>)getArguments().getSerializable(EXTRA_TRACK_LIST_UUIDS);
        // For a track list the first UUID becomes both the filter and the scroll target.
        // reloadListHolder still reads every UUID from getTrackUUIDs in CUSTOM_TRACK_LIST mode.
        if( !ListUtils.isEmpty(getTrackUUIDs()) ){
            mFilterTrackUUID = ListUtils.getFirst(getTrackUUIDs());
            mCurrentTrackUUID = mFilterTrackUUID;
        }
        //select from current track list
        mScrollToTrackUUID = mCurrentTrackUUID;

        //get user and filter by user
        mFilterUserUUID = null;
        // An explicit user argument wins. Otherwise a single-track view takes its owner from the
        // stored light track, so the title shows that owner's name and avatar.
        UUID userUUID = (UUID)getArguments().getSerializable(EXTRA_USER_UUID);
        if( !Utils.isNull(userUUID) ){
            mFilterUserUUID = userUUID;
        }else if( Modes.CUSTOM_TRACK.equals(mMode) && !Utils.isNull(mScrollToTrackUUID) ) {
            Track track = TrackDbHelper.get(getContext()).getTrackLight(mScrollToTrackUUID);
            if(!Utils.isNull(track))
                mFilterUserUUID = track.getUserUUID();
        }

        // Must run after mMode and mFilterUserUUID are final, because updateTitleUI picks the
        // title branch from the mode and may overwrite mFilterUserUUID with the current user.
        updateTitleUI();

        mSwipeRefreshLayout = (SwipeRefreshLayout)fragmentView.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(mSwipeRefreshLayout);
        // Pull-to-refresh starts a server download, and that download reloads the list from the
        // database when it completes.
        mSwipeRefreshLayout.setOnRefreshListener(this::startRefreshing);

        loading_progress = (ProgressBar)fragmentView.findViewById(R.id.loading_progress);

        recycler_view = (RecyclerView)fragmentView.findViewById(R.id.recycler_view);
        getAvailableActivity(activity->recycler_view.setLayoutManager(new LinearLayoutManager(activity)));
        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The jump-to-bottom button is shown only while the list scrolls downward.
                // Example: dy = 12 shows it, while dy = -5 or dy = 0 hides it.
                setVisibility(scroll_bottom_button, dy > 0);
            }
        });

        show_hide_totals_button = (ImageButton)fragmentView.findViewById(R.id.show_hide_totals_button);
        show_hide_totals_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the persisted totals setting, and updateShowTotalsUI then redraws the bar
                // and the toggle from that setting.
                Settings.get(getContext()).setShowTotalsTracksList(!Settings.get(getContext())
                        .isShowTotalsTracksList());
                updateShowTotalsUI();
            }
        });

        scroll_bottom_button = (ImageButton)fragmentView.findViewById(R.id.scroll_bottom_button);
        setVisibility(scroll_bottom_button, false);
        scroll_bottom_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the last adapter position; for example, with 25 tracks it scrolls to
                // position 24.
                recycler_view.scrollToPosition(mAdapter.getItemCount()-1);
                setVisibility(scroll_bottom_button, false);
                recycler_view.postDelayed(new Runnable() {
                    @Override
                    public void run() { // scroll once more after a short delay to make sure the bottom is reached
                        recycler_view.scrollToPosition(mAdapter.getItemCount()-1);
                    }
                }, 100);
            }
        });
        bottom_totals_frame = (ViewGroup)fragmentView.findViewById(R.id.bottom_totals_frame);
        bottom_totals_frame.setOnTouchListener(mOnSwipeTouchHorizontalListener);
        count_text_view = (TextView)fragmentView.findViewById(R.id.count_text_view);

        // A new adapter starts with a null list, so getItemCount returns 0 until reloadListHolder
        // supplies tracks.
        if (Utils.isNull(mAdapter)) {
            mAdapter = new TrackListAdapter();
            recycler_view.setAdapter(mAdapter);
        }

        // Only this first load allows a sync download. In CUSTOM_TRACK mode a track that is not
        // stored yet then triggers startRefreshing, and after the load the list scrolls to the
        // requested track.
        reloadListHolder(true, new OnCompleted() {
            @Override
            public void onCompleted() { posListHolderToCurrentTrack(); }
        });

        // update totals toolbar
        updateShowTotalsUI();

        // Looked up here but not read again anywhere in this class.
        container_frame = (ViewGroup)fragmentView.findViewById(R.id.container_frame);

        //VK auth
        initVKAuth();

        return fragmentView;
    }

    /**
     * The menu is inflated before the attachment checks, so the filter menu exists even when the
     * search setup is skipped. A query's submit and each change both run the adapter filter, and
     * returning false leaves the SearchView's default handling in place. Any exception during
     * setup is logged and does not reach the caller.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            inflater.inflate(R.menu.menu_filter, menu);

            if (Utils.isNull(getContext()))
                return;

            if(!isAdded())
                return;

            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchItem = menu.findItem(R.id.action_search);
            mSearchView = (SearchView) searchItem.getActionView();

            getAvailableActivity(activity-> mSearchView.setSearchableInfo(searchManager.
                    getSearchableInfo(activity.getComponentName())));

            // The toolbar has no measured width before layout, so the maximum search width is set
            // in a posted runnable that runs after layout; it re-checks mSearchView because the
            // view may be gone by then.
            top_toolbar.post(new Runnable() {
                @Override
                public void run() {
                    if (Utils.isNull(mSearchView))
                        return;

                    mSearchView.setMaxWidth(top_toolbar.getWidth());
                }
            });

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    mAdapter.getFilter().filter(query);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    mAdapter.getFilter().filter(newText);
                    return false;
                }
            });

            ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
            // The close button clears the query without submitting it, then collapses the search
            // view.
            closeButton.setOnClickListener(view -> {
                mSearchView.setQuery("", false);
                mSearchView.onActionViewCollapsed();
            });
        }catch(Exception ex){
            Log.e(TAG, "onCreateOptionsMenu: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item is consumed here, and every other item goes to the base class.
        boolean bRet = false;

        switch(item.getItemId()) {
            case R.id.action_search:
                bRet = true;
                break;
        }

        if(!bRet) {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    /**
     * Returns the current period page to the calling activity under EXTRA_PAGE_ITEM. It is called
     * after each page change and after a track is removed, so the caller can follow the page the
     * user ends on.
     */
    @Override
    public void setActivityResultOK() {

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_PAGE_ITEM, mCurrentPageItem);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setActivityResultOK(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Every result other than RESULT_OK is dropped here, including cancelled auth flows and
        // pickers.
        if (resultCode != FragmentActivity.RESULT_OK) {
            return;
        }

        // A map screen can ask for the host to be recreated by returning the
        // ACTIVITY_NEED_RECREATE extra; the request is passed upward instead of reloading the list
        // here.
        if (requestCode == RequestCodes.REQUEST_CODE_MAP_PAGER) { // track view map
            if(!Utils.isNull(data) && !Utils.isNull(data.getExtras())
                    && data.getExtras().containsKey("ACTIVITY_NEED_RECREATE") )
                setActivityResultOKNeedRestart();
            else
                reloadListHolder();
        }else if (requestCode == RequestCodes.REQUEST_CODE_EDIT_TRACK) { // track edit map
            reloadListHolder();
        }else if (requestCode == RequestCodes.REQUEST_CODE_IMAGES_PAGER) { // track images list and pager
            reloadListHolder();
        } else if (requestCode == RequestCodes.REQUEST_COMMENT) { // comments
            reloadListHolder();
        } else if (requestCode == RequestCodes.REQUEST_ATTACH_PHOTO) { // attached photo files
            // The picker result is attached to the track that attachPhotos stored in
            // mCurrentTrackUUID. Nothing is attached if that UUID is unset or the track no longer
            // exists.
            if( Utils.isNull(data) )
                return;

            if( Utils.isNull(mCurrentTrackUUID) )
                return;

            Track track = TrackDbHelper.get(getContext()).getTrack(mCurrentTrackUUID);
            if( Utils.isNull(track) )
                return;

            // A multi-selection arrives as ClipData and a single pick as getData, so ClipData is
            // checked first. Example: choosing three images attaches three files in one pass and
            // reloads the list once afterwards.
            if(!Utils.isNull(data.getClipData())){
                for(int i = 0; i < data.getClipData().getItemCount(); i++) {
                    if( !Utils.isNull(data.getClipData().getItemAt(i)) ) {
                        Uri selectedImage = data.getClipData().getItemAt(i).getUri();
                        TrackUtils.attachPhotoFile(track, selectedImage, getContext());
                    }
                }
            }else if( !Utils.isNull(data.getData()) ){
                Uri selectedImage = data.getData();
                TrackUtils.attachPhotoFile(track, selectedImage, getContext());
            }

            reloadListHolder();
        } else if (requestCode == 200) { // Mail.ru auth

            // The Mail.ru sign-in result carries a refresh token and a uid. A blank token changes
            // nothing; otherwise both values are stored on the current user, saved locally,
            // uploaded, and the list is reloaded.
            String refreshToken = data.getStringExtra("refresh_token");
            String uid = data.getStringExtra("uid");

            if( !StringUtils.isNullOrBlank(refreshToken) ) {

                User user = CurrentUser.get(getContext()).getCurrentUser();
                if( Utils.isNull(user) )
                    return;

                user.setMailRURefreshToken(refreshToken);
                user.setMailRUUid(uid);
                UserDbHelper.get(getContext()).update(user);
                CurrentUser.get(getContext()).uploadCurrentUser();

                reloadListHolder();
            }

        } else if (requestCode == RequestCodes.REQUEST_CODE_FLICKR_AUTH) { // Flickr auth
            // The Flickr result carries an access token and a secret. Both are stored only when
            // the token is non-blank and a user is signed in, and then the user is saved,
            // uploaded, and the list reloaded.
            String accessToken = data.getStringExtra("phototracker.flickr.accces_token");
            String accessTokenSecret = data.getStringExtra("phototracker.flickr.accces_token_secret");

            if( !StringUtils.isNullOrBlank(accessToken) ) {

                User user = CurrentUser.get(getContext()).getCurrentUser();
                if( Utils.isNull(user) )
                    return;

                user.setFlickrAccessToken(accessToken);
                user.setFlickrAccessTokenSecret(accessTokenSecret);
                UserDbHelper.get(getContext()).update(user);
                CurrentUser.get(getContext()).uploadCurrentUser();

                reloadListHolder();
            }
        } else if (requestCode == 300){ // Google Photos auth
            String refreshToken = data.getStringExtra("google_photos.code");
            if(StringUtils.isNullOrBlank(refreshToken)){
                MessageUtils.showMessageBox(getString(R.string.app_error_title), getString(R.string.google_photos_invalid_refresh_token) + "\n" + data.getStringExtra("google_photos.error_description"),
                        R.mipmap.ic_error, getContext());
                return;
            }
            // need to generate auth token
            GooglePhotosAuthTokenTask task = new GooglePhotosAuthTokenTask(refreshToken, getContext(), new GooglePhotosAuthTokenTask.OnAuthCompleted() {
                @Override
                public void onCompleted(String accesToken) {
                    if(!StringUtils.isNullOrBlank(accesToken)) {
                        User user = CurrentUser.get(getContext()).getCurrentUser();
                        if (Utils.isNull(user))
                            return;

                        UserHelper.setGooglePhotosRefreshToken(user, accesToken);
                        UserDbHelper.get(getContext()).update(user);
                        CurrentUser.get(getContext()).uploadCurrentUser();

                        reloadListHolder();
                    }
                }

                @Override
                public void onFailed(String message) {

                }
            });
            task.executeAsync();
        }else if (requestCode == RequestCodes.REQUEST_PHOTO_CLOUD_TYPE) { // photo cloud type dialog
            if( Utils.isNull(data) || Utils.isNull(data.getExtras()) )
                return;
            getAvailableActivity(activity->{
                if( data.getExtras().containsKey("PhotoCloudType") ) {
                    User user = CurrentUser.get(getContext()).getCurrentUser();
                    if (Utils.isNull(user))
                        return;

                    User.PhotoCloudTypes photoCloudType = (User.PhotoCloudTypes)data.getExtras().getSerializable("PhotoCloudType");
                    user.setPhotoCloudType(photoCloudType);
                    UserDbHelper.get(getContext()).update(user);
                    CurrentUser.get(getContext()).forceToReload();

                    CurrentUser.get(getContext()).uploadCurrentUser();

                    switch( user.getPhotoCloudType() ){
                        case MAIL_RU: MailRURunAuthHelper.run(activity); break;
                        case FLICKR: FlickrRunAuthHelper.run(activity); break;
                        case VK: VKRunAuth.get().launch(); break;
                        case GOOGLE_PHOTOS: GooglePhotosRunAuthHelper.run(activity); break;
                    }
                }
            });
        }else {
            // Request codes not handled above are passed to BaseFragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // endregion

    public static TrackListFragment newInstance(
        Modes mode, UUID notificationUUID, UUID trackUUID, ArrayList<UUID> trackUUIDs,
        UUID userUUID, PageItemContent pageItem
    ) {
        // Every value goes into the arguments even when null; onCreateView treats a null mode as
        // MY_TRACKS and null UUIDs as "no filter". The track list must be an ArrayList because it
        // is read back with a cast.
        Bundle args = new Bundle();
        TrackListFragment fragment = new TrackListFragment();
        args.putSerializable(EXTRA_TRACK_LIST_MODE, mode);
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUUID);
        args.putSerializable(EXTRA_TRACK_UUID, trackUUID);
        args.putSerializable(EXTRA_TRACK_LIST_UUIDS, trackUUIDs);
        args.putSerializable(EXTRA_USER_UUID, userUUID);
        args.putSerializable(EXTRA_PAGE_ITEM, pageItem);
        fragment.setArguments(args);

        return fragment;
    }

    public interface Callbacks {
        void onTrackSelected(Track track);
    }

    /**
     * RecyclerView reuses a holder for different tracks, so bindTrack replaces mTrack, and each
     * click handler reads mTrack at click time rather than when the listener was attached. The
     * holder also owns the two live-track timers, and bindTrack stops them on every bind so a
     * reused row never keeps polling its previous track.
     */
    private class TrackListHolder extends RecyclerView.ViewHolder {

        private Track mTrack;
        /**
         * Set by bindTrack. Row actions use it to update or remove their own position through
         * updateAt and removeAt.
         */
        private TrackListAdapter mTrackListAdapter;

        /**
         * Each java.util.Timer runs its tasks on its own background thread, which is why every
         * task it runs reaches views only through runOnUiThread. mLiveTrackTimer downloads the
         * live track, and mLiveTrackTimerUI only redraws the row.
         */
        private Timer mLiveTrackTimer;
        private Timer mLiveTrackTimerUI;
        private TimerTask mLiveTrackTimerTask;
        private TimerTask mLiveTrackTimerTaskUI;

        private RelativeLayout mFrame;
        private CircleImageView mAvatarImageView;
        private RelativeLayout mLiveTrackFrame;
        private ImageButton mLiveTrackMapButton;
        private TextView mOnlineLastTimeStampTextView;
        private TextView mUserNameTextView;
        private ImageView mTrackTypeImageView;
        private TextView mStartDateTextView;
        private TextView mStartTimeTextView;
        private ImageView mSyncFlagImageView;
        private TextView distance_text_view;
        private TextView distance_metrics_text_view;
        private TextView duration_text_view;
        private TextView total_climb_text_view;
        private TextView total_climb_up_text_view;
        private TextView total_climb_down_text_view;
        private TextView total_climb_metrics_text_view;
        private TextView total_climb_up_metrics_text_view;
        private TextView total_climb_down_metrics_text_view;
        private TextView max_climb_text_view;
        private TextView max_climb_metrics_text_view;
        private ImageButton mTrackMapButton;
        private ImageButton mMenuButton;
        private ImageButton mAccessButton;
        private ImageButton mFavoritiesButton;
        private RelativeLayout mTrackPhotoLayout;
        private ImageView mTrackPhotoImageView;
        private ViewGroup mImageRightFrameView;
        private TextView mImageCounterTextView;
        private ImageView mNotSyncedImageView;
        private ViewGroup mLoadingPanel;
        private ViewGroup mGooglePhotosNeedToConfigureFrame;
        private ImageButton mLikeButton;
        private ProgressBar mLikeProgressFrame;
        private TextView mLikeCounterTextView;
        private ImageButton mCommentButton;
        private TextView mCommentCounterTextView;
        private FlexboxLayout mUserNamesFrame;
        private FlexboxLayout mPhotosUserNamesFrame;
        private ViewGroup comment_frame;
        private TextView mCommentTextView;
        private ImageButton comment_menu_button;
        private ImageButton translate_button;
        private ViewGroup translate_frame;
        private TextView translate_title_text_view;
        private TextView translate_text_view;
        private TextView translate_yandex_text_view;
        private ViewGroup like_and_photos_frame;
        private LinearLayout mLikePhotosFrame;
        private ImageView mLikePhotosButton;
        private TextView mLikePhotosCounterTextView;
        private ViewGroup mCommentPhotosFrame;
        private ImageView mCommentPhotosButton;
        private TextView mCommentPhotosCounterTextView;
        private ViewGroup comment_locations_frame;
        private ImageView comment_locations_button;
        private TextView comment_locations_count_text_view;
        private ViewGroup mSyncProgressFrame;

        /**
         * Listeners are attached once per holder while mTrack is still null, which is why most of
         * them check mTrack before acting.
         */
        public TrackListHolder(View view) {
            super(view);

            mFrame = (RelativeLayout)view.findViewById(R.id.list_item_frame);
            mAvatarImageView = (CircleImageView) view.findViewById(R.id.list_item_avatar_image_view);
            mAvatarImageView.setOnClickListener((v)->showUserInfo());
            mLiveTrackFrame = (RelativeLayout)view.findViewById(R.id.list_item_live_track_frame);
            mLiveTrackFrame.setOnClickListener((v)-> SimpleTooltipUtils.showAutoHide(R.string.live_process_hint, v, getContext(), null));
            mLiveTrackMapButton = (ImageButton) view.findViewById(R.id.list_item_track_map_online_button);
            mOnlineLastTimeStampTextView = (TextView) view.findViewById(R.id.online_last_timestamp_textview);
            mUserNameTextView = (TextView) view.findViewById(R.id.list_item_username_text_view);
            mUserNameTextView.setOnClickListener((v)->showUserInfo());
            mTrackTypeImageView = (ImageView) view.findViewById(R.id.list_item_track_type_image_view);
            // The owner gets the track-type menu; other users get a tooltip describing the current
            // type.
            mTrackTypeImageView.setOnClickListener((view2)->{
                if(isCurrentTrackEditable())
                    changeTrackType();
                else
                    SimpleTooltipUtils.showAutoHide(getTrackTypeTextHintResource(mTrack.getTrackType()), view2, getContext(), null);
            });
            mStartDateTextView = (TextView) view.findViewById(R.id.list_item_start_date_text_view);
            mStartTimeTextView = (TextView) view.findViewById(R.id.list_item_start_time_text_view);
            mSyncFlagImageView = (ImageView) view.findViewById(R.id.list_item_sync_flag_image_view);
            // A synced track shows a tooltip only. An unsynced one offers a sync dialog whose
            // handler is created at click time, so creating it records this row's track in
            // mCurrentTrackUUID.
            mSyncFlagImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( Utils.isNull(mTrack) )
                        return;

                    if( DbSchema.SYNC.equals(mTrack.getSync()) ) {
                        SimpleTooltipUtils.showAutoHide(getString(R.string.synced_toast_message), view, getContext(), null);
                    }else{
                        MessageUtils.showMessageBox(R.string.not_synced_toast_title, R.string.not_synced_toast_message,
                                R.string.mark_for_upload_ok, R.string.mark_for_upload_cancel,
                                R.mipmap.ic_sync, getContext(), getSyncDialogEventHandler());
                    }
                }
            });
            ((ViewGroup)view.findViewById(R.id.distance_frame)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { showDistanceHint(view); }
            });
            distance_text_view = (TextView) view.findViewById(R.id.distance_text_view);
            distance_metrics_text_view = (TextView) view.findViewById(R.id.distance_metrics_text_view);
            ((ViewGroup)view.findViewById(R.id.duration_frame)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { SimpleTooltipUtils.showAutoHide(getString(R.string.duration_hint), view, getContext(), null); }
            });
            duration_text_view = (TextView) view.findViewById(R.id.duration_text_view);
            ViewGroup total_climb_frame = (ViewGroup)view.findViewById(R.id.total_climb_frame);
            ViewGroup total_climb_up_frame = (ViewGroup)view.findViewById(R.id.total_climb_up_frame);
            ViewGroup total_climb_down_frame = (ViewGroup)view.findViewById(R.id.total_climb_down_frame);
            total_climb_frame.setOnClickListener(this::showTotalClimbHint);
            total_climb_up_frame.setOnClickListener(this::showTotalClimbUpHint);
            total_climb_down_frame.setOnClickListener(this::showTotalClimbDownHint);
            total_climb_text_view = (TextView) view.findViewById(R.id.total_climb_text_view);
            total_climb_up_text_view = (TextView) view.findViewById(R.id.total_climb_up_text_view);
            total_climb_down_text_view = (TextView) view.findViewById(R.id.total_climb_down_text_view);
            total_climb_metrics_text_view = (TextView) view.findViewById(R.id.total_climb_metrics_text_view);
            total_climb_up_metrics_text_view = (TextView) view.findViewById(R.id.total_climb_up_metrics_text_view);
            total_climb_down_metrics_text_view = (TextView) view.findViewById(R.id.total_climb_down_metrics_text_view);
            ((ViewGroup)view.findViewById(R.id.max_climb_frame)).setOnClickListener(this::showMaxClimbHint);
            max_climb_text_view = (TextView) view.findViewById(R.id.max_climb_text_view);
            max_climb_metrics_text_view = (TextView) view.findViewById(R.id.max_climb_metrics_text_view);
            mMenuButton = (ImageButton) view.findViewById(R.id.list_item_menu_button);
            updateContextMenu();
            mTrackMapButton = (ImageButton) view.findViewById(R.id.list_item_track_map_button);
            mTrackMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The third argument is true only in FEED mode. The map's result comes back
                    // under REQUEST_CODE_MAP_PAGER and either reloads the list or asks the host to
                    // recreate itself.
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if( Utils.isNull(mTrack) )
                                return;
                            activity.startActivityForResult(TrackViewMapActivity.newIntent(
                                    getContext(), mTrack.getUUID(),
                                    Modes.FEED.equals( mMode)), RequestCodes.REQUEST_CODE_MAP_PAGER );
                        }
                    });
                }
            });
            mAccessButton = (ImageButton) view.findViewById(R.id.list_item_access_button);
            // No track is bound yet, so here the button is visible only in MY_TRACKS mode;
            // updateItemUI recomputes it per track.
            updateAccessButton();
            mAccessButton.setOnClickListener((v)->changeTrackAccessType());
            mFavoritiesButton = (ImageButton)view.findViewById(R.id.list_item_favorites_button);
            // Toggles the track in the signed-in user's favourites and saves the user. The row is
            // redrawn in place, except when a favourite is removed while the FAVORITES period is
            // listed; then the list reloads so the track disappears. bIsInFavorites holds the
            // state before the toggle, so true shows the "removed" tooltip.
            mFavoritiesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(Utils.isNull(mTrack))
                        return;
                    if( Utils.isNull(getContext()) )
                        return;

                    mCurrentTrackUUID = mTrack.getUUID();
                    User user = CurrentUser.get(getContext()).getCurrentUser();
                    if( Utils.isNull(user) )
                        return;

                    boolean bIsInFavorites = user.isTrackInFavorites(mCurrentTrackUUID);
                    if( !bIsInFavorites )
                        user.addFavoritesTrack(mCurrentTrackUUID);
                    else
                        user.removeFavoritesTrack(mCurrentTrackUUID);
                    CurrentUser.get(getContext()).saveCurrentUser(user);

                    if(!bIsInFavorites || !Settings.get(getContext()).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES)) {
                        mAdapter.updateAt(mAdapter.getAdapterPositionByTrackUUID(mTrack.getUUID()), mTrack);
                    }else{
                        reloadListHolder(); // removed while favorites are shown
                    }

                    SimpleTooltipUtils.showAutoHide(
                        bIsInFavorites ? R.string.favorites_remove : R.string.favorites_add, view, getContext(), null);
                }
            });
            mTrackPhotoLayout = (RelativeLayout)view.findViewById(R.id.list_item_track_photo_layout);
            mTrackPhotoImageView = (ImageView) view.findViewById(R.id.list_item_track_photo_image);
            mTrackPhotoImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showTrackImagesPager();
                }
            });
            mImageRightFrameView = (ViewGroup) view.findViewById(R.id.list_item_image_right_frame);
            mImageCounterTextView = (TextView) view.findViewById(R.id.list_item_image_counter_textview);
            mNotSyncedImageView = (ImageView) view.findViewById(R.id.list_item_not_synced_image_view);
            // An unsynced photo is handled by cloud state. When no photo cloud is chosen, or the
            // chosen one lacks its token, the user is offered the cloud type dialog. Otherwise the
            // user is offered an upload through getSyncDialogForPhotoEventHandler, with the chosen
            // cloud's icon.
            mNotSyncedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if( Utils.isNull(getContext()) )
                                return;
                            User user = CurrentUser.get(getContext()).getCurrentUser();
                            if( User.PhotoCloudTypes.NONE.equals(user.getPhotoCloudType()) ||
                                    ( User.PhotoCloudTypes.FLICKR.equals(user.getPhotoCloudType()) && StringUtils.isNullOrBlank(user.getFlickrAccessToken())) ||
                                    ( User.PhotoCloudTypes.VK.equals(user.getPhotoCloudType()) && StringUtils.isNullOrBlank(UserHelper.getVKAccessToken(user)) ) ||
                                    ( User.PhotoCloudTypes.MAIL_RU.equals(user.getPhotoCloudType()) && StringUtils.isNullOrBlank(user.getMailRURefreshToken()) ) ||
                                    ( User.PhotoCloudTypes.GOOGLE_PHOTOS.equals(user.getPhotoCloudType()) && StringUtils.isNullOrBlank(UserHelper.getGooglePhotosRefreshToken(user)) )
                            ) {
                                MessageUtils.showMessageBox(R.string.not_synced_photo_cloud_not_configured_title, R.string.not_synced_photo_cloud_not_configured_message,
                                    R.string.flickr_configure_button_ok, android.R.string.cancel,
                                        R.drawable.ic_cloud_photo, activity, new MessageUtils.onDialogFinished() {
                                    @Override
                                    public void onCancelPressed() { /*NOP*/ }
                                    @Override
                                    public void onOKPressed(String value) { changePhotoCloudType(); }
                                });
                            }else{
                                MessageUtils.showMessageBox(R.string.not_synced_photo_title, R.string.not_synced_photo_message,
                                        R.string.mark_for_upload_ok, android.R.string.cancel,
                                        UserHelperUI.getPhotoCloudTypeImage(user), activity, getSyncDialogForPhotoEventHandler());
                            }
                        }
                    });
                }
            });
            mLoadingPanel = (ViewGroup) view.findViewById(R.id.list_item_track_loading_photo);
            // Becomes visible only when the photo loader in updatePhotoUI reports that Google
            // Photos must be configured. A tap confirms and then starts that sign-in flow.
            mGooglePhotosNeedToConfigureFrame = (ViewGroup) view.findViewById(R.id.list_item_google_photos_need_to_configure);
            mGooglePhotosNeedToConfigureFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GooglePhotosDialogHelper.showConfirmDialogForCurrentUser(getContext(), new GooglePhotosDialogHelper.OnFinished() {
                        @Override
                        public void onCompleted() {
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    GooglePhotosRunAuthHelper.run(activity);
                                }
                            });
                        }
                    });
                }
            });
            mLikeButton = (ImageButton) view.findViewById(R.id.like_item_track_button);
            // The requested like state is the inverse of the button's selected state. When the
            // like completes, the track is re-read from the database and the row is redrawn on the
            // UI thread at its current adapter position.
            mLikeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            ControlsHelperUI.likeTrack(mTrack, activity, !view.isSelected(), mLikeButton, mLikeProgressFrame, new ControlsHelperUI.OnFinished() {
                                @Override
                                public void onCompleted(Track track) {
                                    mTrack = TrackDbHelper.get(activity).getTrack(track.getUUID());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mTrackListAdapter.updateAt(getAdapterPosition(), mTrack);
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            mLikeProgressFrame = (ProgressBar)view.findViewById(R.id.list_item_like_track_progress_frame);
            mLikeCounterTextView = (TextView) view.findViewById(R.id.like_item_track_counter_textview);
            mCommentButton = (ImageButton) view.findViewById(R.id.comment_item_track_button);
            // Opens the comment list for this track; its result under REQUEST_COMMENT reloads the
            // list.
            mCommentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if( Utils.isNull(mTrack) )
                                return;
                            activity.startActivityForResult(CommentListActivity.newIntent(mTrack.getUUID(), getContext()),
                                    RequestCodes.REQUEST_COMMENT );
                        }
                    });
                }
            });
            mCommentCounterTextView = (TextView) view.findViewById(R.id.comment_item_track_counter_textview);
            mUserNamesFrame = (FlexboxLayout)view.findViewById(R.id.like_user_names_frame);
            mPhotosUserNamesFrame = (FlexboxLayout)view.findViewById(R.id.like_photos_user_names_frame);
            comment_frame = (ViewGroup)view.findViewById(R.id.comment_frame);
            mCommentTextView = (TextView) view.findViewById(R.id.list_item_comment_text_view);
            // Evaluated at construction, before a track is bound, so here it depends only on
            // whether the mode is MY_TRACKS. A tap on the text opens editComment, which returns at
            // once for tracks the user cannot edit.
            mCommentTextView.setTextIsSelectable(!isCurrentTrackEditable());
            mCommentTextView.setOnClickListener((view2)->editComment());
            comment_menu_button = (ImageButton)view.findViewById(R.id.comment_menu_button);
            updateCommentContextMenu();
            translate_button = (ImageButton)view.findViewById(R.id.translate_button);
            translate_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    translate();
                }
            });
            translate_frame = (ViewGroup)view.findViewById(R.id.translate_frame);
            // Starts hidden, and updateItemUI shows it only when the track carries a stored
            // translation.
            translate_frame.setVisibility(View.GONE);
            translate_title_text_view = (TextView) view.findViewById(R.id.translate_title_text_view);
            translate_text_view = (TextView) view.findViewById(R.id.translate_text_view);
            translate_yandex_text_view = (TextView)view.findViewById(R.id.translate_yandex_text_view);
            // LinkMovementMethod makes any links in the attribution text respond to taps.
            translate_yandex_text_view.setMovementMethod(LinkMovementMethod.getInstance());
            like_and_photos_frame = (ViewGroup)view.findViewById(R.id.like_and_photos_frame);
            // A tap on the likes-and-photos frame opens the image list, which returns early when
            // the track has no photos.
            like_and_photos_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) { showTrackImagesList(); }
            });
            mLikePhotosFrame = (LinearLayout)view.findViewById(R.id.like_photos_frame);
            mLikePhotosButton = (ImageView) view.findViewById(R.id.like_item_photos_button);
            mLikePhotosCounterTextView = (TextView) view.findViewById(R.id.like_item_photos_counter_textview);
            mCommentPhotosFrame = (ViewGroup)view.findViewById(R.id.comment_photos_frame);
            mCommentPhotosButton = (ImageView) view.findViewById(R.id.comment_item_photos_button);
            mCommentPhotosCounterTextView = (TextView) view.findViewById(R.id.comment_item_photos_counter_textview);
            comment_locations_frame = (ViewGroup)view.findViewById(R.id.comment_locations_frame);
            // Opens the same comment list as the comment button, with the extra "COMMENT_LOCATION"
            // value, and returns under the same request code.
            comment_locations_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            if( Utils.isNull(mTrack) )
                                return;
                            activity.startActivityForResult(CommentListActivity.newIntent(mTrack.getUUID(), "COMMENT_LOCATION", getContext()),
                                    RequestCodes.REQUEST_COMMENT );
                        }
                    });
                }
            });
            comment_locations_button = (ImageView) view.findViewById(R.id.comment_locations_button);
            comment_locations_count_text_view = (TextView) view.findViewById(R.id.comment_locations_count_text_view);
            mSyncProgressFrame = (ViewGroup)view.findViewById(R.id.sync_progress_frame);
        }

        /**
         * The picker result comes back to the fragment's onActivityResult without naming a track,
         * so this row's UUID is stored in mCurrentTrackUUID first.
         */
        private void attachPhotos() {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    if( Utils.isNull(mTrack) )
                        return;

                    mCurrentTrackUUID = mTrack.getUUID();

                    AttachmentsHelper.browseImageFiles(activity, RequestCodes.REQUEST_ATTACH_PHOTO, true);
                }
            });
        }

        /**
         * Plans a road route along the stored track on a background thread and replaces the app's
         * current route with it. Before that it checks, in order, for a context and a UUID, that
         * the track exists, for connectivity (which shows its own message), and for the pro
         * version. When a route is found it is stored in Settings, and the host is finished and
         * the start screen opened.
         */
        private void buildRouteByTrack(UUID trackUUID) {
            if (Utils.isNullVarArgs(getContext(),trackUUID))
                return;
            final Track track = TrackDbHelper.get(getContext()).getTrack(trackUUID);
            if( Utils.isNull(track) )
                return;

            if (!ConnectivityStatus.isConnectedWithMessage(getContext()))
                return;

            if(!ProtectUtils.isProLegalVersion(getContext())){
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            final ProgressDialog progressDialog = UIUtils.showProgressDialog(R.string.route_progress_title, getContext());

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if( Utils.isNull(getContext()) )
                            return;

                        Route route = new Route();
                        route.setRouteFromPoint(TrackUtils.toGeoPoint(ListUtils.getFirst(track.getTrackData())));
                        route.setRouteToPoint(TrackUtils.toGeoPoint(ListUtils.getLast(track.getTrackData())));
                        //add up to 100 intermediate stop points along the track
                        int stopPoints = Math.min(100, (int) mTrack.getDistance());
                        // Up to 100 stop points are sampled evenly from the track. Example: 250
                        // points and a distance of 12.7 give 12 stops; step = 250 / 12 = 20, so
                        // points 20, 40, ..., 240 are added. A distance under 1 gives no stops,
                        // and 50 points with 100 stops give step max(1, 0) = 1, so every point
                        // after the first is used.
                        if (stopPoints > 0) {
                            int step = Math.max(1, track.getTrackData().size() / stopPoints);
                            for (int i = step; i < track.getTrackData().size(); i+=step) {
                                route.addStopPoint(TrackUtils.toGeoPoint(track.getTrackData().get(i)));
                            }
                        }
                        route.setRouteType(RouteUtils.getRouteTypeByTrackType(track.getTrackType()));

                        ArrayList<GeoPoint> waypoints = new ArrayList<GeoPoint>();
                        waypoints.add(route.getRouteFromPoint());
                        waypoints.addAll(route.getStopPoints());
                        waypoints.add(route.getRouteToPoint());
                        OSRMRoadManager roadManager;
                        roadManager = new OSRMRoadManager(getContext(), StringUtils.EMPTY_STRING);
                        roadManager.setMean(RouteUtils.getRouteMeanByTrackType(route.getRouteType()));

                        // The request sends start, stops and end together. Only the first returned
                        // road's status decides success, and on success every returned road is
                        // kept with index 0 selected.
                        List<Road> roads = Arrays.asList(roadManager.getRoads(waypoints));

                        if (!roads.isEmpty() && roads.get(0).mStatus == Road.STATUS_OK) {
                            route.setRoads(roads);
                            route.setCurrentRoadIndex(0);
                            Settings.get(getContext()).setCurrentRouteType(route.getRouteType());
                            Settings.get(getContext()).setCurrentRoute(route);
                            Settings.get(getContext()).setCurrentMapStartScreenBounds(null);

                            UIUtils.dismissProgressDialog(progressDialog);

                            // reopen start screen to show the built route
                            getAvailableActivity(activity -> {
                                // The host is finished and the start screen is opened fresh after
                                // the new route and cleared map bounds have been stored in
                                // Settings.
                                activity.finish();
                                startActivity(StartScreenActivity.newIntent(activity));
                            });
                        }
                    } catch (Exception | OutOfMemoryError ex) {
                        Log.e(TAG, "buildRouteByTrack:run: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
                    } finally {
                        // Runs on every path, so the progress dialog also closes when no road has
                        // STATUS_OK or an exception or OutOfMemoryError is caught.
                        UIUtils.dismissProgressDialog(progressDialog);
                    }
                }
            });
            thread.start();
        }

        private void changePhotoCloudType(){
            if( Utils.isNull(CurrentUser.get(getContext()).getCurrentUser()) )
                return;

            // The dialog targets this fragment with REQUEST_PHOTO_CLOUD_TYPE, so the choice
            // arrives in onActivityResult, which saves it and starts that cloud's sign-in.
            PhotoCloudTypesDialogFragment dialog = new PhotoCloudTypesDialogFragment();
            dialog.setTargetFragment(thisFragmentForCallback, RequestCodes.REQUEST_PHOTO_CLOUD_TYPE);
            dialog.show(getFragmentManager(), "PhotoCloudType");
        }

        private void changeTrackAccessType() {
            if( Utils.isNull(mTrack) )
                return;

            mCurrentTrackUUID = mTrack.getUUID();

            // The menu is offset 33 dp when a user is signed in and 3 dp otherwise. The chosen
            // index maps through AccessTypes.fromInteger onto the stored track, read again by
            // mCurrentTrackUUID. When the menu's flag is true the same type also becomes the
            // default for new tracks.
            getAvailableActivity((activity)->
                MenuHelperUI.showChangeAccessTypeMenu(activity, mAccessButton, false, false,
                    DpToPxAndPxToDpUtils.convertDpToPixel(!Utils.isNull(CurrentUser.get(getContext()).getCurrentUser()) ? 33 : 3),
                    DpToPxAndPxToDpUtils.convertDpToPixel(0), (view, index, value) -> {

                        Track track = TrackDbHelper.get(getContext()).getTrack(mCurrentTrackUUID);
                        AccessTypes trackAccessType = AccessTypes.fromInteger(index);
                        track.setAccessType( trackAccessType );
                        TrackDbHelper.get(getContext()).update(track);

                        if(value){
                            Settings.get(getContext()).setTrackAccessTypeDefault(trackAccessType);
                        }

                        reloadListHolder();
            }));
        }

        private void changeTrackType() {
            if( Utils.isNull(mTrack) )
                return;

            mCurrentTrackUUID = mTrack.getUUID();

            // The chosen menu position maps to a type through fromIntegerMenuIndex; the stored
            // track is re-read by mCurrentTrackUUID, updated, and the list reloaded.
            getAvailableActivity((activity)->
                MenuHelperUI.showChangeTrackTypeMenu(activity, mTrackTypeImageView,
                    false, false, false,
                    DpToPxAndPxToDpUtils.convertDpToPixel(4), 0, (view, index, value) ->{

                Track track = TrackDbHelper.get(getContext()).getTrack(mCurrentTrackUUID);
                if( Utils.isNull(track) )
                    return;
                track.setTrackType(Track.TrackTypes.fromIntegerMenuIndex(index));
                TrackDbHelper.get(getContext()).update(track);

                reloadListHolder();
            }));
        }

        /**
         * Stops early unless there is a context, a bound track, and location services that pass
         * the check. The confirmation text lists start date and time, distance with its unit,
         * duration, and the comment when there is one.
         */
        private void continueRecordingTrack() {
            if( Utils.isNull(getContext()) )
                return;
            if( Utils.isNull(mTrack) )
                return;
            if( !TrackerLocationServicesHelper.checkLocationServices(getContext(), false) )
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.continue_track_confirm_title);
            builder.setMessage(getResources().getString(R.string.continue_track_confirm_message) + "\n\n" +
                    mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n" +
                    TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " +
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". " +
                    mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment(): ""));
            builder.setPositiveButton(R.string.continue_track_confirm_button_ok,
                    (dialogInterface, i) -> getAvailableActivity((activity)->{
                        // The service start is posted to the current thread's Handler, so it runs
                        // after this callback has returned and the host's finish has already been
                        // requested.
                        new Handler().post(()-> {
                            TrackerGPSServiceHelper.startService(mTrack.getUUID(), activity);
                        });
                        activity.finish();
            }));
            builder.setNegativeButton(android.R.string.cancel,
                    (dialogInterface, i) -> {});
            builder.create().show();
        }

        /**
         * Any type without its own case, including a walk, falls back to the walk hint.
         */
        private int getTrackTypeTextHintResource(Track.TrackTypes trackType) {
            switch(trackType){
                case RUN_TRACK_TYPE: return R.string.run_comment;
                case BIKE_TRACK_TYPE: return R.string.bike_comment;
                case SKI_TRACK_TYPE: return R.string.ski_comment;
                case CAR_TRACK_TYPE: return R.string.car_comment;
                case TRAIN_TRACK_TYPE: return R.string.train_comment;
                case OTHER_TRACK_TYPE: return R.string.other_comment;
                default: return R.string.walk_comment;
            }
        }

        private void hideLoadingPanel() {
            if( !Utils.isNull(mLoadingPanel) )
                mLoadingPanel.setVisibility(View.GONE);
        }

        /**
         * Adds the track to the user's hidden list and saves the user. The reload drops it in FEED
         * and both custom modes, which pass their tracks through processHideTracks; the MY_TRACKS
         * query does not.
         */
        private void hideTrack() {
            if (Utils.isNull(mTrack))
                return;

            if (Utils.isNull(mTrack.getUUID()))
                return;

            User user = CurrentUser.get(getContext()).getCurrentUser();
            if (Utils.isNull(user))
                return;

            user.addHideTrack(mTrack.getUUID());
            CurrentUser.get(getContext()).saveCurrentUser(user);

            reloadListHolder();
        }

        /**
         * Only the owner, or anyone in MY_TRACKS mode, can edit. On OK the full stored track is
         * re-read before the comment is set, so the update starts from the database copy rather
         * than the row's list copy, and the row is redrawn at its own position.
         */
        private void editComment() {
            if( !isCurrentTrackEditable() )
                return;

            MessageUtils.showInputTextDialog(R.string.input_comment_track_title, mTrack.getComment(), getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() { }
                    @Override
                    public void onOKPressed(String value) {
                        mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
                        mTrack.setComment(value);
                        TrackDbHelper.get(getContext()).update(mTrack);
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mTrackListAdapter.updateAt(getAdapterPosition(), mTrack);
                                    }
                                });
                            }
                        });
                    }
                });
        }

        private void editTrack() {
            if(!ProtectUtils.isProLegalVersion(getContext())){
                GetProVersionHelper.showDialog(getContext());
                return;
            }
            Settings.get(getContext()).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.startActivityForResult(TrackEditMapActivity.newIntent(
                            getContext(), mTrack.getUUID(), false), RequestCodes.REQUEST_CODE_EDIT_TRACK );
                }
            });
        }

        /**
         * Building the handler already stores this row's track in mCurrentTrackUUID. On OK a full
         * Sync runs; when it completes, the list reloads and scrolls back to that track. Failures
         * and the like and comment callbacks are ignored.
         */
        private MessageUtils.onDialogFinished getSyncDialogEventHandler(){
            if( !Utils.isNull(mTrack) )
                mCurrentTrackUUID = mTrack.getUUID();
            return new MessageUtils.onDialogFinished() {
                @Override
                public void onCancelPressed() {}
                @Override
                public void onOKPressed(String value) {
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            new Sync( activity, new OnTaskFinished() {
                                @Override
                                public void onTaskCompleted(UploadTrackPhotoSupport component) {
                                    reloadListHolder();
                                    mScrollToTrackUUID = mCurrentTrackUUID;
                                    posListHolderToCurrentTrack();
                                }
                                @Override
                                public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {}
                                @Override
                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {}
                                @Override
                                public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {}
                                @Override
                                public void onTaskFailed(String error) {}
                            } ).run();
                        }
                    });
                }
            };
        }

        /**
         * On OK the stored track is re-read, its totals are recalculated and saved, and then a
         * full Sync runs. A track deleted in the meantime makes it return without syncing.
         */
        private MessageUtils.onDialogFinished getSyncDialogForPhotoEventHandler(){
            return new MessageUtils.onDialogFinished() {
                @Override
                public void onCancelPressed() {}
                @Override
                public void onOKPressed(String value) {
                    mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
                    if( Utils.isNull(mTrack) )
                        return;
                    mCurrentTrackUUID = mTrack.getUUID();
                    mTrack.recalculateTotals();
                    TrackDbHelper.get(getContext()).update(mTrack);
                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {

                            new Sync( activity, new OnTaskFinished() {
                                @Override
                                public void onTaskCompleted(UploadTrackPhotoSupport component) {
                                    reloadListHolder();
                                    mScrollToTrackUUID = mCurrentTrackUUID;
                                    posListHolderToCurrentTrack();
                                }
                                @Override
                                public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {}
                                @Override
                                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {}
                                @Override
                                public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {}
                                @Override
                                public void onTaskFailed(String error) {}
                            } ).run();
                        }
                    });
                }
            };
        }

        /**
         * The stored track is re-read, its totals are recalculated and saved, and it is read once
         * more so the row shows the saved state; a sync is then offered. If the user cancels, the
         * recalculated track stays saved and waits for a later sync.
         */
        private void markToUpload(){
            if(Utils.isNull(mTrack))
                return;

            mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
            mTrack.recalculateTotals();
            TrackDbHelper.get(getContext()).update(mTrack);

            mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
            mAdapter.updateAt(mAdapter.getAdapterPositionByTrackUUID(mTrack.getUUID()), mTrack);

            MessageUtils.showMessageBox(R.string.mark_for_upload_title, R.string.mark_for_upload_message,
                    R.string.mark_for_upload_ok, R.string.mark_for_upload_cancel, getContext(), getSyncDialogEventHandler());
        }

        /**
         * MY_TRACKS makes every row editable. In other modes a row is editable only when the
         * track's owner UUID equals the signed-in user's. Example: a feed track by another user,
         * or any row while signed out, is read-only.
         */
        private boolean isCurrentTrackEditable(){
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            return Modes.MY_TRACKS.equals(mMode) ||
                    (
                        !Utils.isNull(mTrack) &&
                        !Utils.isNull(mTrack.getUserUUID()) &&
                        !Utils.isNull(currentUser) &&
                        mTrack.getUserUUID().equals(currentUser.getUUID())
                    );
        }

        private boolean isCommentExists(){
            return !Utils.isNull(mTrack) && !StringUtils.isNullOrBlank(mTrack.getComment());
        }

        private boolean isCommentTranslated(){
            return !Utils.isNull(mTrack) && !Utils.isNull(mTrack.getCommentTranslated()) &&
                    !StringUtils.isNullOrBlank(mTrack.getCommentTranslated().getText());
        }

        /**
         * True when there is a comment and the track's language differs from the app's current
         * language.
         */
        private boolean isCommentTranslatable(){
            return !Utils.isNull(mTrack) && !StringUtils.isNullOrBlank(mTrack.getComment()) &&
                !LocaleHelper.getCurrentLanguage(getContext()).equals(TrackUtils.getTrackLanguage(mTrack, getContext()));
        }

        /**
         * A photo counts as uploaded when it has an id for the cloud the user has currently
         * chosen. NONE always gives false. Example: with FLICKR chosen, a photo that has only a VK
         * id counts as not uploaded. Types without a case here count as uploaded.
         */
        private boolean isPhotoUploaded(TrackPhoto photo) {

            User user = CurrentUser.get(getContext()).getCurrentUser();

            switch(user.getPhotoCloudType()){
                case FLICKR: if( StringUtils.isNullOrBlank(photo.getFlickrPhotoid()) ) return false; break;
                case MAIL_RU: if( StringUtils.isNullOrBlank(photo.getMailRUPhotoid()) ) return false; break;
                case VK: if( StringUtils.isNullOrBlank(photo.getVKPhotoid()) ) return false; break;
                case GOOGLE_PHOTOS: if( StringUtils.isNullOrBlank(photo.getGooglePhotosPhotoid()) ) return false; break;
                case NONE: return false;
            }

            return true;
        }

        /**
         * On confirmation the track is deleted from the database and its row is removed, also from
         * the unfiltered list during a search. The count is refreshed, and the caller gets an OK
         * result.
         */
        private void removeTrack() {
            if (Utils.isNull(getContext()))
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.remove_track_confirm_title);
            builder.setMessage(getResources().getString(R.string.remove_track_confirm_message) + "\n\n" +
                    mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n" +
                    TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " +
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". " +
                    mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment(): ""));
            builder.setPositiveButton(R.string.remove_confirm_button_ok, (dialogInterface, i) -> {
                TrackDbHelper.get(getContext()).delete(mTrack);
                mTrackListAdapter.removeAt(getAdapterPosition());
                updateTotalsUI();
                setActivityResultOK();
            });
            builder.setNegativeButton(android.R.string.cancel,
                    (dialogInterface, i) -> {});
            builder.create().show();
        }

        /**
         * A signed-in user, a non-null photo list and a stored Flickr token are required; a
         * missing token shows a one-button notice instead. The confirmation includes the photo
         * count, and accepting clears the upload group notification before the upload starts.
         */
        private void runFlickrUpload() {

            if (Utils.isNull(getContext()))
                return;

            if(Utils.isNull(mTrack.getPhotoFiles()))
                return;

            User user = CurrentUser.get(getContext()).getCurrentUser();
            if(Utils.isNull(user))
                return;

            if(StringUtils.isNullOrBlank(user.getFlickrAccessToken())){
                android.app.AlertDialog alert = new android.app.AlertDialog.Builder(getContext()).create();
                alert.setTitle(getResources().getString(R.string.flickr_not_setup_title));
                alert.setMessage(getResources().getString(R.string.flickr_not_setup_message));
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.flickr_upload_confirm_title);
            builder.setMessage(getResources().getString(R.string.flickr_upload_confirm_message) + "\n\n" +
                    getResources().getString(R.string.flickr_upload_photos_count) + " " + mTrack.getPhotoFiles().size() + "\n" +
                    mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n" +
                    TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " +
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". " +
                    mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment() : ""));
            builder.setPositiveButton(R.string.flickr_upload_confirm_button_ok, (dialogInterface, i) -> {
                FlickrUploadGroupNotification.get(getContext()).clear();
                FlickrHelper.startUpload(mTrack, getContext(), null);
            });
            builder.setNegativeButton(android.R.string.cancel,
                    (dialogInterface, i) -> {});
            builder.create().show();
        }

        /**
         * The RunKeeper token comes from Settings rather than from the user record. A blank token
         * shows a notice; otherwise, after confirmation, exportRunKeeper sends the full stored
         * track.
         */
        private void runRunkeeperUpload() {

            if (Utils.isNull(getContext()))
                return;

            String accessToken = Settings.get(getContext()).getRunkeeperAccessToken();
            if( StringUtils.isNullOrBlank(accessToken) ){
                android.app.AlertDialog alert = new android.app.AlertDialog.Builder(getContext()).create();
                alert.setTitle(getResources().getString(R.string.runkeeper_not_setup_title));
                alert.setMessage(getResources().getString(R.string.runkeeper_not_setup_message));
                alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.ok), (dialog, which) -> dialog.dismiss());
                alert.show();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(true);
            builder.setTitle(R.string.runkeeper_upload_confirm_title);
            builder.setMessage(getResources().getString(R.string.runkeeper_upload_confirm_message) + "\n\n" +
                    mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeFormatted() + "\n" +
                    TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " +
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". " +
                    mTrack.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "."
                            + (mTrack.getComment() != null ? "\n" + mTrack.getComment() : ""));
            builder.setPositiveButton(R.string.runkeeper_confirm_button_ok,
                    (dialogInterface, i) -> exportRunKeeper(mTrack, accessToken));
            builder.setNegativeButton(android.R.string.cancel,
                    (dialogInterface, i) -> {});
            builder.create().show();
        }

        /**
         * The tooltip text takes the unit name from MetricsUtils, which picks between the miles
         * and metric strings.
         */
        private void showDistanceHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.distance_hint,
                    MetricsUtils.getStringMetrics(R.string.distance_full_miles_2, R.string.distance_full_metrics_2, getContext())),
                    view, getContext(), null);
        }

        private void showTotalClimbHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.total_climb_toast_message,
                    MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())),
                    view, getContext(), null);
        }

        private void showTotalClimbUpHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.total_climb_up_toast_message,
                    MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())),
                    view, getContext(), null);
        }

        private void showTotalClimbDownHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.total_climb_down_toast_message,
                    MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())),
                    view, getContext(), null);
        }

        private void showMaxClimbHint(View view) {
            SimpleTooltipUtils.showAutoHide(getString(R.string.max_climb_toast_message,
                    MetricsUtils.getStringMetrics(R.string.altitude_full_miles_2, R.string.altitude_full_metrics_2, getContext())), view, getContext(), null);
        }

        /**
         * Charts are a pro feature; without it the upgrade dialog opens instead.
         */
        private void showTrackAnalytics() {

            if(!ProtectUtils.isProLegalVersion(getContext())){
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            startActivity(TrackChartActivity.newIntent(getContext(), mTrack.getUUID()));
        }

        /**
         * A live track opens at its newest photo and any other track at its first. Rows without
         * photos do nothing.
         */
        private void showTrackImagesList() {

            if (mTrack.getPhotoFiles().size() <= 0)
                return;

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    String photoName = mTrack.isOnline() ?
                            mTrack.getLastPhotoItem().getName() :
                            mTrack.getFirstPhotoItem().getName();
                    activity.startActivityForResult(TrackImagesListActivity.newIntent(mTrack.getUUID(),
                            photoName, getContext()), RequestCodes.REQUEST_CODE_IMAGES_PAGER );
                }
            });
        }

        /**
         * The pager opens read-only when the user cannot edit the track. The photo list is cast to
         * ArrayList for the intent, so getPhotoFiles must return one.
         */
        private void showTrackImagesPager() {
            if( Utils.isNull(mTrack))
                return;
            if (ListUtils.isEmpty(mTrack.getPhotoFiles()))
                return;

            String photoName = mTrack.isOnline() ?
                    mTrack.getLastPhotoItem().getName() :
                    mTrack.getFirstPhotoItem().getName();
            Intent intent = TrackImagesPagerActivity.newIntent(mTrack.getUUID(),
                    (ArrayList<TrackPhoto>)mTrack.getPhotoFiles(), photoName,
                    !isCurrentTrackEditable(), getContext());
            getAvailableActivity(activity -> activity.startActivityForResult(intent,
                    RequestCodes.REQUEST_CODE_IMAGES_PAGER));
        }

        private void showUserInfo() {
            if( Utils.isNull(mTrack) )
                return;
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.startActivity(UserInfoActivity.newIntent(mTrack.getUserUUID(), getContext()));
                }
            });
        }

        /**
         * The first download runs one second after binding and then every
         * getDownloadOnlineInterval minutes. Example: an interval of 2.5 gives 2.5 * 60 * 1000 =
         * 150000 ms. A null server track or a failure redraws from stored values.
         */
        private void startLiveTrackTimer() {
            mLiveTrackTimer = new Timer();
            mLiveTrackTimerTask= new TimerTask() {
                @Override
                public void run() {
                    if( Utils.isNullVarArgs(mTrack, getContext()))
                        return;

                    syncProgressVisibility(true);

                    new SyncDownloadLiveTrackTask(mTrack.getUUID(), getContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {
                        @Override
                        public void onTaskCompleted(Track serverTrack) {

                            if( Utils.isNull(serverTrack) ) {
                                //set to UI stored values
                                syncProgressVisibility(false);
                                updateItemUI();
                                return;
                            }

                            //set to UI server values
                            TrackDbHelper.get(getContext()).updateLiveTrack(serverTrack);
                            mTrack = TrackDbHelper.get(getContext()).getTrack(serverTrack.getUUID());
                            TrackDbHelper.get(getContext()).readAdditionalInfo(serverTrack);
                            //need to sync with reference in adapter
                            Track.replaceTrack(mTrackListAdapter.getTracks(), mTrack);
                            // The re-read track replaces the old object in both adapter lists, so
                            // filtering and later binds see the downloaded data and not the old
                            // copy.
                            Track.replaceTrack(mTrackListAdapter.getTracksSource(), mTrack);

                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            syncProgressVisibility(false);
                                            updateItemUI();
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onTaskFailed(String error) {
                            syncProgressVisibility(false);
                            updateItemUI();
                        }
                    }).executeAsync();
                }
            };
            mLiveTrackTimer.schedule(mLiveTrackTimerTask,
                    1000,
                    (long)(Settings.get(getContext()).getDownloadOnlineInterval() * 60 * 1000));
        }

        /**
         * Redraws the row every UPDATE_LIVE_TRACK_INTERVAL_UI, starting one second after binding,
         * without any download. Its only purpose is to advance the elapsed-time text.
         */
        private void startLiveTrackTimerUI() {
            mLiveTrackTimerUI = new Timer();
            mLiveTrackTimerTaskUI = new TimerTask() {
                @Override
                public void run() {
                    updateItemUI();
                }
            };
            mLiveTrackTimerUI.schedule(mLiveTrackTimerTaskUI,
                    1000,
                    UPDATE_LIVE_TRACK_INTERVAL_UI);
        }

        /**
         * Cancels the task and then the timer and drops the timer reference. A second call, or a
         * call before any timer was started, does nothing.
         */
        private void stopLiveTrackTimer() {
            if(!Utils.isNull(mLiveTrackTimerTask))
                mLiveTrackTimerTask.cancel();

            if(!Utils.isNull(mLiveTrackTimer)) {
                mLiveTrackTimer.cancel();
                mLiveTrackTimer = null;
            }
        }

        private void stopLiveTrackTimerUI() {
            if(!Utils.isNull(mLiveTrackTimerTaskUI))
                mLiveTrackTimerTaskUI.cancel();

            if(!Utils.isNull(mLiveTrackTimerUI)) {
                mLiveTrackTimerUI.cancel();
                mLiveTrackTimerUI = null;
            }
        }

        /**
         * Called from timer and download threads, so the visibility change is always posted to the
         * UI thread.
         */
        private void syncProgressVisibility(boolean bVisible) {
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            mSyncProgressFrame.setVisibility(bVisible ? View.VISIBLE : View.GONE);
                        }
                    });
                }
            });
        }

        /**
         * Translates the comment from the track's language into the app's current language. The
         * result is stored and shown through updateTranslation on the UI thread; failures are
         * ignored.
         */
        private void translate() {
            if( Utils.isNull(mTrack) )
                return;
            if(StringUtils.isNullOrBlank(mTrack.getComment()))
                return;

            String languageFrom = TrackUtils.getTrackLanguage(mTrack, getContext());
            String languageTo = LocaleHelper.getCurrentLanguage(getContext());

            TranslateUtils.translate(mTrack.getComment(),
                    languageFrom, languageTo, getContext(), new OnTranslateCompleted() {
                        @Override
                        public void onTaskCompleted(Translation translation) {
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateTranslation(translation);
                                        }
                                    });
                                }
                            });
                        }

                @Override
                public void onTaskFailed(String error) {}
            });
        }

        private void updateAccessButton(){
            mAccessButton.setVisibility(isCurrentTrackEditable() ? View.VISIBLE : View.GONE);
        }

        /**
         * The menu is built on each tap so item visibility reflects the track bound at that
         * moment. Removing the comment is never offered, and the translate item's title shows the
         * source and target language emoji. The callback returns false after acting.
         */
        private void updateCommentContextMenu() {

            if( Utils.isNull(comment_menu_button) )
                return;

            comment_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Utils.isNull(getContext()))
                        return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_common, menuBuilder);
                    for (MenuItem item : menuBuilder.getVisibleItems()) {
                        switch (item.getItemId()) {
                            case R.id.menu_copy_item:
                                item.setVisible(!StringUtils.isNullOrBlank(mTrack.getComment()));
                                break;
                            case R.id.menu_copy_translation_item:
                            case R.id.menu_remove_translation_item:
                                item.setVisible(isCommentTranslated());
                                break;
                            case R.id.menu_edit_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_remove_item:
                                item.setVisible(false);
                                break;
                            case R.id.menu_report_item:
                                item.setVisible(!isCurrentTrackEditable() && !StringUtils.isNullOrBlank(mTrack.getComment()));
                                break;
                            case R.id.menu_translate_item:
                                item.setVisible(false);
                                if( isCommentExists() ) {
                                    item.setVisible(true);
                                    item.setTitle(getString(R.string.menu_action_translate,
                                            StringUtils.getEmojiByLanguage(TrackUtils.getTrackLanguage(mTrack, getContext())),
                                            StringUtils.getEmojiByLanguage(LocaleHelper.getCurrentLanguage(getContext()))));
                                }
                                break;
                        }
                    }

                    MenuPopupHelper popupHelper = new MenuPopupHelper(getContext(), menuBuilder, v);
                    popupHelper.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_translate_item:
                                    translate();
                                    break;
                                case R.id.menu_copy_item:
                                    ClipboardUtils.copy(mTrack.getComment(), getContext());
                                    break;
                                case R.id.menu_copy_translation_item:
                                    if(!Utils.isNull(mTrack.getCommentTranslated()) && !StringUtils.isNullOrBlank(mTrack.getCommentTranslated().getText()) )
                                        ClipboardUtils.copy(mTrack.getCommentTranslated().getText(), getContext());
                                    break;
                                case R.id.menu_edit_item:
                                    editComment();
                                    break;
                                case R.id.menu_remove_translation_item:
                                    updateTranslation(null);
                                    break;
                                case R.id.menu_report_item:
                                    ReportViolationHelper.reportTrack(mTrack, getContext());
                                    break;
                            }
                            return false;
                        }
                        @Override
                        public void onMenuModeChange(MenuBuilder menu) { }
                    });
                    popupHelper.show();
                }
            });
        }

        /**
         * The menu is built on each tap, and actions that change a track appear only when
         * isCurrentTrackEditable allows. The menu_track_type_item entry shows the track's
         * access-type icon, and selecting it opens changeTrackAccessType. The callback returns
         * false after acting.
         */
        private void updateContextMenu() {

            if(Utils.isNull(mMenuButton))
                return;

            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if( Utils.isNull(getContext()) )
                        return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_track_list, menuBuilder);
                    for (MenuItem item : menuBuilder.getVisibleItems()) {
                        switch (item.getItemId()) {
                            case R.id.menu_hide_item:
                                item.setVisible(true);
                                break;
                            case R.id.menu_report_item:
                                item.setVisible(!isCurrentTrackEditable());
                                break;
                            case R.id.menu_continue_recording_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_edit_track_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_build_route_item:
                                item.setVisible(true);
                                break;
                            case R.id.menu_remove_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_attach_photo_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_runkeeper_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_flickr_upload_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_gpx_item:
                                item.setVisible(true);
                                break;
                            case R.id.menu_chart_item:
                                item.setVisible(true);
                                break;
                            case R.id.menu_track_type_item:
                                item.setVisible(isCurrentTrackEditable() && !Utils.isNull(mTrack));
                                if(!Utils.isNull(mTrack))
                                    item.setIcon(TrackHelperUI.getTrackAccessTypeImage(mTrack.getAccessType()));
                                break;
                            case R.id.menu_mark_to_upload_item:
                                item.setVisible(isCurrentTrackEditable());
                                break;
                            case R.id.menu_share_track_item:
                                item.setVisible(true);
                                break;
                        }
                    }

                    MenuPopupHelper popupHelper = new MenuPopupHelper(getContext(), menuBuilder, v);
                    popupHelper.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_hide_item:
                                    hideTrack();
                                    break;
                                case R.id.menu_report_item:
                                    ReportViolationHelper.reportTrack(mTrack, getContext());
                                    break;
                                case R.id.menu_continue_recording_item:
                                    continueRecordingTrack();
                                    break;
                                case R.id.menu_edit_track_item:
                                    editTrack();
                                    break;
                                case R.id.menu_build_route_item:
                                    if(!Utils.isNull(mTrack))
                                        buildRouteByTrack(mTrack.getUUID());
                                    break;
                                case R.id.menu_remove_item:
                                    removeTrack();
                                    break;
                                case R.id.menu_attach_photo_item:
                                    attachPhotos();
                                    break;
                                case R.id.menu_runkeeper_item:
                                    runRunkeeperUpload();
                                    break;
                                case R.id.menu_flickr_upload_item:
                                    runFlickrUpload();
                                    break;
                                case R.id.menu_gpx_item:
                                    writeTrackToGPX();
                                    break;
                                case R.id.menu_chart_item:
                                    showTrackAnalytics();
                                    break;
                                case R.id.menu_track_type_item:
                                    changeTrackAccessType();
                                    break;
                                case R.id.menu_mark_to_upload_item:
                                    markToUpload();
                                    break;
                                case R.id.menu_share_track_item:
                                    TrackUtils.shareTrack(mTrack, getContext());
                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });
                    popupHelper.show();
                }
            });
        }

        /**
         * May be called from timer threads, so all view work is posted to the UI thread, and
         * mTrack is checked there because it can change before the post runs. It redraws every
         * part of the row from mTrack, including the owner's name and avatar from the user table,
         * the totals, the comment, the translation, the photo and the like and comment counters.
         */
        private void updateItemUI() {

            if (Utils.isNull(getContext()))
                return;

            getAvailableActivity((activity)-> activity.runOnUiThread(()-> {

                if (Utils.isNull(mTrack))
                    return;

                User user = CurrentUser.get(getContext()).getCurrentUser();

                // update context menu
                updateContextMenu();

                mUserNameTextView.setText(StringUtils.EMPTY_STRING);
                mFrame.setBackgroundColor(mTrack.isOnline() ? ContextCompat.getColor(getContext(), R.color.online_frame_color) : Color.TRANSPARENT);
                mLiveTrackFrame.setVisibility(mTrack.isOnline() ? View.VISIBLE : View.GONE);
                mLiveTrackMapButton.setVisibility(mTrack.isOnline() ? View.VISIBLE : View.GONE);
                if (mTrack.isOnline())
                    UIUtils.blink(mLiveTrackMapButton);

                //update UI for online track
                if (!Utils.isNull(mTrack) && mTrack.isOnline()) {
                    TrackLocation lastLocation = mTrack.getLastTrackItem();
                    if (!Utils.isNull(lastLocation)) {
                        // Minutes since the last location are truncated. Example: a 390000 ms gap
                        // gives 390000 / 1000 / 60 = 6.5, shown as 6.
                        long diff = Calendar.getInstance().getTime().getTime() - lastLocation.getTimeStamp().getTime();
                        mOnlineLastTimeStampTextView.setText(
                                getString(R.string.track_online_last_timestamp, (int) (diff / 1000.0 / 60.0)));
                    } else {
                        mOnlineLastTimeStampTextView.setText(R.string.track_online_last_timestamp_undefined);
                    }
                }

                mAccessButton.setVisibility(isCurrentTrackEditable() && !Utils.isNull(mTrack) ? View.VISIBLE : View.GONE);
                mTrackTypeImageView.setImageResource(TrackHelperUI.getTrackTypeImage(mTrack));

                UUID userUUID = mTrack.getUserUUID();
                if (!Utils.isNull(userUUID)) {
                    User userTemp = UserDbHelper.get(getContext()).getUserById(userUUID);
                    if (!Utils.isNull(userTemp)) {
                        mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(userTemp, getContext()));
                        mUserNameTextView.setText(StringUtils.coalesce(userTemp.getFullName(), userTemp.getName()));
                    }
                }

                mStartDateTextView.setText(mTrack.getStartDateFormatted());
                mStartTimeTextView.setText(mTrack.getStartTimeShortFormatted());

                // The sync flag appears only to a signed-in user who can edit the track. It shows
                // the exclamation icon while the track is NOT_SYNC.
                if (!Utils.isNull(user)) {
                    mSyncFlagImageView.setVisibility(isCurrentTrackEditable() ? View.VISIBLE : View.GONE);
                    mSyncFlagImageView.setImageResource(mTrack.getSync().equals(DbSchema.NOT_SYNC) ?
                            R.mipmap.ic_exclamation : R.mipmap.ic_connect_black);
                } else {
                    mSyncFlagImageView.setVisibility(View.GONE);
                }

                ControlsHelperUI.updateTextViewWithBlink(mTrack, distance_text_view,
                        TrackUtils.getDistanceFormatted(mTrack, getContext()),
                        TrackUtils.getDistanceFormatted(0.0d, getContext()));
                distance_metrics_text_view.setText(MetricsUtils.getStringMetrics(R.string.miles_title, R.string.metrics_title,
                        getContext()));
                ControlsHelperUI.updateTextViewWithBlink(mTrack, duration_text_view,
                        mTrack.getDurationTimeShortFormatted(), DateUtils.getShortDurationFormatted(0));
                // Climb values go through MetricsUtils.toFeet and are truncated by longValue.
                // Example: 152.9 becomes 152 when no conversion is applied.
                total_climb_text_view.setText(String.format(Locale.getDefault(),"%d",
                        MetricsUtils.toFeet(mTrack.getTotalClimb(), getContext()).longValue()));
                total_climb_up_text_view.setText(String.format(Locale.getDefault(),"%d",
                        MetricsUtils.toFeet(mTrack.getTotalClimbUp(), getContext()).longValue()));
                total_climb_down_text_view.setText(String.format(Locale.getDefault(),"%d",
                        MetricsUtils.toFeet(mTrack.getTotalClimbDown(), getContext()).longValue()));
                String totralClimbMetrics = getResources().getString(R.string.total_climb, MetricsUtils.getStringMetrics(
                        R.string.altitude_miles, R.string.altitude_metrics, getContext()));
                total_climb_metrics_text_view.setText(totralClimbMetrics);
                total_climb_up_metrics_text_view.setText(totralClimbMetrics);
                total_climb_down_metrics_text_view.setText(totralClimbMetrics);
                max_climb_text_view.setText(String.format(Locale.getDefault(),"%d",
                        MetricsUtils.toFeet(mTrack.getMaxClimb(), getContext()).longValue()));
                max_climb_metrics_text_view.setText(getResources().getString(R.string.total_climb, MetricsUtils.getStringMetrics(
                        R.string.altitude_miles, R.string.altitude_metrics, getContext())));

                // An empty comment frame stays visible to the owner so it can be tapped to add a
                // comment; it is hidden only when the comment is blank and the track is read-only.
                comment_frame.setVisibility(StringUtils.isNullOrBlank(mTrack.getComment()) && !isCurrentTrackEditable() ?
                        View.GONE : View.VISIBLE);
                ControlsHelperUI.updateTextViewWithBlinkHtml(mTrack, mCommentTextView,
                        mTrack.getComment(), StringUtils.EMPTY_STRING);

                //translation
                translate_frame.setVisibility(View.GONE);
                if (!Utils.isNull(mTrack.getCommentTranslated())) {
                    translate_frame.setVisibility(View.VISIBLE);
                    translate_text_view.setText(mTrack.getCommentTranslated().getText());
                    translate_title_text_view.setText(getString(R.string.translate_action_title,
                        StringUtils.getEmojiByLanguage(mTrack.getCommentTranslated().getLanguageFrom()),
                        StringUtils.getEmojiByLanguage(mTrack.getCommentTranslated().getLanguageTo())));
                }
                // The standalone translate button stays hidden for every track; translation is
                // reached through the comment menu instead.
                translate_button.setVisibility(View.GONE);

                //process img layout
                mTrackPhotoLayout.setVisibility(mTrack.getPhotoFiles().size() > 0 ? View.VISIBLE : View.GONE);
                ControlsHelperUI.updateTextViewWithBlink(mTrack, mImageCounterTextView,
                        " " + String.valueOf(mTrack.getPhotoFiles().size()) + " ", " 0 ");
                mImageRightFrameView.bringToFront();
                updateNotSyncedImageView();
                mAccessButton.setImageResource(TrackHelperUI.getTrackAccessTypeImage(mTrack.getAccessType()));
                updateAccessButton();
                if( !Utils.isNull(user) ) {
                    UIUtils.setVisibility(mFavoritiesButton, true);
                    mFavoritiesButton.setImageResource((user.isTrackInFavorites(mTrack.getUUID()) ?
                            R.mipmap.ic_main : R.drawable.ic_not_main));
                }else{
                    UIUtils.setVisibility(mFavoritiesButton, false);
                }

                //load photos
                updatePhotoUI();

                // Both photo counter frames follow the photo list: hidden when it is null or
                // empty.
                mLikePhotosFrame.setVisibility((Utils.isNull(mTrack.getPhotoFiles()) || mTrack.getPhotoFiles().size() <= 0 ?
                        View.GONE : View.VISIBLE));
                mCommentPhotosFrame.setVisibility((Utils.isNull(mTrack.getPhotoFiles()) || mTrack.getPhotoFiles().size() <= 0 ?
                        View.GONE : View.VISIBLE));

                // Counters play sounds only for live tracks and only when the map sound setting is
                // on; otherwise null is passed and they stay silent.
                Integer soundResId = null;
                if (!Utils.isNull(mTrack) && mTrack.isOnline() && Settings.get(getContext()).isSoundOnMap())
                    soundResId = R.raw.like_sound;
                Integer commentSoundResId = null;
                if (!Utils.isNull(mTrack) && mTrack.isOnline() && Settings.get(getContext()).isSoundOnMap())
                    commentSoundResId = R.raw.comment_sound;

                ControlsHelperUI.updateLikesUI(mTrack, mLikeCounterTextView, mLikeButton, mUserNamesFrame,
                        getLayoutInflater(), soundResId, activity);
                ControlsHelperUI.updatePhotoLikesUI(mTrack, mLikePhotosCounterTextView, mPhotosUserNamesFrame,
                        mLikePhotosButton, getLayoutInflater(), soundResId, activity);
                ControlsHelperUI.updatePhotoCommentsUI(mTrack, mCommentPhotosCounterTextView, mCommentPhotosButton,
                        getLayoutInflater(), commentSoundResId, activity);
                ControlsHelperUI.updateLocationCommentsUI(mTrack, comment_locations_frame,
                        comment_locations_count_text_view, comment_locations_button,
                        getLayoutInflater(), commentSoundResId, activity);
                ControlsHelperUI.updateCommentsUI(mTrack, mCommentCounterTextView, mCommentButton,
                        commentSoundResId, activity);
            }));
        }

        /**
         * Hidden first, then shown only to the track's owner when at least one photo is not
         * uploaded to the chosen cloud. With no cloud chosen, any photo shows it.
         */
        private void updateNotSyncedImageView() {

            mNotSyncedImageView.setVisibility(View.GONE);

            User currentUser = CurrentUser.get(getContext()).getCurrentUser();

            if (Utils.isNull(mTrack) || Utils.isNull(currentUser))
                return;

            if (!currentUser.getUUID().equals(mTrack.getUserUUID()))
                return;

            if (Utils.isNull(mTrack.getPhotoFiles()))
                return;

            // show marker if one of the photos not uploaded yet
            for (TrackPhoto photo : mTrack.getPhotoFiles()) {
                if (!isPhotoUploaded(photo)) {
                    mNotSyncedImageView.setVisibility(View.VISIBLE);
                    mImageRightFrameView.bringToFront();
                }
            }
        }

        /**
         * A live track shows its newest photo, and any other track shows its first main photo or
         * else its first photo. The bitmap is requested at the list width by half that width, for
         * example 1080 by 540. When the load completes, the configure frame may be shown and the
         * list scrolls to the target track.
         */
        private void updatePhotoUI() {

            mGooglePhotosNeedToConfigureFrame.setVisibility(View.GONE);

            if (Utils.isNull(mTrack)) {
                hideLoadingPanel();
                return;
            }

            // online tracks show the latest photo, others the main or first one
            TrackPhoto trackPhoto = mTrack.isOnline() ?
                    mTrack.getLastPhotoItem() :
                    Utils.coalesce(mTrack.getFirstMainPhotoItem(), mTrack.getFirstPhotoItem());
            if (Utils.isNull(trackPhoto)) {
                hideLoadingPanel();
                return;
            }

            // Incremented only when a load really starts, so each increment is matched by the
            // decrement in the completion callback.
            mFirstUpdateCounter++;

            AsyncBitmapLoadAndShowTask task = new AsyncBitmapLoadAndShowTask(
                    trackPhoto, BitmapUtils.BitmapQuality.GOOD, mTrackPhotoImageView,
                    recycler_view.getWidth(), recycler_view.getWidth() / 2, getContext(), mLoadingPanel,
                    isNeedGooglePhotosConfigure -> {
                if( isNeedGooglePhotosConfigure )
                    mGooglePhotosNeedToConfigureFrame.setVisibility(View.VISIBLE);
                posListHolderToCurrentTrack();
                mFirstUpdateCounter--;
                if( mFirstUpdateCounter <= 0 )
                    mScrollToTrackUUID = null;
            });
            task.executeAsync();
        }

        /**
         * A null translation removes the stored one, which is what the menu's remove action
         * passes. The full stored track is re-read, changed and saved, and the row is redrawn at
         * its position on the UI thread.
         */
        private void updateTranslation(Translation translation){

            if( Utils.isNull(mTrack) )
                return;
            if( Utils.isNull(getContext()))
                return;

            mTrack = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());
            mTrack.setCommentTranslated(translation);
            TrackDbHelper.get(getContext()).updateSyncedSilent(mTrack);

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTrackListAdapter.updateAt(getAdapterPosition(), mTrack);
                        }
                    });
                }
            });
        }

        /**
         * A pro feature. The full stored track is written to a temporary file named after its UUID
         * with a .gpx suffix and shared through ACTION_SEND with a file provider URI.
         */
        private void writeTrackToGPX() {
            if (Utils.isNull(getContext()))
                return;

            if(!ProtectUtils.isProLegalVersion(getContext())){
                GetProVersionHelper.showDialog(getContext());
                return;
            }

            Track track = TrackDbHelper.get(getContext()).getTrack(mTrack.getUUID());

            File gpxFile = FileUtils.getTempFile(track.getUUID().toString() + ".gpx", getContext());
            GPXUtils.writeTrackToGPX(gpxFile, track);
            Uri fileUri = GenericFileProvider.getUriForFile(getContext(), gpxFile);

            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra(Intent.EXTRA_STREAM, fileUri);
            i.setType("file/*");
            startActivity(i);
        }

        /**
         * Live tracks are replaced with their full stored copy. A track with no end time takes one
         * from its last location in the re-read copy; this value is not saved. After the redraw,
         * any previous timers are stopped and the progress is hidden, and new timers start only
         * for a live track.
         */
        public void bindTrack(Track track, TrackListAdapter trackAdapter) {
            mTrack = track;
            if(Utils.isNull(mTrack))
                return;
            //online tracks are reloaded from the database
            if( track.isOnline() ){
                mTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
            } else {
                //unfinished track: take end time from the last location
                if(Utils.isNull(track.getEndTime())) {
                    mTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
                    if( !Utils.isNull(mTrack) && Utils.isNull(mTrack.getEndTime())
                            && !Utils.isNull(mTrack.getTrackData())
                            && mTrack.getTrackData().size() > 0 ){
                        TrackLocation trackLoc = ListUtils.getLast(mTrack.getTrackData());
                        if( !Utils.isNull(trackLoc) )
                            mTrack.setEndTime( trackLoc.getTimeStamp() );
                    }
                }
            }
            mTrackListAdapter = trackAdapter;
            updateItemUI();
            //set online timer for current track
            stopLiveTrackTimer();
            stopLiveTrackTimerUI();
            syncProgressVisibility(false);
            if(mTrack.isOnline()) {
                startLiveTrackTimer();
                startLiveTrackTimerUI();
            }
        }
    }

    /**
     * mTracksSource holds the full loaded list and mTracks the list on screen. setTracks points
     * both at the same list, and a search narrows only mTracks, building a new list from
     * mTracksSource.
     */
    private class TrackListAdapter extends RecyclerView.Adapter<TrackListHolder> implements Filterable {

        private List<Track> mTracks;
        private List<Track> mTracksSource;

        /**
         * Leaves both lists null; getItemCount reports 0 until setTracks is called.
         */
        public TrackListAdapter() {
        }

        public TrackListAdapter(List<Track> tracks) {
            mTracks = tracks;
            mTracksSource = mTracks;
        }

        public List<Track> getTracks() {
            return mTracks;
        }

        public List<Track> getTracksSource() {
            return mTracksSource;
        }

        public void setTracks(List<Track> tracks) {
            mTracks = tracks;
            mTracksSource = mTracks;
        }

        /**
         * Out-of-range positions and a null list are ignored. The removal reaches mTracksSource
         * too, also while a search shows a filtered list.
         */
        public void removeAt(int position) {
            if( Utils.isNull(mTracks) )
                return;

            if (position < 0 || position >= mTracks.size())
                return;

            Track removed = mTracks.remove(position);
            if( mTracksSource != mTracks && !Utils.isNull(mTracksSource) )
                mTracksSource.remove(removed);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mTracks.size());
        }

        /**
         * Positions equal to NO_POSITION are ignored. Without a filter both fields share one list,
         * so the source sees the change too; during a search only the shown list changes.
         */
        public void updateAt(int position, Track track) {
            if(position == RecyclerView.NO_POSITION)
                return;
            mTracks.set(position, track);
            notifyItemRangeChanged(position, 1);
        }

        @Override
        public TrackListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_track, parent, false);
            return new TrackListHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackListHolder holder, int position) {
            Track track = mTracks.get(position);
            holder.bindTrack( track, this);
        }

        @Override
        public int getItemCount() {
            if( Utils.isNull(mTracks) )
                return 0;
            else
                return mTracks.size();
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charString) {
                    // Android's Filter runs this method on a worker thread and publishResults on
                    // the UI thread. An empty query restores the full source list. Otherwise a
                    // track is kept when its comment contains the query in any letter case, and
                    // tracks without a comment are excluded. Example: "lake" matches "Morning Lake
                    // loop".
                    String charStringString = charString.toString();
                    List<Track> filteredTracks;
                    if (charStringString.isEmpty()) {
                        filteredTracks = mTracksSource;
                    } else {
                        List<Track> filteredList = new ArrayList<>();
                        for (Track track : mTracksSource) {

                            if(Utils.isNull(track.getComment()))
                                continue;

                            if (track.getComment().toLowerCase().contains(charStringString.toLowerCase())) {
                                filteredList.add(track);
                            }
                        }
                        filteredTracks = filteredList;
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filteredTracks;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The filtered list becomes the shown list, and the total count is refreshed
                    // to match it.
                    mTracks = (List<Track>) filterResults.values;
                    notifyDataSetChanged();
                    updateTotalsUI();
                }
            };
        }

        /**
         * Returns 0 when the list or the UUID is null or the track is not in the shown list, so a
         * missing track maps to the first row.
         */
        public int getAdapterPositionByTrackUUID(UUID uuid) {
            if( Utils.isNull(mTracks) || Utils.isNull(uuid) )
                return 0;

            Track track = Track.findTrack(mTracks, uuid);
            if( Utils.isNull(track) )
                return 0;
            else
                return mTracks.indexOf(track);
        }
    }

    /**
     * Saves the chosen period type and remembers the end date of the page being shown. It then
     * rereads the pages, which selects the last one, and moves to the new page nearest that date.
     * When no page matches, the list reloads on the default page.
     */
    private void changeTrackPeriodType(){
        getAvailableActivity(activity -> MenuHelperUI.showChangeTrackPeriodTypeMenu(activity,
                DpToPxAndPxToDpUtils.convertDpToPixel(36),
                new OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(View view, int index, boolean bValue) {
                    Settings.get(getContext()).setCurrentTrackPeriodType(Settings.TrackPeriodTypes.fromInteger(index));

                    getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            Date date = !Utils.isNull(mCurrentPageItem) ? mCurrentPageItem.getDateTo() : null;
                            activity.invalidateOptionsMenu();
                            mCurrentPageItem = null;
                            updateTrackPeriodTypeUI();
                            loadPageItems();
                            PageItemContent tempPageItem = PageItemsHolder.get(getContext()).getApproxPageByDate(date);
                            if (!Utils.isNull(tempPageItem))
                                updateCurrentPageItem(tempPageItem);
                            else {
                                reloadListHolder();
                                updateUI();
                            }
                        }
                    });
                }
            })
        );
    }

    /**
     * Only an expanded search view is collapsed; a null or already iconified one is left alone.
     */
    private void closeSearchView(){
        if( Utils.isNull(mSearchView) )
            return;
        if(!mSearchView.isIconified()){
            mSearchView.setIconified(true);
        }
    }

    /**
     * A blank token returns without exporting.
     */
    private void exportRunKeeper(Track track, String accessToken) {
        if (StringUtils.isNullOrBlank(accessToken))
            return;

        // Rows hold tracks loaded without points, so the full stored track is exported.
        RunKeeperExport export = new RunKeeperExport(TrackDbHelper.get(getContext()).getTrack(track.getUUID()), getContext());
        export.setAccessToken(accessToken);
        export.export();
    }

    /**
     * Registers the VK sign-in callbacks with the host. A successful login stores the token and
     * refreshes the title; a failed one stores an empty token.
     */
    private void initVKAuth(){
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                VKRunAuth.get().init(activity, new VKRunAuth.onCallback() {
                    @Override
                    public void onLogin(String token) {
                        TravelTrackerApplication.updateVKAccessToken(token, getContext());
                        updateUI();
                    }
                    @Override
                    public void onLoginFailed() {
                        TravelTrackerApplication.updateVKAccessToken(StringUtils.EMPTY_STRING, getContext());
                    }
                });
            }
        });
    }

    /**
     * Rereads the pages for the current period settings and selects the last one that
     * PageItemsHolder returns.
     */
    private void loadPageItems(){
        PageItemsHolder.get(getContext()).readPageItems();
        mCurrentPageItem = ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems());
    }

    /**
     * The position is computed now, but the scroll is posted so it runs after pending layout; the
     * offset places the row 1 pixel below the top.
     */
    private void posListHolderToCurrentTrack() {
        if( Utils.isNull(mScrollToTrackUUID) )
            return;

        int position = mAdapter.getAdapterPositionByTrackUUID(mScrollToTrackUUID);
        recycler_view.post(()-> {
            if( Utils.isNull(recycler_view.getLayoutManager()))
                return;
            ((LinearLayoutManager) recycler_view.getLayoutManager())
                    .scrollToPositionWithOffset(position, 1);
        });
    }

    private void reloadListHolder() {
        reloadListHolder(false);
    }

    private void reloadListHolder(final boolean bAllowSyncDownload) {
        reloadListHolder(bAllowSyncDownload, null);
    }

    /**
     * Shows the progress bar, then loads tracks for the current mode on a background thread and
     * publishes them on the UI thread. An active search is applied again to the new list. The list
     * then scrolls to the top, the totals are updated, the progress bar is hidden, and the
     * optional callback runs last.
     */
    private void reloadListHolder(final boolean bAllowSyncDownload, final OnCompleted callback) {

        if( Utils.isNull(mMode) )
            return;

        setVisibilityOnUiThread(loading_progress, true);
        bringToFrontOnUiThread(loading_progress);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                List<Track> tracks = null;
                User user = CurrentUser.get(getContext()).getCurrentUser();
                switch( mMode ){
                    case MY_TRACKS: {
                        tracks = TrackDbHelper.get(getContext()).getTracks(
                                Settings.get(getContext()).getCurrentTrackPeriodType(), mCurrentPageItem);
                        break;
                    }
                    case FEED: {
                        tracks = TrackDbHelper.get(getContext()).getFeedTracks(
                                mFilterUserUUID, Settings.get(getContext()).getCurrentTrackPeriodType(),mCurrentPageItem);
                        if( !Utils.isNull(user) )
                            tracks = user.processHideTracks(tracks);
                        break;
                    }
                    case CUSTOM_TRACK: {
                        tracks = new ArrayList<Track>();
                        Track track = TrackDbHelper.get(getContext()).getActiveTrackLight(mFilterTrackUUID);
                        if(Utils.isNull(track)){
                            // A single track that is not stored locally triggers a download only
                            // when bAllowSyncDownload is true. That download's completion reloads
                            // with false, so a track still missing afterwards does not start
                            // another download.
                            if(bAllowSyncDownload)
                                startRefreshing();
                        }else{
                            tracks = ListUtils.createSingeObjectList(track);
                        }
                        if( !Utils.isNull(user) )
                            tracks = user.processHideTracks(tracks);
                        break;
                    }
                    case CUSTOM_TRACK_LIST: {
                        tracks = new ArrayList<Track>();
                        if( !ListUtils.isEmpty(getTrackUUIDs()) ) {
                            for (UUID uuid : getTrackUUIDs()) {
                                Track track = TrackDbHelper.get(getContext()).getTrackLight(uuid);
                                if(Utils.isNull(track))
                                    continue;
                                tracks.add(track);
                            }
                            if( !Utils.isNull(user) )
                                tracks = user.processHideTracks(tracks);
                        }
                        break;
                    }
                }

                // The FAVORITES period narrows the result in every mode, after hidden tracks have
                // been removed.
                if( Settings.get(getContext()).getCurrentTrackPeriodType().equals( Settings.TrackPeriodTypes.FAVORITES ) &&
                    !Utils.isNull(user) )
                    tracks = user.processFavorites(tracks);

                final List<Track> loadedTracks = tracks;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setTracks replaces both the shown and source lists, so the search
                        // filter, if any, is applied again to the fresh data.
                        mAdapter.setTracks(loadedTracks);
                        if( Utils.isNull(mSearchView) || Utils.isNull(mSearchView.getQuery()) ||
                                StringUtils.isNullOrBlank(mSearchView.getQuery().toString()) )
                            mAdapter.notifyDataSetChanged();
                        else
                            mAdapter.getFilter().filter(mSearchView.getQuery());
                        // Scrolls to the top first; a callback such as posListHolderToCurrentTrack
                        // runs after this and can move the list to the target track.
                        recycler_view.smoothScrollToPosition(0);
                        updateTotalsUI();
                        setVisibility(loading_progress, false);
                        if(!Utils.isNull(callback))
                            callback.onCompleted();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Swiping right shows the previous page and swiping left the next one, as the left and right
     * arrows do.
     */
    OnSwipeTouchHorizontalListener mOnSwipeTouchHorizontalListener = new OnSwipeTouchHorizontalListener(getContext()) {
        public void onSwipeRight() {
            updateCurrentPageItem(PageItemsHolder.get(getContext()).getPrevPageItem(mCurrentPageItem));
        }
        public void onSwipeLeft() {
            updateCurrentPageItem(PageItemsHolder.get(getContext()).getNextPageItem(mCurrentPageItem));
        }
    };

    /**
     * Opens a date picker at the current page's start date and moves to the page nearest the
     * chosen date; no matching page leaves the list unchanged.
     */
    private void selectPeriodDateDialog() {

        if( Utils.isNull(mCurrentPageItem))
            return;

        DatePickerDialogUtils.showDateDialog(mCurrentPageItem.getDateFrom(), 1, getContext(), date -> {
            PageItemContent tempPageItem = PageItemsHolder.get(getContext()).getApproxPageByDate(date);
            if(!Utils.isNull(tempPageItem))
                updateCurrentPageItem(tempPageItem);
        });
    }

    private void selectPeriodDialog() {

        // The chooser receives the current page and calls updateCurrentPageItem with the page
        // picked.
        TrackPeriodTypeHelperUI.selectPeriodDialog(mCurrentPageItem, getContext(), this::updateCurrentPageItem);
    }

    /**
     * The download type follows the mode and filter: CUSTOM_TRACK asks for that one track, a set
     * user filter gives FULL_FILTER_USER, and otherwise FULL. On completion the list reloads from
     * the database and the spinner stops.
     */
    private void startRefreshing(){
        if (!Utils.isNull(mSwipeRefreshLayout) && !mSwipeRefreshLayout.isRefreshing())
            setRefreshingOnUiThread(mSwipeRefreshLayout, true);

        SyncDownloadTask downloadTask = new SyncDownloadTask(Modes.CUSTOM_TRACK.equals(mMode) ?
                SyncDownloadTask.DownloadTypes.CUSTOM_TRACK : !Utils.isNull(mFilterUserUUID) ?
                SyncDownloadTask.DownloadTypes.FULL_FILTER_USER : SyncDownloadTask.DownloadTypes.FULL,
                mFilterUserUUID, Modes.CUSTOM_TRACK.equals(mMode) ? mFilterTrackUUID : null, true, getContext(),
                new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport component) {
                        reloadListHolder();
                        setRefreshingOnUiThread(mSwipeRefreshLayout, false);
                    }
                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {
                    }
                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {
                    }
                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {
                    }
                    @Override
                    public void onTaskFailed(String error) {
                    }
                } );
        downloadTask.executeAsync();
    }

    /**
     * Every page change reloads the list and the title and returns the new page to the caller.
     */
    private void updateCurrentPageItem(PageItemContent pageItem) {
        mCurrentPageItem = pageItem;
        reloadListHolder();
        updateUI();
        setActivityResultOK();
    }

    /**
     * Shows or hides the totals bar from the stored setting. The toggle button gets a bottom
     * margin of -10 dp while the bar is shown and 0 otherwise.
     */
    private void updateShowTotalsUI(){
        boolean show = Settings.get(getContext()).isShowTotalsTracksList();
        setVisibility(bottom_totals_frame, show);
        show_hide_totals_button.setSelected(show);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)show_hide_totals_button.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, show ?
                DisplayMetricsUtils.convertDpToPixel(-10) : 0);
    }

    /**
     * The period title is shown for every period except ALL and FAVORITES, where the text set by
     * updateTitleUI stays. The arrows are disabled on the first and last pages.
     */
    private void updateTitleControlsUI(){
        if( !Utils.isNull(mCurrentPageItem) &&
            mCurrentPageItem.getPeriodTitleType() != Settings.TrackPeriodTypes.ALL &&
            mCurrentPageItem.getPeriodTitleType() != Settings.TrackPeriodTypes.FAVORITES )
            UIUtils.setText(title_text_view, mCurrentPageItem.getPeriodTitle());
        UIUtils.setEnabled(arrow_left_large_frame, !PageItemsHolder.get(getContext()).isFirstItem(mCurrentPageItem));
        UIUtils.setEnabled(arrow_right_large_frame, !PageItemsHolder.get(getContext()).isLastItem(mCurrentPageItem));

    }

    @Override
    public void updateUI() {
        // The title is redrawn before BaseFragment's own updateUI runs.
        updateTitleUI();
        super.updateUI();
    }

    /**
     * FEED and both custom modes show the feed title, or the filtered user's name and avatar when
     * that user is stored. MY_TRACKS shows the signed-in user's avatar and sets mFilterUserUUID to
     * that user, which startRefreshing then uses for its download type.
     */
    private void updateTitleUI(){
        mFilterFriendUser = null;
        if( Modes.FEED.equals(mMode) ||
            Modes.CUSTOM_TRACK.equals(mMode) ||
            Modes.CUSTOM_TRACK_LIST.equals(mMode) )
        {
            title_text_view.setText(R.string.menu_feed);
            title_avatar_image_view.setVisibility(View.GONE);
            if (!Utils.isNull(mFilterUserUUID)) {
                mFilterFriendUser = UserDbHelper.get(getContext()).getUserById(mFilterUserUUID);
                if (!Utils.isNull(mFilterFriendUser)) {
                    title_text_view.setText(StringUtils.coalesce(mFilterFriendUser.getFullName(), mFilterFriendUser.getName()));
                    title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(mFilterFriendUser, getContext()));
                    title_avatar_image_view.setVisibility(View.VISIBLE);
                    title_avatar_image_view.setOnClickListener((view)-> {
                        if( Utils.isNull(mFilterFriendUser) )
                            return;
                        getAvailableActivity(new ActivityEnabledListener() {
                            @Override
                            public void onActivityEnabled(FragmentActivity activity) {
                                activity.startActivity(UserInfoActivity.newIntent(mFilterFriendUser, getContext()));
                            }
                        });
                    });
                }
            }
        }else{
            title_text_view.setText(R.string.menu_track_list);
            // get current user
            User user = CurrentUser.get(getContext()).getCurrentUser();
            // A signed-out user leaves mFilterUserUUID unchanged, and the avatar click handler
            // then does nothing.
            if( !Utils.isNull(user) )
                mFilterUserUUID = user.getUUID();
            title_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(user, getContext()));
            title_avatar_image_view.setVisibility(View.VISIBLE);
            title_avatar_image_view.setOnClickListener((view)-> {
                if( Utils.isNull(user) )
                    return;
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.startActivity(UserInfoActivity.newIntent(user, getContext()));
                    }
                });
            });
        }

        updateTitleControlsUI();
    }

    /**
     * Counts the shown list, so during a search it reports the number of matches rather than all
     * loaded tracks.
     */
    private void updateTotalsUI() {
        getAvailableActivity((activity)-> activity.runOnUiThread(()-> UIUtils.setText(count_text_view,
                String.valueOf(ListUtils.size(mAdapter.getTracks())))));
        updateShowTotalsUI();
    }

    /**
     * Returns before the view is created. Page navigation is hidden for ALL and FAVORITES and
     * shown for every other period type.
     */
    private void updateTrackPeriodTypeUI(){
        if( Utils.isNull(period_types_image_view) )
            return;
        Settings.TrackPeriodTypes periodType = Settings.get(getContext()).getCurrentTrackPeriodType();
        period_types_image_view.setImageResource(TrackPeriodTypeHelperUI.getPeriodTypeImage(periodType));
        UIUtils.setVisibility(navigation_frame,
            periodType != Settings.TrackPeriodTypes.ALL && periodType != Settings.TrackPeriodTypes.FAVORITES);
    }

    public ArrayList<UUID> getTrackUUIDs() {
        return mTrackUUIDs;
    }

    /**
     * Run on the UI thread after reloadListHolder has published the loaded tracks.
     */
    interface OnCompleted{
        void onCompleted();
    }
}
