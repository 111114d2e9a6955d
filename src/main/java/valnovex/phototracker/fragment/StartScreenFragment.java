/*
 * Drives the start screen: a map child fragment, a navigation drawer, a bottom toolbar with badge
 * counters, a period title bar, route controls and a strip of online users. onCreate prepares
 * three ServiceConnections. onCreateView wires the views, attaches the map fragment, builds the
 * drawer and reads period page items on a worker thread. onResume binds to running services,
 * registers a network receiver, starts two Timers and handles geo, deep link, shared GPX and
 * notification requests, and onPause stops the timers and receiver again. Timer and worker threads
 * call many methods, so UI changes go through getAvailableActivity and runOnUiThread.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.holder.BadgeStyle;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.apache.sanselan.util.Debug;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.IssuesHelper;
import valnovex.phototracker.NetworkStateReceiver;
import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.PageItemsHolder;
import valnovex.phototracker.PermissionsHelper;
import valnovex.phototracker.PermissionsLocationHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.SupportDevelopmentHelper;
import valnovex.phototracker.TravelTrackerHelper;
import valnovex.phototracker.activity.AboutDialogActivity;
import valnovex.phototracker.activity.BackupManagerActivity;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.activity.FriendMessagesActivity;
import valnovex.phototracker.activity.HiddenTracksListActivity;
import valnovex.phototracker.activity.IssuesActivity;
import valnovex.phototracker.activity.LoginActivity;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.NotificationListActivity;
import valnovex.phototracker.activity.OfflineMapManagerActivity;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.SearchMapPlacesListActivity;
import valnovex.phototracker.activity.SettingsActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.activity.UsersActivity;
import valnovex.phototracker.backend.OnUserOperationCompleted;
import valnovex.phototracker.backend.Sync;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.backend.UserLocationsGetTask;
import valnovex.phototracker.contextmenu.OnMenuItemClickListener;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.user_locations.UserLocationDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.model.UserLocation;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.AttachmentsHelper;
import valnovex.phototracker.others.BackupUtilsTrackHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.others.MenuHelperUI;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.PrivacyPolicyHelperUI;
import valnovex.phototracker.others.ShowcaseHelper;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.TrackPeriodTypeHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.service.MyOnlineLocationService;
import valnovex.phototracker.service.SyncService;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.service.TrackerGPSServiceHelper;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DatePickerDialogUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DecimalUtils;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.GPXUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MenuErrorLogFixer;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.RuStoreUtils;
import valnovex.phototracker.utils.ServiceUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.SystemUtils;
import valnovex.phototracker.utils.ThemeHelper;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;
import valnovex.phototracker.utils.VibroUtils;
import valnovex.phototracker.widget.WidgetHelper;

/**
 * Inherits getAvailableActivity, reCreateAndAttachMapFragment, setVisibility, setText,
 * runOnUiThread and updateUI from its superclass chain. getAvailableActivity hands a
 * FragmentActivity to an ActivityEnabledListener, and almost every action here goes through it to
 * start activities or reach the UI thread.
 */
public class StartScreenFragment extends BaseMapContainerFragment {

    private final static String TAG = "StartScreenFragment";

    /**
     * Argument key whose UUID value processOnlineNotification reads on every onResume to clear the
     * matching system notification.
     */
    public static final String EXTRA_USER_LOCATION_NOTIFICATION_UUID = "EXTRA_USER_LOCATION_NOTIFICATION_UUID";
    /**
     * Argument key whose UUID value processNotification reads once, removes from the arguments and
     * uses to open the POI list for POI notifications.
     */
    public static final String EXTRA_NOTIFICATION_UUID = "EXTRA_NOTIFICATION_UUID";
    /**
     * Bundle key under which onSaveInstanceState stores mTrackType and from which onCreate reads
     * it back after recreation.
     */
    private static final String SAVED_PARAM_CURRENT_TRACK_TYPE = "PARAM_CURRENT_TRACK_TYPE";

    /**
     * While true, login returns at once, and showTutorial and updateIssuesBannerUI also skip their
     * work.
     */
    private boolean mLoginActivityStarted;

    /**
     * Bound GPS tracking service instance, set in onServiceConnected and cleared on disconnect;
     * updateGPSServiceUI reads the current track from it.
     */
    private TrackerGPSService mService;
    private ServiceConnection mConnection;
    /**
     * Set to true as soon as bindService is called, not when the connection arrives, and checked
     * before unbindService so a second unbind is skipped.
     */
    private boolean mIsBound;

    /**
     * Online location service instance; stopMyOnlineLocationService needs it, so a stop request
     * made before the binding completes does nothing.
     */
    private MyOnlineLocationService mMyOnlineService;
    private ServiceConnection mMyOnlineConnection;
    private boolean mMyOnlineIsBound;

    /**
     * Sync service instance from mSyncConnection; updateSyncServiceUI returns early while it is
     * null.
     */
    private SyncService mSyncService;
    private ServiceConnection mSyncConnection;
    private boolean mSyncIsBound;

    /**
     * Period in milliseconds of the UI Timer: the first run comes 1000 ms after startTimerUI, then
     * one every 5000 ms.
     */
    private static final int UPDATE_INTERVAL_UI = 5000;
    /**
     * Created by startTimerUI and cancelled and nulled by stopTimerUI, because a cancelled Timer
     * cannot take new tasks.
     */
    private Timer mTimerUI;
    @SuppressWarnings("FieldCanBeLocal")
    private TimerTask mTimerTaskUI;

    /**
     * Timer that drives startDownloadingUserLocations; its task runs on the Timer's own thread,
     * not on the UI thread.
     */
    private Timer mOnlineUserLocationsTimer;
    private TimerTask mOnlineUserLocationsTimerTask;

    private Toolbar mTopToolbar;
    /**
     * Drawer built by initNavigationDrawer. updateMainMenuUI and the counter methods dereference
     * it without a null check, so they must run after the drawer exists.
     */
    Drawer mMenu;
    private CircleImageView mAvatarImageView;
    private ImageButton mLoginButton;
    private ImageButton mLogOffButton;
    private TextView mHeaderTextView;
    private ImageButton mTrackResumeButton;
    private TextView mTrackResumeTextView;

    /**
     * Created and registered in onResume, unregistered and nulled in onPause, so one registration
     * exists per resumed period.
     */
    NetworkStateReceiver mNetworkStateReceiver = null;

    private TextView mMyTracksCounterTextView;
    private TextView mFeedCounterTextView;
    private TextView mNotificationsCounterTextView;
    private TextView mPrivateMessagesCounterTextView;
    /**
     * Toolbar badge for unsynced tracks and POIs, shown only while that sum is above zero.
     */
    private TextView sync_counter_textview;

    private RelativeLayout mContainerFrame;

    /**
     * Most recent not-very-old track, offered through the resume button.
     * checkNotEndedTrackAndResume only overwrites it when no unfinished track exists, so it can
     * keep an older value.
     */
    private Track mTrackLast;
    /**
     * Unfinished track found by the last resume check; when one is found, recording continues
     * automatically.
     */
    private Track mTrackToResume;

    /**
     * Identifiers given to drawer items and matched in the click switch of initNavigationDrawer.
     * updateMainMenuUI removes and re-adds items by these numbers, so each must stay unique.
     */
    private static final int MENU_ITEM_START_TRACK = 1;
    private static final int MENU_ITEM_TRACK_LIST = 2;
    private static final int MENU_ITEM_CREATE_FROM_GPX = 3;
    private static final int MENU_ITEM_MY_POIS_LIST = 4;
    private static final int MENU_ITEM_SETTINGS = 5;
    private static final int MENU_ITEM_ABOUT = 6;
    private static final int MENU_ITEM_LOGIN = 7;
    private static final int MENU_ITEM_LOGOFF = 8;
    private static final int MENU_ITEM_SYNC = 9;
    private static final int MENU_ITEM_FRIENDS = 10;
    private static final int MENU_ITEM_PRIVATE_MESSAGES = 11;
    private static final int MENU_ITEM_FEED = 12;
    private static final int MENU_ITEM_NOTIFICATIONS = 13;
    private static final int MENU_ITEM_SHARE_APP = 14;
    private static final int MENU_ITEM_LOGIN_DIVIDER = 15;
    private static final int MENU_ITEM_LOGIN_DIVIDER_2 = 16;
    private static final int MENU_ITEM_ASK_QUESTION = 17;

    /**
     * Still matched in the drawer click switch, where it starts a database backup through
     * BackupUtilsTrackHelper.
     */
    @Deprecated
    private static final int MENU_ITEM_BACKUP_DB = 18;
    /**
     * Still matched in the drawer click switch, where it restores the database and then calls
     * updateUI.
     */
    @Deprecated
    private static final int MENU_ITEM_RESTORE_DB = 19;

    private static final int MENU_ITEM_CLEAR_BACKUPS = 20;
    private static final int MENU_ITEM_RESTORE_HIDE_TRACKS = 21;
    private static final int MENU_ITEM_SUPPORT_DEVELOPMENT = 22;
    private static final int MENU_ITEM_SUPPORT_DEVELOPMENT_RUSTORE = 23;
    private static final int MENU_ITEM_ISSUE_FINDER_ASSISTANT = 24;
    private static final int MENU_ITEM_FRIEND_POIS_LIST = 25;
    private static final int MENU_ITEM_SEARCH_MAP_PLACES = 26;
    private static final int MENU_ITEM_BACKUP_MANAGER_DB = 27;
    private static final int MENU_ITEM_OFFLINE_MAP_MANAGER = 28;
    private static final int MENU_ITEM_HELP_GROUP = 29;
    private static final int MENU_ITEM_ERROR_LOG_SEND = 30;
    private static final int MENU_ITEM_APP_INFO_SEND = 31;

    private TextView title_text_view;
    private ProgressBar title_loading_progress;

    private TextView track_start_text_view;
    private TextView my_tracks_text_view;
    private TextView feed_text_view;
    private TextView notifications_text_view;
    private TextView sync_text_view;
    private ViewGroup sync_frame;
    private ImageView my_tracks_button;

    private ImageView private_messages_button;
    private ImageView feed_button;
    private ImageButton period_type_mode_button;
    private ImageView track_start_button;
    private ImageView notifications_button;
    private ImageView sync_button;

    private ViewGroup track_start_frame;
    private ViewGroup arrow_left_large_frame;
    private ViewGroup arrow_right_large_frame;
    private ViewGroup my_tracks_frame;
    private ViewGroup feed_frame;
    private ViewGroup private_messages_frame;
    private ViewGroup notifications_frame;
    private ViewGroup bottom_toolbar;
    private ViewGroup period_navigation_frame;

    private ImageButton route_menu_button;
    private ImageButton route_type_button;
    private ViewGroup map_route_layout_id;
    private ViewGroup route_roads_frame_view;
    private ViewGroup route_progress_frame;
    private ViewGroup sync_running_progress_frame;
    private TextView route_distance_text_view;
    private TextView route_distance_metrics_text_view;
    private TextView route_duration_text_view;
    private TextView route_current_text_view;
    private TextView route_count_text_view;

    private ViewGroup track_recording_frame;
    private ViewGroup track_resume_frame;
    private TextView duration_text_view;
    private TextView distance_text_view;
    private TextView distance_metrics_text_view;
    private ImageButton open_track_activity_button;

    private ViewGroup issues_banner_frame;
    private ImageButton issues_banner_close_button;

    private TextView total_climb_text_view;
    private TextView total_climb_up_text_view;
    private TextView total_climb_down_text_view;
    private TextView max_climb_text_view;
    private TextView total_climb_metrics_text_view;
    private TextView total_climb_up_metrics_text_view;
    private TextView total_climb_down_metrics_text_view;
    private TextView max_climb_metrics_text_view;

    /**
     * Selected period page. It is null until loadPageItems chooses one, and every change goes
     * through setCurrentPageItem so Settings holds the same value.
     */
    private PageItemContent mCurrentPageItem;

    /**
     * Track type for the next recording. It starts as walking, is restored from saved state and is
     * replaced by the choice made in the track type menu.
     */
    private Track.TrackTypes mTrackType = Track.TrackTypes.WALK_TRACK_TYPE;

    /**
     * Created on the first showTutorial call and reused afterwards.
     */
    private ShowcaseHelper mShowcaseHelper;
    private ViewGroup online_my_frame_view;
    private ViewGroup online_users_frame_view;
    private ViewGroup online_users_scroll_frame;
    private TextView online_my_user_text_vew;

    private CircleImageView online_my_user_avatar_image_view;
    private ProgressBar online_my_user_progress_view;

    private ImageView app_pro_image;
    /**
     * Map child fragment delivered by the reCreateAndAttachMapFragment callback. It is null until
     * then, so map calls test it first and mostly check MapSupport or MapRouteSupport before
     * casting.
     */
    private Fragment mMapContainerFragment = null;

    private StartScreenFragment mThisForCallback = this;

    /**
     * Handed to the map fragment before each route rebuild, reverse or new route, so the progress
     * frame and the route panel follow the rebuild.
     */
    private final MapRouteSupport.OnRebuildRoute mOnRebuildRoute = new MapRouteSupport.OnRebuildRoute() {
        @Override
        public void onRebuildStarting() {
            // Shows the route spinner; the matching hide is the last step of onRebuildComplete.
            setRouteProgressVisibility(true);
        }

        @Override
        public void onRebuildComplete(boolean bSuccessful, boolean bWithDeletedRoutes) {
            // The route panel and road counter are refreshed before any drawing, so their
            // visibility follows the new route even when the map fragment lacks MapSupport.
            updateRoadsUIControls();
            if (!(mMapContainerFragment instanceof MapSupport)) return;
            ((MapSupport)mMapContainerFragment).drawRoadUI(bWithDeletedRoutes);
            updateCurrentRouteRoadUI();
            setRouteProgressVisibility(false);
        }
    };

    /**
     * Opens a message list addressed to a fixed recipient UUID parsed from the constant below,
     * started from the fragment itself.
     */
    @Deprecated
    private void askQuestion() {
        Intent intent = MessageListActivity.newIntentForAskQuestion(
                UUID.fromString("d2ace4e6-d92e-42bc-9578-26ab00af25b4"), getContext());
        startActivity(intent);
    }

    /**
     * Runs from onResume and on every UI timer tick, so the binding follows the service: bound
     * while it runs and released once it stops.
     */
    private void bindMyOnlineServiceIfRunning() {
        if ( Utils.isNull(getContext()) ) return;
        if ( ServiceUtils.isServiceRunning(getContext(), MyOnlineLocationService.class) ) {
            doBindMyOnlineService();
        } else {
            doUnbindMyOnlineService();
        }
    }

    /**
     * Same bind-or-release rule for the GPS service; while it runs, each 5-second tick issues
     * bindService again through doBindService.
     */
    private void bindServiceIfRunning() {
        if ( Utils.isNull(getContext()) ) return;
        if ( ServiceUtils.isServiceRunning(getContext(), TrackerGPSService.class) ) {
            doBindService();
        } else {
            doUnbindService();
        }
    }

    /**
     * Same bind-or-release rule for the sync service, whose state drives the sync spinner through
     * updateSyncServiceUI.
     */
    private void bindSyncServiceIfRunning() {
        if ( Utils.isNull(getContext()) ) return;
        if ( ServiceUtils.isServiceRunning(getContext(), SyncService.class) ) {
            doBindSyncService();
        } else {
            doUnbindSyncService();
        }
    }

    /**
     * Routes from the device's current position to the given point. The position is fetched
     * asynchronously, then the map fragment receives the route callback, both end points and a
     * rebuild request. A null target or a null position does nothing, and so does a map fragment
     * without route support.
     */
    private void buildRouteToLocation(TrackLocation trackLocation) {
        if ( Utils.isNull(trackLocation) ) {
            return;
        }
        TrackUtils.retrieveCurrentLocation(getContext(), new TrackUtils.GeoLocationListener() {
            @Override
            public void onLocationChanged(GeoPoint p) {
                if ( Utils.isNull(p) ) return;
                if ( ( !Utils.isNull(mMapContainerFragment) )
                        && ( mMapContainerFragment instanceof MapRouteSupport ) )  {
                    MapRouteSupport fragment = (MapRouteSupport)mMapContainerFragment;
                    fragment.setOnRebuildRoutesCallback(mOnRebuildRoute);
                    fragment.setRouteFromPoint(p);
                    // GeoPoint takes latitude first: latitude 55.75 and longitude 37.62 become
                    // GeoPoint(55.75, 37.62).
                    fragment.setRouteToPoint(new GeoPoint(trackLocation.getLatitude(), trackLocation.getLongitude()));
                    fragment.rebuildRoutes();
                }

            }
        });
    }

    /**
     * Converts the online user's position into a TrackLocation so it uses the same routing path as
     * other targets.
     */
    private void buildRouteToUserLocation(UserLocation userLocation) {
        if ( Utils.isNull(userLocation) ) {
            return;
        }
        buildRouteToLocation(userLocation.toTrackLocation());
    }

    /**
     * Casts without an instanceof test, so the map fragment must implement MapSupport.
     */
    private void centerMapOnCurrentLocation() {
        if ( Utils.isNull(mMapContainerFragment) ) return;
        ((MapSupport)mMapContainerFragment).centerMapOnCurrentLocation();
    }

    /**
     * Passes false for forceInvalidateMap; only positions returned from other screens use true.
     */
    private void centerMapOnLocation(TrackLocation trackLocation) {
        centerMapOnLocation(trackLocation, false);
    }

    /**
     * Needs MapSupport like centerMapOnCurrentLocation; forceInvalidateMap is passed through
     * unchanged.
     */
    private void centerMapOnLocation(TrackLocation trackLocation, boolean forceInvalidateMap) {
        if ( Utils.isNull(mMapContainerFragment) ) return;
        ((MapSupport)mMapContainerFragment).posMapToTrackLocation(trackLocation, forceInvalidateMap);
    }

    /**
     * Shows the period type popup. Its offset is 5 dp, plus the bottom toolbar's width in
     * landscape, where that toolbar stands beside the map.
     */
    private void changeTrackPeriodType() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                MenuHelperUI.showChangeTrackPeriodTypeMenu(activity, DpToPxAndPxToDpUtils.convertDpToPixel(5) +
                                (UIUtils.isLandscapeScreenOrientation(activity) ? bottom_toolbar.getWidth() : 0),
                        new OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(View view, int iMenuItemIndex, boolean bIsPopup) {
                        // The page item is cleared first, so loadPageItems finds no stored item
                        // and falls back to the last page of the new period list. The menu index
                        // becomes a period type through fromInteger, so the menu order must match
                        // that mapping.
                        setCurrentPageItem(null);
                        Settings.get(getContext()).setCurrentTrackPeriodType(
                                Settings.TrackPeriodTypes.fromInteger(iMenuItemIndex));
                        updateTrackPeriodTypeUI();
                        loadPageItems();
                    }
                });
            }
        });
    }

    /**
     * The flag is reset before login starts, so one request leads to one login attempt even if
     * this runs again.
     */
    private void checkNeedToReLogin() {
        if ( Settings.get(getContext()).isNeedToReLogin() ) {
            Settings.get(getContext()).setNeedToReLogin(false);
            login();
        }
    }

    /**
     * Runs on each resume and after a sync. An unfinished track restarts recording without forcing
     * it; continueTrack returns while the GPS service runs, so repeated calls do not start it
     * twice.
     */
    private void checkNotEndedTrackAndResume() {
        mTrackToResume = TrackDbHelper.get(getContext()).getNotEndedTrack();
        if ( !Utils.isNull(mTrackToResume) ) {
            continueTrack(mTrackToResume.getUUID(), false);
        } else {
            // With nothing unfinished, the latest recent track is kept for the resume button that
            // updateResumeTrackUI shows.
            mTrackLast = TrackDbHelper.get(getContext()).getLastNotVeryOldTrack();
        }
    }

    /**
     * Loads every track and hard-deletes each one whose active flag differs from DbSchema.ACTIVE;
     * active tracks stay as they are.
     */
    private void clearTracks() {
        List<Track> tracks = TrackDbHelper.get(getContext()).getAllTracks();
        for ( Track track : tracks ) {
            if ( !track.getActive().equals(DbSchema.ACTIVE) )
                TrackDbHelper.get(getContext()).deleteReal(track);
        }
    }

    /**
     * Closes the drawer only if it has been built.
     */
    private void closeMainMenu() {
        if ( !Utils.isNull(mMenu) ) mMenu.closeDrawer();
    }

    /**
     * Gate before a GPX import: it needs a Uri, a context and a passing storage permission check.
     * A file whose extension is not gpx, compared ignoring case, or cannot be read gets a
     * confirmation naming the file first. For example, "trip.GPX" imports directly, while
     * "trip.xml" asks.
     */
    private void confirmCreateTrackFromGPX(Uri uri) {


        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if ( Utils.isNull(uri) ) return;
                if ( Utils.isNull(getContext()) ) return;


                if ( !PermissionsHelper.checkStoragePermissions(activity) ) return;

                String fileExt = FileUtils.getFileExtension(uri, getContext());
                if (Utils.isNull(fileExt) || !"gpx".equalsIgnoreCase(fileExt)) {
                    MessageUtils.showMessageBox(
                            getString(R.string.confirm_gpx_file_title),
                            getString(R.string.confirm_gpx_file_message, FileUtils.OtherFileUtils.getFileName(getContext(), uri)),
                            getString(R.string.dialog_button_ok),
                            getString(R.string.dialog_button_cancel),
                            R.drawable.ic_gpx,
                            getContext(),
                            new MessageUtils.onDialogFinished() {
                                @Override
                                public void onCancelPressed() {
                                }

                                @Override
                                public void onOKPressed(String input) {
                                    createTrackFromGPX(uri);
                                }
                            });
                } else {
                    createTrackFromGPX(uri);
                }
            }
        });
    }

    /**
     * Continues recording a stored track. It returns without action when there is no context or
     * UUID, when location services are off, or when the GPS service already runs. bForceStart is
     * false for the automatic resume and true for the confirmed resume button.
     */
    private void continueTrack(UUID trackUUID, final boolean bForceStart) {
        if ( Utils.isNull(getContext()) ) return;
        if ( Utils.isNull(trackUUID) ) return;
        if ( !TrackerLocationServicesHelper.checkLocationServices(getContext(), false) ) return;
        if ( ServiceUtils.isServiceRunning(getContext(), TrackerGPSService.class) ) return;

        getAvailableActivity(activity -> {
            // The start is posted to a Handler on the calling thread's looper, so it happens after
            // the current callback returns.
            new Handler().post(() -> {
                TrackerGPSServiceHelper.startService(trackUUID, activity, bForceStart);

            });
        });
    }

    /**
     * Imports a GPX file as a new track and opens it. The Uri is resolved to a local path, forcing
     * a cached copy, and parsed; a parse that yields no track shows an error box. Any exception is
     * logged and swallowed, so a failed import leaves the screen unchanged.
     */
    private void createTrackFromGPX(Uri uri)
    {
        try {
            if ( Utils.isNull(getContext()) ) return;

            String fileName = FileUtils.getPathFromUriWithForceLocalCache(getContext(), uri);
            if ( StringUtils.isNullOrBlank(fileName) ) return;

            Track track = GPXUtils.createTrackFromGPX(new File(fileName), getContext());
            if (Utils.isNull(track)) {
                MessageUtils.showMessageBox(R.string.app_error_title, R.string.gpx_not_uploaded, R.mipmap.ic_error, getContext());
                return;
            }

            // New tracks take the default access type from Settings and, when someone is logged
            // in, that user's UUID.
            track.setAccessType(Settings.get(getContext()).getTrackAccessTypeDefault());

            User user = CurrentUser.get(getContext()).getCurrentUser();
            if (!Utils.isNull(user))
                track.setUserUUID(user.getUUID());
            // Totals are recalculated before the insert, so the stored row carries figures
            // computed from the parsed track.
            track.recalculateTotals();
            TrackDbHelper.get(getContext()).insert(track);
            // Only comments with non-blank text are stored.
            if ( !ListUtils.isEmpty(track.getTrackComments()) ) {
                for ( TrackComment trackComment : track.getTrackComments() ) {
                    if ( !StringUtils.isNullOrBlank(trackComment.getComment()) )
                        CommentDbHelper.get(getContext()).insert(trackComment);
                }
            }
            user = CurrentUser.get(getContext()).getCurrentUser();
            // Records a GPX-uploaded notification for the new track, passing the current user for
            // both user arguments.
            NotificationDbHelper.get(getContext()).insert(Notification.createNotification(DbSchema.NotificationsTable.NOTIFICATION_GPX_UPLOADED, track, user, user));

            // Page items, title and badges are refreshed before the list opens, so the new track
            // is already counted.
            loadPageItems();
            updateUI();
            updateMenuCountersUI();

            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    // Opens the track list in CUSTOM_TRACK mode on the new track's UUID; its
                    // result comes back through REQUEST_TRACK_LIST.
                    Intent intent = TrackListActivity.newIntent(TrackListFragment.Modes.CUSTOM_TRACK, track.getUUID(), getContext());
                    activity.startActivityForResult(intent, RequestCodes.REQUEST_TRACK_LIST);
                }
            });
        } catch ( Exception e ) {
            Log.e(TAG, "createTrackFromGPX: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
        }
    }

    /**
     * Binding with flags 0 leaves out BIND_AUTO_CREATE, so this never starts the service and
     * onServiceConnected only fires while the service exists. The bound flag is set right after
     * the call, whatever the outcome.
     */
    private void doBindMyOnlineService() {
        getAvailableActivity(activity -> {
            activity.bindService(MyOnlineLocationService.newIntent(activity), mMyOnlineConnection, 0);
            mMyOnlineIsBound = true;
        });
    }

    /**
     * GPS counterpart of doBindMyOnlineService, with the same flag rules.
     */
    private void doBindService() {

        getAvailableActivity(activity -> {
            activity.bindService(TrackerGPSService.newIntent(activity), mConnection, 0);
            mIsBound = true;
        });
    }

    /**
     * Sync counterpart of doBindMyOnlineService, with the same flag rules.
     */
    private void doBindSyncService() {
        getAvailableActivity(activity -> {
            activity.bindService(SyncService.newIntent(activity), mSyncConnection, 0);
            mSyncIsBound = true;
        });
    }

    /**
     * Unbinds only when the flag records an issued bind, because unbindService throws
     * IllegalArgumentException for a connection that is not registered.
     */
    private void doUnbindMyOnlineService() {
        getAvailableActivity(activity -> {
            if (mMyOnlineIsBound) {
                activity.unbindService(mMyOnlineConnection);
                mMyOnlineIsBound = false;
            }
        });
    }

    /**
     * GPS counterpart. onServiceDisconnected also calls it before mService is nulled.
     */
    private void doUnbindService() {
        getAvailableActivity(activity -> {
            if (mIsBound) {
                activity.unbindService(mConnection);
                mIsBound = false;
            }
        });
    }

    /**
     * Sync counterpart, also called from onDestroy and from the sync connection's disconnect
     * handler.
     */
    private void doUnbindSyncService() {
        getAvailableActivity(activity -> {
            if (mSyncIsBound) {
                activity.unbindService(mSyncConnection);
                mSyncIsBound = false;
            }
        });
    }

    /**
     * Finds the drawer toggle's button as a tutorial target by taking the first
     * AppCompatImageButton child of the toolbar that has no id. It returns null when there is
     * none.
     */
    private View findMainMenuButton() {
        for ( int i = 0; i < mTopToolbar.getChildCount(); ++i ) {
            View view = mTopToolbar.getChildAt(i);
            if ( view instanceof AppCompatImageButton &&
                    view.getId() == View.NO_ID ) return view;
        }
        return null;
    }

    /**
     * Opens the users screen.
     */
    private void friends() {

        getAvailableActivity(activity -> {
            Intent intent = UsersActivity.newIntent(activity);
            activity.startActivity(intent);
        });
    }

    /**
     * Chooses the share link resource for the free edition. The build-type check runs first, then
     * the installer checks in the order shown, and the last resource is the fallback when none
     * match.
     */
    private int getAppLinkFreeResId() {
        if ( RuStoreUtils.isRuStoreBuild() ) {
            return R.string.app_rustore_free_link;
        } else if ( ProtectUtils.isPlayMarketVersion(getContext()) ) {
            return R.string.app_play_market_link_free;
        } else if ( ProtectUtils.isRUStoreVersion(getContext()) ) {
            return R.string.app_rustore_free_link;
        } else if ( ProtectUtils.isAmazonVersion(getContext()) ) {
            return R.string.app_amazon_link_free;
        } else if ( ProtectUtils.isNashStoreVersion(getContext()) ) {
            return R.string.app_nashstore_free_link;
        }
        return R.string.app_huawei_free_link;
    }

    /**
     * Pro counterpart of getAppLinkFreeResId, with fewer installer checks and its own fallback
     * resource.
     */
    private int getAppLinkProResId() {
        if ( RuStoreUtils.isRuStoreBuild() ) {
            return R.string.app_rustore_pro_link;
        } else if ( ProtectUtils.isPlayMarketVersion(getContext()) ) {
            return R.string.app_play_market_link_pro;
        } else if ( ProtectUtils.isRUStoreVersion(getContext()) ) {
            return R.string.app_rustore_pro_link;
        }
        return R.string.app_huawei_pro_link;
    }

    /**
     * Formats a badge count: 0 gives an empty string and 3 gives " +3 ". Negative numbers pass
     * through, so -2 gives " +-2 "; callers either hide the view in that case or pass a positive
     * difference.
     */
    private String getBadgeHolderString(long count) {
        if ( count == 0 ) return StringUtils.EMPTY_STRING;

        return " +"+String.valueOf(count)+" ";
    }

    /**
     * Highlight style for unread badges; without a context a plain BadgeStyle is returned.
     */
    private BadgeStyle getHighLightBadgeStyle() {
        Context context = getContext();
        if ( Utils.isNull(context) ) return new BadgeStyle();

        return new BadgeStyle()
                .withBadgeBackground(ContextCompat.getDrawable(context, R.drawable.counter_menu))
                .withTextColor(ContextCompat.getColor(context, R.color.menu_new_text));
    }

    /**
     * Builds the drawer for the given layout and activity, returning at once if either is null.
     * Items are added in a fixed order that updateMainMenuUI's insert positions assume. The method
     * ends by filling the header and badges, which both need mMenu.
     */
    private void initNavigationDrawer(View view, FragmentActivity activity) {
        if ( Utils.isNullVarArgs(view, activity) ) return;
        // Closes an already built drawer before a new one replaces it.
        if ( !Utils.isNull(mMenu) ) mMenu.closeDrawer();

        mTopToolbar = (Toolbar) view.findViewById(R.id.top_toolbar);
        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        // A tap on the title opens the period picker; a long press opens a date picker that jumps
        // to the page holding the chosen date.
        title_text_view = (TextView) view.findViewById(R.id.title_text_view);
        title_text_view.setOnClickListener(v -> selectPeriodDialog());
        title_text_view.setOnLongClickListener(v -> {
            selectPeriodDateDialog();
            return true;
        });
        title_loading_progress = (ProgressBar) view.findViewById(R.id.title_loading_progress);
        setVisibility(title_loading_progress, false);

        // The drawer attaches to the activity and the toolbar with a toggle button, and uses the
        // header layout that later code searches for the avatar, title and buttons.
        DrawerBuilder drawerBuilder = new DrawerBuilder()
                .withActivity(activity)
                .withToolbar(mTopToolbar)
                .withActionBarDrawerToggle(true)
                .withTranslucentStatusBar(false)
                .withHeader(R.layout.drawer_header);

        // Record, track list, my places and map search come first; feed, friends and the other
        // login-only items are inserted later by updateMainMenuUI.
        drawerBuilder.addDrawerItems(
                new PrimaryDrawerItem().withName(R.string.menu_start).withIcon(R.mipmap.ic_record)
                        .withSelectable(false).withIdentifier(MENU_ITEM_START_TRACK),
                new PrimaryDrawerItem().withName(R.string.menu_track_list).withIcon(R.drawable.ic_route)
                        .withSelectable(false).withIdentifier(MENU_ITEM_TRACK_LIST),
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.menu_poi_list).withIcon(R.drawable.ic_location_2)
                        .withSelectable(false).withIdentifier(MENU_ITEM_MY_POIS_LIST),
                new PrimaryDrawerItem().withName(R.string.menu_search_map_places).withIcon(R.drawable.ic_search)
                        .withSelectable(false).withIdentifier(MENU_ITEM_SEARCH_MAP_PLACES));

        // Settings, an expandable service group with GPX import, offline maps, backups, hidden
        // tracks and troubleshooting, a help group and the share item.
        drawerBuilder.addDrawerItems(
                new DividerDrawerItem(),
                new PrimaryDrawerItem().withName(R.string.menu_settings).withIcon(R.drawable.ic_settings)
                        .withSelectable(false).withIdentifier(MENU_ITEM_SETTINGS),
                new ExpandableDrawerItem().withName(R.string.setting_service_functions).withIcon(R.drawable.ic_service)
                        .withSelectable(false)
                        .withSubItems(
                                new SecondaryDrawerItem().withName(R.string.menu_read_from_gpx).withIcon(R.drawable.ic_gpx)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_CREATE_FROM_GPX),
                                new DividerDrawerItem(),
                                new SecondaryDrawerItem().withName(R.string.offline_map_manager)
                                        .withIcon(R.mipmap.ic_openstreet_mapnik_offline)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_OFFLINE_MAP_MANAGER),
                                new SecondaryDrawerItem().withName(R.string.backup_manager).withIcon(R.drawable.ic_backup_manager)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_BACKUP_MANAGER_DB),
                                new DividerDrawerItem(),
                                new SecondaryDrawerItem().withName(R.string.app_restore_hide_tracks_title).withIcon(R.mipmap.ic_eye)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_RESTORE_HIDE_TRACKS),
                                new SecondaryDrawerItem().withName(R.string.setting_clear_backup_data).withIcon(R.mipmap.ic_clear_backups)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_CLEAR_BACKUPS),
                                new DividerDrawerItem(),
                                new SecondaryDrawerItem().withName(R.string.menu_troubleshooting_assistant).withIcon(R.mipmap.ic_alert_gray)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_ISSUE_FINDER_ASSISTANT)),
                new DividerDrawerItem(),
                new ExpandableDrawerItem().withName(R.string.menu_help_and_support).withIcon(R.drawable.ic_question)
                        .withSelectable(false).withIdentifier(MENU_ITEM_HELP_GROUP)
                        .withSubItems(
                                new SecondaryDrawerItem().withName(R.string.menu_ask_questions).withIcon(R.mipmap.ic_telegram)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_ASK_QUESTION),
                                new SecondaryDrawerItem().withName(R.string.app_log_title).withIcon(R.mipmap.ic_log)
                                        .withSelectable(false).withLevel(2).withIdentifier(MENU_ITEM_ERROR_LOG_SEND)
                                        .withBadge(R.string.share_badge_title)),
                new PrimaryDrawerItem().withName(R.string.menu_share_app).withIcon(R.drawable.ic_share)
                        .withSelectable(false).withIdentifier(MENU_ITEM_SHARE_APP));

        // Exactly one support item is added, with a different identifier per build type; both
        // identifiers open the same dialog.
        if ( !RuStoreUtils.isRuStoreBuild() ) {
            drawerBuilder.addDrawerItems(
                    new PrimaryDrawerItem().withName(R.string.app_support_development_title).withIcon(R.drawable.ic_donate)
                            .withSelectable(false).withIdentifier(MENU_ITEM_SUPPORT_DEVELOPMENT));
        }
        if ( RuStoreUtils.isRuStoreBuild() ) {
            drawerBuilder.addDrawerItems(
                    new PrimaryDrawerItem().withName(R.string.app_support_development_title).withIcon(R.drawable.ic_donate)
                            .withSelectable(false).withIdentifier(MENU_ITEM_SUPPORT_DEVELOPMENT_RUSTORE));
        }
        drawerBuilder.addDrawerItems(
                new PrimaryDrawerItem().withName(R.string.menu_about).withIcon(R.mipmap.ic_travel)
                        .withSelectable(false).withIdentifier(MENU_ITEM_ABOUT));

        // Opening the drawer recounts every badge, so the numbers match the database when the
        // drawer appears.
        drawerBuilder.withOnDrawerListener(new Drawer.OnDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                updateMenuCountersUI();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        });

        // Dispatches clicks by item identifier. Returning false leaves the event unconsumed, which
        // lets the drawer close as usual after any item.
        drawerBuilder.withOnDrawerItemClickListener((clickedView, position, drawerItem) -> {
            switch ((int) drawerItem.getIdentifier()) {
                case MENU_ITEM_START_TRACK:
                    startNewTrack();
                    break;
                case MENU_ITEM_TRACK_LIST:
                    showTrackList();
                    break;
                case MENU_ITEM_CREATE_FROM_GPX:
                    readTrackFromGPX();
                    break;
                case MENU_ITEM_MY_POIS_LIST:
                    showPOIList();
                    break;
                case MENU_ITEM_SETTINGS:
                    showSettingsDialog();
                    break;
                case MENU_ITEM_ABOUT:
                    showAboutDialog();
                    break;
                case MENU_ITEM_LOGIN:
                    login();
                    break;
                case MENU_ITEM_LOGOFF:
                    logOff();
                    break;
                case MENU_ITEM_SYNC:
                    sync();
                    break;
                case MENU_ITEM_FRIENDS:
                    friends();
                    break;
                case MENU_ITEM_PRIVATE_MESSAGES:
                    privateMessages();
                    break;
                case MENU_ITEM_FEED:
                    showFeedList();
                    break;
                case MENU_ITEM_NOTIFICATIONS:
                    showNotificationsList();
                    break;
                case MENU_ITEM_SHARE_APP:
                    shareApp();
                    break;
                case MENU_ITEM_ASK_QUESTION:
                    openTelegramChat();
                    break;
                case MENU_ITEM_BACKUP_DB:
                    getAvailableActivity(currentActivity -> BackupUtilsTrackHelper.backupDb(getContext(), currentActivity));
                    break;
                case MENU_ITEM_RESTORE_DB:
                    getAvailableActivity(currentActivity -> BackupUtilsTrackHelper.restoreDb(getContext(), currentActivity,
                            this::updateUI));
                    break;
                case MENU_ITEM_CLEAR_BACKUPS:
                    BackupUtilsTrackHelper.clearBackupFiles(getContext());
                    break;
                case MENU_ITEM_RESTORE_HIDE_TRACKS:
                    restoreHideTracks();
                    break;
                case MENU_ITEM_SUPPORT_DEVELOPMENT:
                case MENU_ITEM_SUPPORT_DEVELOPMENT_RUSTORE:
                    showSupportDevelopmentDialog();
                    break;
                case MENU_ITEM_ISSUE_FINDER_ASSISTANT:
                    UIUtils.startActivity(IssuesActivity.newIntent(getContext()), false, getContext());
                    break;
                case MENU_ITEM_FRIEND_POIS_LIST:
                    showFriendPOIList();
                    break;
                case MENU_ITEM_SEARCH_MAP_PLACES:
                    showSearchMapPlacesList();
                    break;
                case MENU_ITEM_BACKUP_MANAGER_DB:
                    UIUtils.startActivity(BackupManagerActivity.newIntent(getContext()), false, getContext());
                    break;
                case MENU_ITEM_OFFLINE_MAP_MANAGER:
                    showOfflineMapManager();
                    break;
                case MENU_ITEM_ERROR_LOG_SEND:
                    SystemUtils.sendErrorLog(getContext());
                    break;
                case MENU_ITEM_APP_INFO_SEND:
                    SystemUtils.sendAppInfo(getContext());
                    break;
                default:
                    break;
            }
            return false;
        });
        // -1 selects nothing, so no entry starts highlighted.
        drawerBuilder.withSelectedItem(-1);

        // From here on, mMenu is available to the counter and menu methods.
        mMenu = drawerBuilder.build();
        MenuErrorLogFixer.fix(mMenu);

        // An avatar tap logs in when nobody is logged in, and otherwise opens the current user's
        // info.
        mAvatarImageView = (CircleImageView) mMenu.getHeader().findViewById(R.id.avatar_image_view);
        mAvatarImageView.setOnClickListener(v -> {
            if ( Utils.isNull(CurrentUser.get(getContext()).getCurrentUser()) ) {
                login();
            } else {
                showCurrentUseInfo();
            }
        });

        // Sets the login-dependent items and the header; updateMainMenuUI also refreshes the
        // toolbar buttons and the counters.
        updateMainMenuUI();
        updateMenuCountersUI();
    }

    /**
     * Registers tutorial targets with ShowcaseHelper in this order, each with a message and a key
     * string; showTutorial then steps through them.
     */
    private void initTutorial() {
        getAvailableActivity(activity -> {
            mShowcaseHelper = new ShowcaseHelper(activity);
            // The main menu target comes from findMainMenuButton and is null when the toolbar has
            // no matching button.
            mShowcaseHelper.add(findMainMenuButton(), R.string.tutorial_main_menu, "tutorial_main_menu", 80);
            mShowcaseHelper.add(track_start_button, R.string.tutorial_start_record, "tutorial_start_record");
            mShowcaseHelper.add(my_tracks_button, R.string.tutorial_my_records, "tutorial_my_records");
            mShowcaseHelper.add(sync_button, R.string.tutorial_sync, "tutorial_sync");
            mShowcaseHelper.add(feed_button, R.string.tutorial_feed, "tutorial_feed");
            mShowcaseHelper.add(notifications_button, R.string.tutorial_notifications, "tutorial_notifications");
            mShowcaseHelper.add(private_messages_button, R.string.tutorial_messages, "tutorial_messages", 80);
        });
    }

    // reads page items in background, then refreshes the title controls on UI thread
    private void loadPageItems() {
        // The spinner is shown on the calling thread before the worker starts; the worker hides it
        // again through runOnUiThread.
        setVisibility(title_loading_progress, true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Page items are read on the worker thread, off the UI thread.
                PageItemsHolder.get(getContext()).readPageItems();
                PageItemContent pageItemContent = Settings.get(getContext()).getCurrentPageItemContent();
                // The stored item is kept if it is still in the list, otherwise the last item is
                // chosen. For example, with pages for three months and a stored month that no
                // longer exists, the third month is selected.
                setCurrentPageItem(ListUtils.isExists(PageItemsHolder.get(getContext()).getPageItems(), pageItemContent) ?
                        pageItemContent :
                        ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems()));
                updateCurrentPageItemContent();
                // Without a map fragment the worker stops here, before any title or spinner update
                // is posted.
                if ( Utils.isNull(mMapContainerFragment) ) return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTitleControlsUI();
                        updateTrackPeriodTypeUI();
                        setVisibility(title_loading_progress, false);
                        ((MapSupport)mMapContainerFragment).forceCameraMoveUI();
                    }
                });
            }
        }).start();
    }

    /**
     * Logs off through UserHelper. On success the drawer and avatar switch to the logged-out
     * state; a failure changes nothing.
     */
    private void logOff() {
        UserHelper.logOffCurrentUser(getContext(), new OnUserOperationCompleted() {
            @Override
            public void onTaskCompleted(User user) {
                updateMainMenuUI();
                updateCurrentUserAvatar();
            }

            @Override
            public void onTaskFailed(String errorMessage) {

            }
        });
    }

    /**
     * mLoginActivityStarted blocks a second LoginActivity while one is open. It is cleared in
     * onActivityResult on any login result and again in onCreateView.
     */
    private void login() {
        // A second call while the login screen is open returns here.
        if ( isLoginActivityStarted() ) return;
        // Set before the activity starts, so any call made meanwhile is refused until
        // onActivityResult clears it.
        setLoginActivityStarted(true);

        getAvailableActivity(activity -> {
            Intent intent = LoginActivity.newIntent(getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_LOGIN_USER);
        });
    }

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static StartScreenFragment newInstance() {
        return new StartScreenFragment();
    }

    /**
     * Opens the chat link string resource through ProtectUtils.startWebLink.
     */
    private void openTelegramChat() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                ProtectUtils.startWebLink(activity.getString(R.string.telegram_chat_link), activity);
            }
        });
    }

    /**
     * Starts the private messages screen from the fragment.
     */
    private void privateMessages() {
        Intent intent = FriendMessagesActivity.newIntent(getContext());
        startActivity(intent);
    }

    /**
     * Handles an ACTION_VIEW launch whose data carries a poi_uuid query parameter by opening that
     * POI in the POI list.
     */
    private void processDeepLinkingIntent() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if ( Utils.isNull(activity) ) return;
                if ( Utils.isNull(activity.getIntent()) ) return;
                if ( !Intent.ACTION_VIEW.equals(activity.getIntent().getAction()) ) return;

                if ( !Utils.isNull(activity.getIntent().getData()) ) {
                    Uri uri = activity.getIntent().getData();
                    try {
                        // For example, a data Uri ending in "?poi_uuid=" followed by a UUID. A
                        // blank or absent parameter returns without changing anything.
                        String stringUUID = uri.getQueryParameter("poi_uuid");
                        if ( StringUtils.isNullOrBlank(stringUUID) ) return;

                        // The data is cleared before UUID.fromString runs, so neither a valid POI
                        // nor an invalid UUID, which throws into the logging catch, is handled
                        // again on the next resume.
                        activity.getIntent().setData(null);
                        Intent intent = POIListActivity.newIntent(POIListFragment.Modes.CUSTOM_POI,
                                UUID.fromString(stringUUID), getContext());
                        activity.startActivityForResult(intent, RequestCodes.REQUEST_POI_LIST);
                    } catch ( Exception e ) {
                        Log.e(TAG, e.getMessage() + "\n" + uri.getQuery() + "\n" +
                                org.apache.sanselan.util.Debug.getStackTrace(e));
                    }
                }

            }
        });
    }

    /**
     * Handles a GPX file shared to the app as an ACTION_SEND stream.
     */
    private void processExternalGPXFile() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = activity.getIntent();
                if (Utils.isNull(intent)) return;
                if (!Intent.ACTION_SEND.equals(intent.getAction())) return;

                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (Utils.isNull(uri)) return;
                // Once the stream extra is removed, later resumes find no stream and do nothing.
                intent.removeExtra(Intent.EXTRA_STREAM);

                confirmCreateTrackFromGPX(uri);
            }
        });
    }

    /**
     * Handles geo: launches. The coordinates come from the text after "q=", split by commas into
     * latitude and then longitude, each parsed through DecimalUtils.
     */
    private void processGeoIntent() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if ( Utils.isNull(activity.getIntent()) ) return;
                if ( !"geo".equals(activity.getIntent().getScheme()) ) return;

                if ( !Utils.isNull(activity.getIntent().getData()) &&
                        !Utils.isNull(activity.getIntent().getData().getQuery()) ) {
                    try {
                        // For example, the query "q=55.75,37.62" splits into "" and "55.75,37.62";
                        // a query without "q=" gives one part, and the method returns.
                        String[] parts = activity.getIntent().getData().getQuery().split("q=");
                        if ( parts.length < 2 ) return;
                        String coordinates = parts[1];
                        if ( StringUtils.isNullOrBlank(coordinates) ) return;

                        double longitude = 0;
                        double latitude = 0;

                        // Latitude is the first comma part and longitude the second. A part that
                        // is not there leaves its value at 0, which sends the text to the place
                        // search below.
                        parts = coordinates.split(",");
                        if ( parts.length > 0 ) {
                            String tmp = DecimalUtils.prepareForParseDoubleFromAnyLocale(parts[0], 15);
                            latitude = DecimalUtils.parseDouble(tmp);
                        }
                        if ( parts.length > 1 ) {
                            String tmp = DecimalUtils.prepareForParseDoubleFromAnyLocale(parts[1], 15);
                            longitude = DecimalUtils.parseDouble(tmp);
                        }

                        // If either coordinate is exactly zero, the whole query text goes to the
                        // place search instead of the map. In both branches the intent data is
                        // cleared afterwards.
                        if ( ( longitude != 0.0d ) && ( latitude != 0.0d ) ) {
                            // TrackLocation takes longitude first, unlike GeoPoint. The point is
                            // stored as the geo marker in Settings before the camera moves there.
                            TrackLocation trackLocation = new TrackLocation(longitude, latitude);
                            Settings.get(getContext()).setGeoMarkedLocation(trackLocation);
                            if ( mMapContainerFragment instanceof MapSupport ) {
                                MapSupport mapContainerFragment = (MapSupport) mMapContainerFragment;
                                mapContainerFragment.moveCameraToGeoTrackLocation();
                            }
                            activity.getIntent().setData(null);
                        } else {
                            // The raw text after "q=" goes to the place search together with the
                            // flag true, and its result comes back through
                            // REQUEST_SEARCH_MAP_PLACES_LIST.
                            Intent intent = SearchMapPlacesListActivity.newIntent(coordinates, true, getContext());
                            activity.startActivityForResult(intent, RequestCodes.REQUEST_SEARCH_MAP_PLACES_LIST);
                            activity.getIntent().setData(null);
                        }

                    } catch ( Exception e ) {
                        Log.e(TAG, e.getMessage() + "\n" + activity.getIntent().getData().getQuery() + "\n" +
                                org.apache.sanselan.util.Debug.getStackTrace(e));
                    }
                }

            }
        });
    }

    /**
     * Handles a notification UUID passed in the fragment arguments.
     */
    private void processNotification() {
        final UUID uuid = !Utils.isNull(getArguments()) ? (UUID)getArguments().getSerializable(EXTRA_NOTIFICATION_UUID) : null;
        if (Utils.isNull(uuid)) return;
        // Removed from the arguments so a later resume does not handle it again.
        getArguments().remove(EXTRA_NOTIFICATION_UUID);

        Notification notification = NotificationDbHelper.get(getContext()).getNotification(uuid);
        if (Utils.isNull(notification)) return;
        // The matching system notification is cleared before anything else happens.
        NotificationHelper.clearNotification(notification, getContext());

        // Only new or updated POI notifications open a screen: the POI list in CUSTOM_POI mode
        // with the notification's UUID. Other types are only cleared.
        if (notification.getNotificationType().intValue() == DbSchema.NotificationsTable.NOTIFICATION_NEW_POI ||
                notification.getNotificationType().intValue() == DbSchema.NotificationsTable.NOTIFICATION_UPDATE_POI) {
            getAvailableActivity(activity -> activity.startActivityForResult(POIListActivity.newIntent(
                    POIListFragment.Modes.CUSTOM_POI, notification.getUUID(), getContext()), RequestCodes.REQUEST_POI_LIST));
        }
    }

    /**
     * Clears the system notification for a user location alert. The argument stays in place, so
     * each onResume repeats this lookup and clear.
     */
    private void processOnlineNotification() {
        final UUID uuid = !Utils.isNull(getArguments()) ? (UUID)getArguments().getSerializable(EXTRA_USER_LOCATION_NOTIFICATION_UUID) : null;
        if (Utils.isNull(uuid)) return;

        Notification notification = NotificationDbHelper.get(getContext()).getNotification(uuid);
        NotificationHelper.clearNotification(notification, getContext());

    }

    /**
     * Reads the extras that the list screens return. Both keys are checked, so one result can both
     * mark a position and request a route.
     */
    private void processResultIntentData(Intent data) {
        if ( Utils.isNull(data) ) return;

        if ( Utils.isNull(data.getExtras()) ) return;

        // EXTRA_POS_TRACK_LOCATION becomes the geo marker, and the map centers on it with a forced
        // redraw.
        if ( data.getExtras().containsKey("EXTRA_POS_TRACK_LOCATION") ) {
            if ( data.getSerializableExtra("EXTRA_POS_TRACK_LOCATION") instanceof TrackLocation ) {
                TrackLocation trackLocation = (TrackLocation)data.getSerializableExtra("EXTRA_POS_TRACK_LOCATION");
                Settings.get(getContext()).setGeoMarkedLocation(trackLocation);
                centerMapOnLocation(trackLocation, true);
            }
        }

        // EXTRA_ROUTE_TO_TRACK_LOCATION centers the map on the device first, then builds a route
        // from the current position to that point.
        if ( data.getExtras().containsKey("EXTRA_ROUTE_TO_TRACK_LOCATION") ) {
            if ( data.getSerializableExtra("EXTRA_ROUTE_TO_TRACK_LOCATION") instanceof TrackLocation ) {
                centerMapOnCurrentLocation();
                buildRouteToLocation((TrackLocation)data.getSerializableExtra("EXTRA_ROUTE_TO_TRACK_LOCATION"));
            }
        }
    }

    /**
     * Starts a GPX import. When isProLegalVersion fails, the pro offer is shown instead.
     * Otherwise, with storage permission, a file browser opens and its result arrives under
     * REQUEST_BROWSE_GPX_FILE.
     */
    private void readTrackFromGPX() {
        if ( Utils.isNull(getContext()) ) return;
        if ( !ProtectUtils.isProLegalVersion(getContext()) ) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }

        getAvailableActivity(activity -> {
            if (!PermissionsHelper.checkStoragePermissions(activity)) return;
            AttachmentsHelper.browseAllFiles(activity, RequestCodes.REQUEST_BROWSE_GPX_FILE, false);
        });
    }

    /**
     * Rebuilds the current route with the screen's callback attached, so the spinner and route
     * panel react.
     */
    private void rebuildRoute() {
        if ( ( !Utils.isNull(mMapContainerFragment) ) && ( mMapContainerFragment instanceof MapRouteSupport ) ) {
            MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
            fragment.setOnRebuildRoutesCallback(mOnRebuildRoute);
            fragment.rebuildRoutes();
        }
    }

    /**
     * Recalculates and saves totals for the current user's active tracks, then purges inactive
     * ones. It dereferences the current user and each track's user UUID, so both must be non-null.
     */
    private void recalcDistanceTracks() {
        User user = CurrentUser.get(getContext()).getCurrentUser();

        List<Track> tracks = TrackDbHelper.get(getContext()).getAllTracks();
        for ( Track track: tracks ) {
            if ( track.getUserUUID().equals(user.getUUID()) && track.getActive().equals(DbSchema.ACTIVE) ) {
                track.recalculateTotals();
                TrackDbHelper.get(getContext()).update(track);
            }
        }

        // remove inactive tracks
        clearTracks();
    }

    /**
     * Asks before removing the route. OK clears the map's routes and the stored route in Settings,
     * so onResume does not restore it.
     */
    private void removeRoute() {

        MessageUtils.showMessageBox(
                R.string.route_title,
                R.string.ask_remove_route_message,
                R.string.clear_button_ok,
                android.R.string.cancel,
                R.drawable.ic_trash_gray_3,
                getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {

                    }

                    @Override
                    public void onOKPressed(String input) {

                        // With a map fragment that lacks route support, the stored route in
                        // Settings is left untouched.
                        if ((!Utils.isNull(mMapContainerFragment)) && (mMapContainerFragment instanceof MapRouteSupport)) {
                            MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
                            fragment.clearRoutes();
                            Settings.get(getContext()).setCurrentRoute(null);
                            updateRoadsUIControls();
                        }

                    }
                });
    }

    /**
     * Opens the hidden tracks screen, where hidden tracks can be restored.
     */
    private void restoreHideTracks() {
        getAvailableActivity(activity ->
                activity.startActivity(HiddenTracksListActivity.newIntent(getContext())));
    }

    /**
     * Swaps the route direction through the map fragment, attaching mOnRebuildRoute first so the
     * panel updates.
     */
    private void reverseRoute() {
        if ( ( !Utils.isNull(mMapContainerFragment) ) && ( mMapContainerFragment instanceof MapRouteSupport ) ) {
            MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
            fragment.setOnRebuildRoutesCallback(mOnRebuildRoute);
            fragment.reverseRoute();
        }
    }

    /**
     * Context menu for one online user, anchored to the given view; it needs a context.
     */
    private void runRouteOnlineUserContextMenu(final View view, final UserLocation userLocation) {
        if ( Utils.isNull(getContext()) ) return;


        // MENU
        final MenuBuilder menuBuilder = new MenuBuilder(getContext());
        MenuInflater inflater = new MenuInflater(getContext());
        MenuCompat.setGroupDividerEnabled(menuBuilder, true);
        inflater.inflate(R.menu.menu_route_online_user, menuBuilder);

        // The three handled items are forced visible after inflation, whatever the menu resource
        // sets.
        for ( MenuItem item : menuBuilder.getVisibleItems()) {
            int id = item.getItemId();
            if ( ( id == R.id.open_profile_item ) ||
                    ( id == R.id.menu_to_item )
                    || ( id == R.id.menu_hide_route_item ) ) {
                item.setVisible(true);
            }
        }

        // setForceShowIcon makes the popup draw the item icons.
        MenuPopupHelper contextMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
        contextMenu.setForceShowIcon(true);

        menuBuilder.setCallback(new MenuBuilder.Callback() {
            @Override
            public boolean onMenuItemSelected(MenuBuilder arg0, MenuItem item) {
                int id = item.getItemId();
                if ( id == R.id.open_profile_item ) {
                    getAvailableActivity(activity -> {
                        Intent intent = UserInfoActivity.newIntent(userLocation.getUserUUID(), getContext());
                        activity.startActivity(intent);
                    });
                } else if ( id == R.id.menu_to_item ) {
                    buildRouteToUserLocation(userLocation);
                } else if ( id == R.id.menu_hide_route_item ) {
                    // Hiding deletes the stored location row, adds the user to the current user's
                    // hidden list, saves and uploads the current user, then redraws the strip.
                    // startDownloadingUserLocations skips hidden users afterwards. This path needs
                    // a logged-in user.
                    UserLocationDbHelper.get(getContext()).delete(userLocation);
                    final User user = CurrentUser.get(getContext()).getCurrentUser();
                    user.addHideOnlineUser(userLocation.getUserUUID());
                    UserDbHelper.get(getContext()).update(user);
                    CurrentUser.get(getContext()).uploadCurrentUser();
                    updateOnlineUserLocationsUI();
                }
                // Returning false leaves the selection unconsumed.
                return false;
            }

            @Override
            public void onMenuModeChange(MenuBuilder menu) {
            }
        });

        UIUtils.showPopup(contextMenu);

    }

    /**
     * Offers a sync after login. The dialog is built on the UI thread, and OK starts an
     * incremental sync.
     */
    private void runSyncWithConfirmDialog() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showMessageBox(
                                R.string.backend_login_finish_title,
                                R.string.backend_login_finish_message,
                                R.string.synchronize_button_ok,
                                R.string.synchronize_button_cancel,
                                R.mipmap.ic_launcher,
                                activity,
                                new MessageUtils.onDialogFinished() {
                                    @Override
                                    public void onCancelPressed() {

                                    }

                                    @Override
                                    public void onOKPressed(String input) {
                                        sync();
                                    }
                                });
                    }
                });
            }
        });

    }

    /**
     * Date picker seeded with the current page's start date; it does nothing without a current
     * page.
     */
    private void selectPeriodDateDialog() {
        if ( Utils.isNull(getCurrentPageItem()) ) return;

        DatePickerDialogUtils.showDateDialog(
                getCurrentPageItem().getDateFrom(),
                1,
                getContext(),
                selectedDate -> {
                    // The chosen date maps to an approximate page index, that page becomes
                    // current, and the map and title follow it.
                    PageItemContent pageItemContent = PageItemsHolder.get(getContext()).getPageItems()
                            .get(PageItemsHolder.get(getContext()).getApproxPageIndexByDate(selectedDate));
                    if ( Utils.isNull(pageItemContent) ) return;

                    setCurrentPageItem(pageItemContent);
                    updateCurrentPageItemContent();
                    updateUI();
                });
    }

    /**
     * Period list dialog: the chosen page becomes current and is pushed to the map before the
     * title is redrawn.
     */
    private void selectPeriodDialog() {
        TrackPeriodTypeHelperUI.selectPeriodDialog(getCurrentPageItem(), getContext(), pageItemContent -> {
            setCurrentPageItem(pageItemContent);
            updateCurrentPageItemContent();
            updateUI();
        });
    }

    /**
     * Builds an email intent of type "message/rfc822" with the address and subject from string
     * resources, and opens it through a chooser.
     */
    private void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{getResources().getString(R.string.app_feedback_email_text)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_feedback_email_title));

        try {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.app_feedback_send_title)));
        } catch (ActivityNotFoundException ex) {
            // When no app can handle the intent, a short toast reports the failure.
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.app_feedback_send_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private PageItemContent getCurrentPageItem() {
        return mCurrentPageItem;
    }

    /**
     * Every page change passes here, so Settings keeps the selection that loadPageItems restores
     * later. loadPageItems' worker thread also calls it.
     */
    private void setCurrentPageItem(PageItemContent pageItemContent) {
        mCurrentPageItem = pageItemContent;
        Settings.get(getContext()).setCurrentPageItemContent(mCurrentPageItem);
    }

    /**
     * Posts to the UI thread, so rebuild callbacks can call it from any thread.
     */
    private void setRouteProgressVisibility(final boolean bVisible) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(route_progress_frame, bVisible);
                    }
                });
            }
        });
    }

    /**
     * Dims disabled buttons: image alpha 75 out of 255 and text alpha 0.3, back to 255 and 1 when
     * enabled. Null views are skipped, as with the private messages button, which has no label.
     */
    private void setToolbarButtonEnabled(boolean bEnable, ImageView imageView, TextView textView) {
        if ( !Utils.isNull(imageView) ) {
            imageView.setEnabled(bEnable);
            imageView.setImageAlpha(bEnable ? 255 : 75);
        }
        if ( !Utils.isNull(textView) ) {
            textView.setEnabled(bEnable);
            textView.setAlpha(bEnable ? 1f : 0.3f);
        }
    }

    /**
     * Shares the app's store link as plain text, using the pro link when ProtectUtils.isProVersion
     * is true. Exceptions are only logged.
     */
    private void shareApp() {
        if ( Utils.isNull(getContext()) ) return;

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, getContext().getResources()
                    .getString(ProtectUtils.isProVersion() ? getAppLinkProResId() : getAppLinkFreeResId()));

            startActivity(Intent.createChooser(intent,
                    getContext().getResources().getString(R.string.share_app_title)));
        } catch ( Exception e ) {
            Log.e(TAG, "shareApp: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
        }
    }

    /**
     * Opens the about screen.
     */
    private void showAboutDialog() {
        Intent intent = AboutDialogActivity.newIntent(getActivity());
        startActivity(intent);
    }

    /**
     * Requests both the privacy policy and the terms of service dialogs. Cancelling either one
     * calls setActivityResultOKAndClose, and OK does nothing further.
     */
    private void showBothUserPolicyDialogs() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                PrivacyPolicyHelperUI.showPrivacyPolicyDialog(true, activity, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                        setActivityResultOKAndClose();
                    }

                    @Override
                    public void onOKPressed(String input) {

                    }
                });

                PrivacyPolicyHelperUI.showTermsOfServiceDialog(true, activity, new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                        setActivityResultOKAndClose();
                    }

                    @Override
                    public void onOKPressed(String input) {

                    }
                });
            }
        });

    }

    /**
     * Opens the current user's info screen for a result and closes the drawer; nothing happens
     * when nobody is logged in.
     */
    private void showCurrentUseInfo() {
        getAvailableActivity(activity -> {
            User user = CurrentUser.get(getContext()).getCurrentUser();
            if ( Utils.isNull(user) ) return;

            Intent intent = UserInfoActivity.newIntent(user, getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_USER_INFO_DIALOG);
            closeMainMenu();
        });
    }

    /**
     * Feed list for the current page, so it opens on the same period as the map.
     */
    private void showFeedList() {
        getAvailableActivity(activity -> {
            Intent intent = TrackListActivity.newIntent(TrackListFragment.Modes.FEED, getCurrentPageItem(), getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_TRACK_LIST);
        });
    }

    /**
     * Friends' POI list, returning through REQUEST_POI_LIST.
     */
    private void showFriendPOIList() {
        getAvailableActivity(activity -> {
            Intent intent = POIListActivity.newIntent(POIListFragment.Modes.FRIEND_POIS, getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_POI_LIST);
        });
    }

    /**
     * Notification list, whose result goes to processResultIntentData.
     */
    private void showNotificationsList() {

        getAvailableActivity(activity -> {
            Intent intent = NotificationListActivity.newIntent(getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_NOTIFICATION_LIST);
        });
    }

    /**
     * Offline map manager, behind the isProLegalVersion check.
     */
    private void showOfflineMapManager() {
        if ( !ProtectUtils.isProLegalVersion(getContext()) ) {
            GetProVersionHelper.showDialog(getContext());
            return;
        }
        Intent intent = OfflineMapManagerActivity.newIntent(getContext());
        UIUtils.startActivity(intent, false, getContext());
    }

    /**
     * My POI list; a returned position or route target is handled in processResultIntentData.
     */
    private void showPOIList() {

        getAvailableActivity(activity -> {

            Intent intent = POIListActivity.newIntent(POIListFragment.Modes.MY_POIS, getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_POI_LIST);
        });
    }

    /**
     * Place search opened with an empty query.
     */
    private void showSearchMapPlacesList() {

        getAvailableActivity(activity -> {
            Intent intent = SearchMapPlacesListActivity.newIntent("", getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_SEARCH_MAP_PLACES_LIST);
        });
    }

    /**
     * Settings screen; a result carrying ACTIVITY_NEED_RECREATE recreates the activity.
     */
    private void showSettingsDialog() {

        getAvailableActivity(activity -> {
            Intent intent = SettingsActivity.newIntent(getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_SETTINGS);
        });
    }

    /**
     * Shows the support development dialog for the available activity.
     */
    private void showSupportDevelopmentDialog() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                SupportDevelopmentHelper.showSupportDevelopmentDialog(activity);
            }
        });
    }

    /**
     * Toggles the sync spinner through runOnUiThread, so timer and sync callbacks can call it.
     */
    private void showSyncProgressBar(final boolean bVisibility) {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(sync_running_progress_frame, bVisibility);
                    }
                });
            }
        });
    }

    /**
     * My track list for the current page.
     */
    private void showTrackList() {
        getAvailableActivity(activity -> {
            Intent intent = TrackListActivity.newIntent(TrackListFragment.Modes.MY_TRACKS, getCurrentPageItem(), getContext());
            activity.startActivityForResult(intent, RequestCodes.REQUEST_TRACK_LIST);
        });
    }

    /**
     * Not shown while the login screen is open. The helper is built on first use, its counter is
     * reset, and the next step is shown.
     */
    private void showTutorial() {
        if ( isLoginActivityStarted() ) return;

        if ( Utils.isNull(mShowcaseHelper) ) {
            initTutorial();
        }
        mShowcaseHelper.clearTooltipsCounter();
        mShowcaseHelper.showNext();
    }

    /**
     * Called on the online users Timer thread. It needs a logged-in user and a connection, and
     * shows the sync spinner while the request runs.
     */
    private void startDownloadingUserLocations() {
        if ( Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) return;

        if ( !ConnectivityStatus.isConnected(getContext()) ) return;

        showSyncProgressBar(true);
        UserLocationsGetTask userLocationsGetTask = new UserLocationsGetTask(getContext(), new UserLocationsGetTask.OnFinished() {
            @Override
            public void onCompleted(List<UserLocation> userLocations) {
                // remove all and add all
                List<UserLocation> userLocationsDb = UserLocationDbHelper.get(getContext()).getUserLocations();
                // The local table is replaced by the server list, so users missing from the reply
                // disappear from the strip. Hidden users are skipped on insert.
                for ( UserLocation userLocation : userLocationsDb ) {
                    UserLocationDbHelper.get(getContext()).delete(userLocation);
                }

                // For example, three received locations, one of them from a hidden user, store two
                // rows.
                if ( !ListUtils.isEmpty(userLocations) ) {
                    User user = CurrentUser.get(getContext()).getCurrentUser();
                    for (UserLocation uLoc : userLocations) {
                        if (ListUtils.isExists(user.getHideOnlineUsers(), uLoc.getUserUUID())) continue;
                        UserLocationDbHelper.get(getContext()).insert(uLoc);
                    }
                }
                updateOnlineUserLocationsUI();
                showSyncProgressBar(false);
            }

            @Override
            public void onFailed(String errorMessage) {
                showSyncProgressBar(false);
                // When the server requests a new login, a silent re-login runs first;
                // checkNeedToReLogin then opens the login screen only if the flag is still set.
                if ( Settings.get(getContext()).isNeedToReLogin() ) {
                    UserHelper.reLogin(getContext(), new OnUserOperationCompleted() {
                        @Override
                        public void onTaskCompleted(User user) {
                            checkNeedToReLogin();
                        }

                        @Override
                        public void onTaskFailed(String errorMessage) {

                        }
                    });
                }

            }
        });
        userLocationsGetTask.executeAsync();
    }

    /**
     * Starts the online location service, shows its progress ring at once and centers the map on
     * the device.
     */
    private void startMyOnlineLocationService() {

        getAvailableActivity(activity -> TrackerGPSServiceHelper.startOnlineLocationService(activity));
        UIUtils.setVisibility(online_my_user_progress_view, true);
        centerMapOnCurrentLocation();
    }

    /**
     * Start of a new recording. Each check returns early: location services, foreground and
     * background location permission, notification permission, and an already running GPS service.
     */
    private void startNewTrack() {
        if ( Utils.isNull(getContext()) ) return;
        if ( !TrackerLocationServicesHelper.checkLocationServices(getContext(), false) )
            return;

        getAvailableActivity(activity -> {
            if (!PermissionsLocationHelper.checkLocationPermissions(activity)) return;
            if (!PermissionsLocationHelper.checkBackgroundLocationPermissions(activity)) return;
            if (!PermissionsHelper.checkNotificationPermissions(activity)) return;
            if ( ServiceUtils.isServiceRunning(activity, TrackerGPSService.class) ) return;

            // The track type menu opens at the start button with orientation-dependent flags and
            // offsets of -2 dp and, in landscape, the toolbar width plus 5 dp (0 in portrait).
            MenuHelperUI.showChangeTrackTypeMenu(
                    activity, track_start_frame,
                    !UIUtils.isLandscapeScreenOrientation(activity),
                    UIUtils.isLandscapeScreenOrientation(activity), !UIUtils.isLandscapeScreenOrientation(activity),
                    DpToPxAndPxToDpUtils.convertDpToPixel(-2),
                    (UIUtils.isLandscapeScreenOrientation(activity) ? bottom_toolbar.getWidth() + DpToPxAndPxToDpUtils.convertDpToPixel(5) : 0),
                    new OnMenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(View view, int iMenuItemIndex, boolean bIsPopup) {
                            // The menu index maps to a track type, which is kept for phase two and
                            // for saved state.
                            mTrackType = MenuHelperUI.menuIndexToTrackType(iMenuItemIndex);
                            startNewTrackPhase2();
                        }
                    });
        });
    }

    /**
     * Location services are checked again after the menu choice, then the GPS service starts with
     * mTrackType.
     */
    private void startNewTrackPhase2() {

        if ( !TrackerLocationServicesHelper.checkLocationServices(getContext(), false) )
            return;

        getAvailableActivity(activity -> TrackerGPSServiceHelper.startService(mTrackType, activity));
    }

    /**
     * Schedules startDownloadingUserLocations 1 s after the call and then every N minutes, with N
     * taken from Settings.
     */
    private void startOnlineUserLocationsTimer() {
        mOnlineUserLocationsTimer = new Timer();
        mOnlineUserLocationsTimerTask = new TimerTask() {
            public void run() {
                startDownloadingUserLocations();
            }
        };
        // Minutes times 60 times 1000 gives milliseconds, so 2 gives 120000. Timer.schedule throws
        // IllegalArgumentException for a period of 0 or less, so the interval must be positive.
        mOnlineUserLocationsTimer.schedule(mOnlineUserLocationsTimerTask, 1000,
                (long)(Settings.get(getContext()).getOnlineUserLocationDownloadInterval() * 60 * 1000));
    }

    /**
     * Toggles the online location service after a confirmation: start when it is not running, stop
     * when it is.
     */
    private void startOrStopMyOnlineLocationService() {
        if ( Utils.isNull(getContext()) ) return;

        if ( !ServiceUtils.isServiceRunning(getContext(), MyOnlineLocationService.class)) {

            MessageUtils.showMessageBox(
                    R.string.to_online_location_title,
                    R.string.to_online_location_message,
                    R.string.to_online_ok,
                    R.string.dialog_button_cancel,
                    R.drawable.ic_start_online,
                    getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onCancelPressed() {

                        }

                        @Override
                        public void onOKPressed(String input) {
                            startMyOnlineLocationService();
                        }
                    }
            );
        } else {
            MessageUtils.showMessageBox(
                    R.string.stop_my_online_service_confirm_title,
                    R.string.stop_my_online_service_confirm_message,
                    R.string.stop_my_online_service_confirm_button_ok,
                    android.R.string.cancel,
                    R.drawable.ic_start_online_location,
                    getContext(),
                    new MessageUtils.onDialogFinished() {
                        @Override
                        public void onCancelPressed() {

                        }

                        @Override
                        public void onOKPressed(String input) {
                            stopMyOnlineLocationService();
                        }
                    }
            );
        }
    }

    /**
     * Stops the service through its bound instance, hides the progress ring and grays the avatar;
     * without a binding it returns.
     */
    private void stopMyOnlineLocationService() {
        if ( Utils.isNull(mMyOnlineService) ) return;

        mMyOnlineService.stopService();
        UIUtils.setVisibility(online_my_user_progress_view, false);
        UIUtils.setImageViewGrayed(online_my_user_avatar_image_view, true);
    }

    /**
     * Cancels the task, then the timer. The timer field is nulled so startOnlineUserLocationsTimer
     * makes a new one, since a cancelled Timer rejects new tasks.
     */
    private void stopOnlineUserLocationsTimerUI() {
        if ( !Utils.isNull(mOnlineUserLocationsTimerTask) ) {
            mOnlineUserLocationsTimerTask.cancel();
        }

        if ( !Utils.isNull(mOnlineUserLocationsTimer) ) {
            mOnlineUserLocationsTimer.cancel();
            mOnlineUserLocationsTimer = null;
        }
    }

    /**
     * Stops the sync service through its binding; before the binding exists it does nothing.
     */
    private void stopSyncService() {
        if ( Utils.isNull(mSyncService) ) return;
        mSyncService.stopService();
    }

    /**
     * UI timer counterpart of stopOnlineUserLocationsTimerUI, with the same cancel-then-null
     * order.
     */
    @SuppressWarnings("ConstantConditions")
    private void stopTimerUI() {
        if ( !Utils.isNull(mTimerTaskUI) ) {
            mTimerTaskUI.cancel();
        }

        if ( !Utils.isNull(mTimerUI) ) {
            mTimerUI.cancel();
            mTimerUI = null;
        }
    }

    /**
     * Incremental sync, used by the toolbar button, the drawer and the post-login prompt.
     */
    private void sync() {
        sync(false);
    }

    /**
     * Runs Sync for the logged-in user; needFullSync is true only from the sync button's long
     * press. With nobody logged in, nothing happens.
     */
    private void sync(final boolean needFullSync) {

        getAvailableActivity(activity -> {
            if ( Utils.isNull(CurrentUser.get(getContext()).getCurrentUser()) ) return;

            showSyncProgressBar(true);

            OnTaskFinished onTaskFinished = new OnTaskFinished() {
                @Override
                public void onTaskCompleted(final UploadTrackPhotoSupport result) {
                    getAvailableActivity(currentActivity -> {
                        // The refresh runs only while the fragment is still added, since it
                        // touches views and resources.
                        if (isAdded()) {

                            currentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // After a sync, the unfinished-track check runs again, then
                                    // the resume row and badges are redrawn and the spinner
                                    // hidden.
                                    checkNotEndedTrackAndResume();
                                    updateResumeTrackUI();
                                    updateMenuCountersUI();
                                    hideFragmentProgressFrame();
                                }
                            });
                        }
                    });
                }

                // On failure only the spinner is hidden.
                @Override
                public void onTaskFailed(String message) {
                    hideFragmentProgressFrame();
                }

                @Override
                public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {

                }

                @Override
                public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {

                }

                @Override
                public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {

                }

                private void hideFragmentProgressFrame() {
                    showSyncProgressBar(false);
                }
            };

            Sync sync = new Sync(activity, needFullSync, onTaskFinished);
            sync.run();
        });
    }

    /**
     * Opens ErrorActivity with a fixed title and a long multi-line body text.
     */
    private void testErrorActivityScrolling() {
        startActivity(ErrorActivity.newIntent(getContext(),
                "dfjksdjf fk jsld fjsld f"," mTrackContinueButton = (Button) view.findViewById(R.id.track_continue);\n" +
                        "        mTrackContinueButton.setOnClickListener(new View.OnClickListener() {\n" +
                        "            @Override\n" +
                        "            public void onClick(View view) {\n" +
                        "                if (!Utils.isNull(mTrackToResume)) {\n" +
                        "                    continueTrack(mTrackToResume.getUUID());\n" +
                        "                }\n" +
                        "            }\n" +
                        "        });\n" +
                        "            public void onClick(View view) {\n" +
                        "                if (!Utils.isNull(mTrackToResume)) {\n" +
                        "                    continueTrack(mTrackToResume.getUUID());\n" +
                        "                }\n" +
                        "            }\n" +
                        "        });\n" +
                        "\n" +
                        "        });"));
    }

    /**
     * Pushes the current page to the map, which requires MapSupport.
     */
    private void updateCurrentPageItemContent() {
        if ( Utils.isNull(mMapContainerFragment) ) return;
        ((MapSupport)mMapContainerFragment).setCurrentPageItemContent(getCurrentPageItem());
    }


    /**
     * Shows the distance and duration of the selected road, or hides the panel when there is no
     * route or road. The body runs on the UI thread.
     */
    private void updateCurrentRouteRoadUI() {

        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            if ( Utils.isNull(mMapContainerFragment) ) return;

            if ( mMapContainerFragment instanceof MapRouteSupport ) {
                MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
                Route route = fragment.getRoute();
                if ( Utils.isNull(route) ) {
                    UIUtils.setVisibility(map_route_layout_id, false);
                    return;
                }
                Road road = route.getCurrentRoad();
                if ( Utils.isNull(road) ) {
                    UIUtils.setVisibility(map_route_layout_id, false);
                    return;
                }
                UIUtils.setVisibility(map_route_layout_id, true);
                // The osmdroid Road keeps mLength in kilometres and mDuration in seconds; the
                // duration is rounded, so 754.6 s becomes 755.
                route_distance_text_view.setText(
                        TrackUtils.getDistanceFormatted(road.mLength, getContext()));
                route_distance_metrics_text_view.setText(
                        MetricsUtils.getStringMetrics(R.string.miles_title, R.string.metrics_title, getContext()));
                route_duration_text_view.setText(DateUtils.getShortDurationSecondsFormatted(Math.round(road.mDuration)));
            }
        }));
    }

    /**
     * The route's own type wins; without a route or route type, the current type from Settings
     * picks the button icon.
     */
    private void updateCurrentRouteTypeUI() {
        if ( Utils.isNull(mMapContainerFragment) ) return;

        if ( mMapContainerFragment instanceof MapRouteSupport ) {
            MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
            Route route = fragment.getRoute();
            route_type_button.setImageResource(TrackHelperUI.getTrackTypeImage(
                    (!Utils.isNull(route) && !Utils.isNull(route.getRouteType())) ?
                            route.getRouteType() :
                            Settings.get(getContext()).getCurrentRouteType()));
        }

    }

    /**
     * Redraws the drawer header avatar for the current user.
     */
    private void updateCurrentUserAvatar() {
        TravelTrackerHelper.updateCurrentUserAvatar(mAvatarImageView, getContext());
    }


    /**
     * Feed badge, where counterRead is the count stored when the feed was last read. The item is
     * disabled at 0. Above counterRead it shows the difference highlighted, otherwise the plain
     * total: read 10 and count 13 give " +3 ", count 8 gives "8".
     */
    private void updateFeedCounterUI() {
        final long counterRead = Settings.get(getContext()).getBadgeFeedCounter();
        final long count = TrackDbHelper.get(getContext()).getFeedCount(counterRead);

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem)mMenu.getDrawerItem(MENU_ITEM_FEED);
        if ( !Utils.isNull(drawerItem) ) {
            drawerItem.withEnabled(count > 0);
            drawerItem.withBadgeStyle(count > counterRead ? getHighLightBadgeStyle() : new BadgeStyle());
            // The badge is cleared first, so a count of 0 leaves it empty.
            drawerItem.withBadge(StringUtils.EMPTY_STRING);
            if (count > 0) {
                drawerItem.withBadge(count > counterRead ? getBadgeHolderString(count - counterRead) : String.valueOf(count));
            }
            mMenu.updateItem(drawerItem);
        }

        if ( !Utils.isNull(mFeedCounterTextView) ) {
            // The toolbar counter takes the same difference but is visible only when the count
            // exceeds counterRead.
            mFeedCounterTextView.setText(getBadgeHolderString(count - counterRead));
            mFeedCounterTextView.setVisibility(count > counterRead ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Friends' POI badge with the feed badge's rule, counting all friend POIs, with no disable
     * step and no toolbar counter.
     */
    private void updateFriendPOIsCounterUI() {
        final long counterRead = Settings.get(getContext()).getBadgeFriendPOIsCounter();
        final long count = POIDbHelper.get(getContext()).getFriendPOIsCount(0L);

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem)mMenu.getDrawerItem(MENU_ITEM_FRIEND_POIS_LIST);
        if ( !Utils.isNull(drawerItem) ) {
            drawerItem.withBadgeStyle(count > counterRead ? getHighLightBadgeStyle() : new BadgeStyle());
            drawerItem.withBadge(StringUtils.EMPTY_STRING);
            if ( count > 0 ) {
                drawerItem.withBadge(count > counterRead ? getBadgeHolderString(count - counterRead) : String.valueOf(count));
            }

            mMenu.updateItem(drawerItem);
        }

    }

    /**
     * Friends badge that combines friends and friend requests; it is highlighted when either count
     * exceeds its read counter.
     */
    private void updateFriendsCounterUI() {
        final long counterRead = Settings.get(getContext()).getBadgeFriendsCounter();
        final long count = FriendDbHelper.get(getContext()).getFriendsCount(counterRead);

        final long counterReadRequest = Settings.get(getContext()).getBadgeFriendRequestsCounter();
        final long countRequest = FriendDbHelper.get(getContext()).getFriendRequestsCount(counterReadRequest);

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem)mMenu.getDrawerItem(MENU_ITEM_FRIENDS);
        if ( Utils.isNull(drawerItem) ) return;

        drawerItem.withBadgeStyle(
                ((count <= counterRead) && (countRequest <= counterReadRequest)) ?
                        new BadgeStyle() : getHighLightBadgeStyle());
        drawerItem.withBadge(StringUtils.EMPTY_STRING);

        String sFriends = StringUtils.EMPTY_STRING;
        String sFriendRequests = StringUtils.EMPTY_STRING;
        if ( count > 0 ) {
            sFriends = count > counterRead ?
                    getBadgeHolderString(count - counterRead) : String.valueOf(count);
        }
        if ( countRequest > 0 ) {
            sFriendRequests = countRequest > counterReadRequest ?
                    getBadgeHolderString(countRequest - counterReadRequest) : String.valueOf(countRequest);
        }

        // For example, 7 friends after 5 read and 2 requests after 0 read give " +2  ( +2 )";
        // without requests only the friends part shows. The != compares references, which holds
        // because the empty case always keeps the StringUtils.EMPTY_STRING constant and the other
        // cases give non-empty strings.
        drawerItem.withBadge(sFriends +
                (sFriendRequests != StringUtils.EMPTY_STRING ? " ("+sFriendRequests+")" : StringUtils.EMPTY_STRING));

        mMenu.updateItem(drawerItem);
    }

    /**
     * Called on the UI Timer thread. The recording frame is hidden when there is no context or
     * binding, when the service is not running, or when it has no current track. Otherwise live
     * figures are written on the UI thread.
     */
    private void updateGPSServiceUI() {
        if ( Utils.isNull(getContext()) || Utils.isNull(mService) ) {
            hideRecordingFrameUI();
            return;
        }

        if ( !ServiceUtils.isServiceRunning(getContext(), TrackerGPSService.class) ) {
            hideRecordingFrameUI();
            return;
        }

        final Track track = mService.getCurrentTrack();
        if ( Utils.isNull(track) ) {
            hideRecordingFrameUI();
        } else {
            getAvailableActivity(activity -> activity.runOnUiThread(() -> {

                if ( Utils.isNull(getContext()) ) return;

                UIUtils.setVisibility(track_recording_frame, true);
                UIUtils.setVisibility(track_resume_frame, false);
                // The start button stays disabled while a recording is shown.
                setToolbarButtonEnabled(false, track_start_button, track_start_text_view);

                distance_text_view.setText(TrackUtils.getDistanceFormatted(track, getContext()));
                distance_metrics_text_view.setText(
                        MetricsUtils.getStringMetrics(R.string.miles_title, R.string.metrics_title, getContext()));

                duration_text_view.setText(DateUtils.getShortDurationFormatted(track.getDurationTimeStillRunning()));

                // Climb values go through MetricsUtils.toFeet and longValue, which drops the
                // fraction, so 123.7 becomes 123.
                total_climb_text_view.setText(String.format(
                        Locale.getDefault(), "%d", MetricsUtils.toFeet(track.getTotalClimb(), getContext()).longValue()));
                total_climb_up_text_view.setText(String.format(
                        Locale.getDefault(), "%d", MetricsUtils.toFeet(track.getTotalClimbUp(), getContext()).longValue()));
                total_climb_down_text_view.setText(String.format(
                        Locale.getDefault(), "%d", MetricsUtils.toFeet(track.getTotalClimbDown(), getContext()).longValue()));

                String climb_title = getResources().getString(R.string.total_climb,
                        MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext()));
                total_climb_metrics_text_view.setText(climb_title);
                total_climb_up_metrics_text_view.setText(climb_title);
                total_climb_down_metrics_text_view.setText(climb_title);

                max_climb_text_view.setText(String.format(
                        Locale.getDefault(), "%d", MetricsUtils.toFeet(track.getMaxClimb(), getContext()).longValue()));
                max_climb_metrics_text_view.setText(getResources().getString(R.string.total_climb,
                        MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext())));
            }));
        }
    }

    /**
     * Issues banner: hidden first, then shown only if the asynchronous check finds issues and the
     * setting is still on when the result arrives. It is skipped while login is open or when the
     * assistant is off.
     */
    private void updateIssuesBannerUI() {
        UIUtils.setVisibility(issues_banner_frame, false);
        if ( isLoginActivityStarted() ) return;
        if ( !Settings.get(getContext()).isIssueAssistant() ) return;

        IssuesHelper.startIsIssuesExist(getContext(), new IssuesHelper.OnCompleted() {
            @Override
            public void onCompleted(boolean bIssueExists) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                UIUtils.setVisibility(issues_banner_frame, bIssueExists &&
                                        Settings.get(getContext()).isIssueAssistant());
                                if ( bIssueExists ) {
                                    UIUtils.bringToFront(issues_banner_frame);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Hides the live figures and re-enables the start button on the UI thread.
     */
    private void hideRecordingFrameUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            UIUtils.setVisibility(track_recording_frame, false);
            setToolbarButtonEnabled(true, track_start_button, track_start_text_view);

        }));
    }

    /**
     * Rebuilds the login-dependent drawer items and the header. Items are first removed by
     * identifier, so repeated calls never duplicate them, and the member items go back at
     * positions 6 to 12. When nobody is logged in, login and a divider go to positions 1 and 2,
     * and the member items are removed again.
     */
    private void updateMainMenuUI() {
        if ( Utils.isNull(getContext()) ) return;

        mMenu.removeItem(MENU_ITEM_LOGIN);
        mMenu.removeItem(MENU_ITEM_LOGIN_DIVIDER);
        mMenu.removeItem(MENU_ITEM_LOGIN_DIVIDER_2);
        mMenu.removeItem(MENU_ITEM_FEED);
        mMenu.removeItem(MENU_ITEM_FRIEND_POIS_LIST);
        mMenu.removeItem(MENU_ITEM_PRIVATE_MESSAGES);
        mMenu.removeItem(MENU_ITEM_NOTIFICATIONS);
        mMenu.removeItem(MENU_ITEM_FRIENDS);
        mMenu.removeItem(MENU_ITEM_SYNC);

        mMenu.addItemAtPosition(new DividerDrawerItem().withIdentifier(MENU_ITEM_LOGIN_DIVIDER_2), 6);

        mMenu.addItemAtPosition(new PrimaryDrawerItem().withName(R.string.menu_feed).withIcon(R.mipmap.ic_feed)
                .withSelectable(false).withIdentifier(MENU_ITEM_FEED), 7);
        mMenu.addItemAtPosition(new PrimaryDrawerItem().withName(R.string.menu_friend_pois).withIcon(R.mipmap.ic_feed_poi)
                .withSelectable(false).withIdentifier(MENU_ITEM_FRIEND_POIS_LIST), 8);
        mMenu.addItemAtPosition(new PrimaryDrawerItem().withName(R.string.menu_private_messages).withIcon(R.drawable.ic_chat)
                .withSelectable(false).withIdentifier(MENU_ITEM_PRIVATE_MESSAGES), 9);
        mMenu.addItemAtPosition(new PrimaryDrawerItem().withName(R.string.menu_notifications).withIcon(R.mipmap.ic_notification)
                .withSelectable(false).withIdentifier(MENU_ITEM_NOTIFICATIONS), 10);
        mMenu.addItemAtPosition(new PrimaryDrawerItem().withName(R.string.menu_friends).withIcon(R.mipmap.ic_friends_dark)
                .withSelectable(false).withIdentifier(MENU_ITEM_FRIENDS), 11);
        mMenu.addItemAtPosition(new PrimaryDrawerItem().withName(R.string.menu_sync).withIcon(R.mipmap.ic_sync_black)
                .withSelectable(false).withIdentifier(MENU_ITEM_SYNC), 12);

        User user = CurrentUser.get(getContext()).getCurrentUser();

        if ( Utils.isNull(user) ) {

            mMenu.addItemAtPosition(new PrimaryDrawerItem().withName(R.string.menu_login).withIcon(R.mipmap.ic_login)
                    .withSelectable(false).withIdentifier(MENU_ITEM_LOGIN), 1);

            mMenu.addItemAtPosition(new DividerDrawerItem().withIdentifier(MENU_ITEM_LOGIN_DIVIDER), 2);

            mMenu.removeItem(MENU_ITEM_LOGIN_DIVIDER_2);
            mMenu.removeItem(MENU_ITEM_FEED);
            mMenu.removeItem(MENU_ITEM_FRIEND_POIS_LIST);
            mMenu.removeItem(MENU_ITEM_PRIVATE_MESSAGES);
            mMenu.removeItem(MENU_ITEM_NOTIFICATIONS);
            mMenu.removeItem(MENU_ITEM_FRIENDS);
            mMenu.removeItem(MENU_ITEM_SYNC);

        }

        // Tapping the avatar frame works like the avatar: login when logged out, user info
        // otherwise.
        ViewGroup layout = (ViewGroup)mMenu.getHeader().findViewById(R.id.avatar_image_frame);
        layout.setOnClickListener(view -> {
            if ( Utils.isNull(CurrentUser.get(getContext()).getCurrentUser()) ) {
                login();
            } else {
                showCurrentUseInfo();
            }
        });

        mHeaderTextView = mMenu.getHeader().findViewById(R.id.start_screen_menu_title_text_view);
        // The title is StringUtils.coalesce over full name, name and an email chosen by
        // isGoogleAccount; when nobody is logged in it is the app name.
        mHeaderTextView.setText((!Utils.isNull(user)) ?
                StringUtils.coalesce(StringUtils.noNullStr(user.getFullName()),
                                    StringUtils.noNullStr(user.getName()),
                                    (user.isGoogleAccount()) ?
                                        StringUtils.noNullStr(user.getGoogleEmail()) :
                                        StringUtils.noNullStr(user.getEmail())
                                    ) :
                    getContext().getResources().getString(R.string.app_name));

        // The log off and info buttons appear only when logged in, and the login button only when
        // logged out.
        mLogOffButton = (ImageButton) mMenu.getHeader().findViewById(R.id.logoff_button);
        mLogOffButton.setVisibility((!Utils.isNull(user) ? View.VISIBLE : View.GONE));
        mLogOffButton.setOnClickListener(view -> logOff());

        ImageView pImageView = (ImageView)mMenu.getHeader().findViewById(R.id.info_button);
        pImageView.setVisibility((!Utils.isNull(user) ? View.VISIBLE : View.GONE));

        mLoginButton = (ImageButton) mMenu.getHeader().findViewById(R.id.login_button);
        mLoginButton.setVisibility((Utils.isNull(user) ? View.VISIBLE : View.GONE));
        mLoginButton.setOnClickListener(view -> login());

        app_pro_image = (ImageView)mMenu.getHeader().findViewById(R.id.app_pro_image);
        // The pro badge icon follows ProtectUtils.isProVersion.
        app_pro_image.setVisibility(ProtectUtils.isProVersion() ? View.VISIBLE : View.GONE);

        updateToolbarButtonsUI();
        updateMenuCountersUI();
    }

    /**
     * Recounts every drawer and toolbar badge, but only when getAvailableActivity supplies an
     * activity. Each counter queries the database and needs mMenu.
     */
    private void updateMenuCountersUI() {
        getAvailableActivity(activity -> {
            updateTrackListCounterUI();
            updateMyPOIsCounterUI();
            updateFriendPOIsCounterUI();
            updateFeedCounterUI();
            updateFriendsCounterUI();
            updateNotSyncedObjectsListCounterUI();
            updateNotificationsCounterUI();
            updatePrivateMessagesCounterUI();
        });
    }

    /**
     * Called on the timer thread: while the online service is bound and running, the avatar is
     * un-grayed and the ring shown on the UI thread.
     */
    private void updateMyOnlineServiceUI() {
        if ( Utils.isNull(getContext()) ) return;
        if ( Utils.isNull(mMyOnlineService) ) return;

        if ( !ServiceUtils.isServiceRunning(getContext(), MyOnlineLocationService.class) ) {
            return;
        }

        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            if ( Utils.isNull(getContext()) ) return;
            UIUtils.setVisibility(online_my_user_progress_view, true);
            UIUtils.setImageViewGrayed(online_my_user_avatar_image_view, false);
        }));
    }

    /**
     * My POI badge with the feed badge's rule, using the total from getMyPOIsCount(0L).
     */
    private void updateMyPOIsCounterUI() {
        final long counterRead = Settings.get(getContext()).getBadgeMyPOIsCounter();
        final long count = POIDbHelper.get(getContext()).getMyPOIsCount(0L);

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem)mMenu.getDrawerItem(MENU_ITEM_MY_POIS_LIST);
        if ( !Utils.isNull(drawerItem) ) {
            drawerItem.withBadgeStyle(count > counterRead ? getHighLightBadgeStyle() : new BadgeStyle());
            drawerItem.withBadge(StringUtils.EMPTY_STRING);
            if ( count > 0 ) {
                drawerItem.withBadge(count > counterRead ? getBadgeHolderString(count - counterRead) : String.valueOf(count));
            }
            mMenu.updateItem(drawerItem);
        }
    }

    /**
     * Sync badge: unsynced tracks plus unsynced POIs, so 2 + 3 gives a highlighted " +5 ". A sum
     * of 0 clears the badge and hides the toolbar counter.
     */
    private void updateNotSyncedObjectsListCounterUI() {
        final long count = TrackDbHelper.get(getContext()).getNotSyncedTracksCount(0)
                + POIDbHelper.get(getContext()).getNotSyncedPOIsCount(0L);

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem)mMenu.getDrawerItem(MENU_ITEM_SYNC);
        if ( !Utils.isNull(drawerItem) ) {
            drawerItem.withBadge(count > 0 ? getBadgeHolderString(count) : StringUtils.EMPTY_STRING);
            drawerItem.withBadgeStyle(count > 0 ? getHighLightBadgeStyle() : new BadgeStyle());

            mMenu.updateItem(drawerItem);
        }
        if ( !Utils.isNull(sync_counter_textview) ) {
            UIUtils.setText(sync_counter_textview, getBadgeHolderString(count));
            UIUtils.setVisibility(sync_counter_textview, count > 0);
        }
    }

    /**
     * Notifications badge: the active count is highlighted as " +n ". With no active ones the
     * plain total shows, so 0 active of 12 shows "12", and 0 of 0 shows nothing.
     */
    private void updateNotificationsCounterUI() {
        final User user = CurrentUser.get(getContext()).getCurrentUser();

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem)mMenu.getDrawerItem(MENU_ITEM_NOTIFICATIONS);
        final long count = NotificationDbHelper.get(getContext()).getActiveNotificationsCount(user, 0L);
        final long allCount = NotificationDbHelper.get(getContext()).getNotificationsCount(user, 0L);
        if ( !Utils.isNull(drawerItem) ) {

            drawerItem.withBadgeStyle(count > 0 ? getHighLightBadgeStyle() : new BadgeStyle());
            drawerItem.withBadge(StringUtils.EMPTY_STRING);

            String allCountStr = allCount > 0 ? String.valueOf(allCount) : StringUtils.EMPTY_STRING;
            drawerItem.withBadge(
                    count > 0 ? getBadgeHolderString(count) :
                            allCountStr
            );
            mMenu.updateItem(drawerItem);
        }
        // The toolbar counter reflects only active notifications.
        if ( !Utils.isNull(mNotificationsCounterTextView) ) {
            mNotificationsCounterTextView.setText(getBadgeHolderString(count));
            mNotificationsCounterTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * The user's own entry in the online strip: hidden when logged out, otherwise name and avatar
     * with the ring hidden and the avatar grayed. updateMyOnlineServiceUI un-grays it once the
     * service runs.
     */
    private void updateOnlineMyFrameUI() {
        UIUtils.setVisibility(online_my_frame_view, false);
        User user = CurrentUser.get(getContext()).getCurrentUser();
        if ( Utils.isNull(user) ) return;

        UIUtils.setText(online_my_user_text_vew, user.getNameCoalesce());

        TravelTrackerHelper.updateCurrentUserAvatar(online_my_user_avatar_image_view, getContext());

        UIUtils.setVisibility(online_my_frame_view, true);

        UIUtils.setVisibility(online_my_user_progress_view, false);
        UIUtils.setImageViewGrayed(online_my_user_avatar_image_view, true);
    }

    /**
     * Rebuilds the online users strip from stored locations. The query runs on the calling thread,
     * and the views are built on the UI thread.
     */
    private void updateOnlineUserLocationsUI() {
        if ( Utils.isNull(getContext()) ) return;

        final List<UserLocation> userLocations = UserLocationDbHelper.get(getContext()).getUserLocations();

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // The strip is cleared first, so an empty list leaves it empty and
                            // returns before the marker update.
                            online_users_frame_view.removeAllViews();

                            if ( ListUtils.isEmpty(userLocations) ) return;

                            final LayoutInflater inflater = LayoutInflater.from(activity);
                            for ( final UserLocation userLocation : userLocations ) {
                                // A location whose user is not in the local user table gets no
                                // row.
                                User user = UserDbHelper.get(getContext()).getUserById(userLocation.getUserUUID());
                                if ( Utils.isNull(user) ) continue;

                                View item = inflater.inflate(R.layout.list_item_online_user, online_users_frame_view, false);
                                ImageView avatar = (ImageView) item.findViewById(R.id.online_user_avatar_image_view);
                                TextView online_user_text_vew = (TextView) item.findViewById(R.id.online_user_text_vew);
                                TextView lastTimeStampText = (TextView) item.findViewById(R.id.online_user_last_timestamp_textview);
                                ImageButton menuButton = (ImageButton) item.findViewById(R.id.menu_button);

                                avatar.setImageBitmap(BitmapUtils.createCopyBitmap(
                                        UserAvatarHelper.getAvatarImage(user, getContext())));

                                UIUtils.setText(online_user_text_vew, user.getNameCoalesce());

                                // Minutes since the last report: the millisecond difference is
                                // divided by 1000 and by 60, then truncated by the int cast, so
                                // 150000 ms gives 2.
                                long diff = Calendar.getInstance().getTime().getTime() - userLocation.getTimeStamp().getTime();
                                UIUtils.setText(lastTimeStampText,
                                        getString(R.string.track_online_last_timestamp,
                                                (int) (((double) diff / 1000) / 60)));

                                item.setTag(userLocation);

                                // A tap centers the map on that user; the menu button and a long
                                // press open the route menu.
                                UIUtils.setOnClickListener(item, clickView -> centerMapOnLocation(userLocation.toTrackLocation()));
                                UIUtils.setOnClickListener(menuButton, clickView -> runRouteOnlineUserContextMenu(menuButton, userLocation));
                                UIUtils.setOnLongClickListener(item, longClickView -> {
                                    runRouteOnlineUserContextMenu(item, userLocation);
                                    return false;
                                });
                                online_users_frame_view.addView(item);
                            } // for ( final UserLocation userLocation : userLocations )

                            // The map markers get the full location list, including users who got
                            // no row above.
                            updateUserLocationMarkers(userLocations);
                        } catch ( Exception e ) {
                            Log.e(TAG, "updateOnlineUserLocationsUI.run: " + e.getMessage() + "\n" +
                                    Debug.getStackTrace(e));
                        }
                    }
                });
            }
        });
    }

    /**
     * Private messages badge, with the notifications badge's rule applied to new and total message
     * counts.
     */
    private void updatePrivateMessagesCounterUI() {
        final User user = CurrentUser.get(getContext()).getCurrentUser();

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem)mMenu.getDrawerItem(MENU_ITEM_PRIVATE_MESSAGES);
        final long count = MessageDbHelper.get(getContext()).getNewMessagesCount(user, 0L);
        final long allCount = MessageDbHelper.get(getContext()).getMessagesCount(user, 0L);
        if ( !Utils.isNull(drawerItem) ) {

            drawerItem.withBadgeStyle(count > 0 ? getHighLightBadgeStyle() : new BadgeStyle());
            drawerItem.withBadge(StringUtils.EMPTY_STRING);

            String allCountStr = allCount > 0 ? String.valueOf(allCount) : StringUtils.EMPTY_STRING;
            drawerItem.withBadge(
                    count > 0 ? getBadgeHolderString(count) :
                            allCountStr
            );
            mMenu.updateItem(drawerItem);
        }

        if ( !Utils.isNull(mPrivateMessagesCounterTextView) ) {
            mPrivateMessagesCounterTextView.setText(getBadgeHolderString(count));
            mPrivateMessagesCounterTextView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resume row: hidden first and shown when mTrackLast exists, with text of the form "label:
     * start time distance unit". The start time uses the track's own time zone.
     */
    private void updateResumeTrackUI() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            UIUtils.setVisibility(track_resume_frame, false);
            if ( !Utils.isNull(mTrackLast) ) {
                UIUtils.setVisibility(track_resume_frame, true);

                // getResources throws IllegalStateException on a detached fragment, hence the
                // isAdded test.
                if (isAdded()) {
                    mTrackResumeTextView.setText(String.format("%s: %s %s %s",
                            getResources().getText(R.string.menu_resume),
                            DateUtils.getShortTimeFormatted(mTrackLast.getStartTime(), mTrackLast.getTimeZone()),
                            TrackUtils.getDistanceShortFormatted(mTrackLast, getContext()),
                            MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext())));
                }
            }
        }));
    }

    /**
     * Route panel: hidden without a map fragment, without route support or without a route;
     * otherwise visible when the route has roads.
     */
    private void updateRoadsUIControls() {
        getAvailableActivity(activity -> activity.runOnUiThread(() -> {
            if ( Utils.isNull(mMapContainerFragment) ) {
                UIUtils.setVisibility(map_route_layout_id, false);
                return;
            }

            if ( mMapContainerFragment instanceof MapRouteSupport ) {
                MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
                Route route = fragment.getRoute();
                if ( Utils.isNull(route) ) {
                    UIUtils.setVisibility(map_route_layout_id, false);
                    return;
                }
                UIUtils.setVisibility(map_route_layout_id, route.isRoadsExists());
                UIUtils.setVisibility(route_roads_frame_view, false);
                // The road picker appears only for more than one road and shows a 1-based index,
                // so index 0 of 3 gives "1" and "3".
                if ( route.getRoadsCount() > 1 ) {
                    UIUtils.setVisibility(route_roads_frame_view, true);
                    route_current_text_view.setText(DecimalUtils.formatInteger(
                            route.getCurrentRoadIndex() + 1));
                    route_count_text_view.setText(DecimalUtils.formatInteger(
                            route.getRoadsCount()));
                }
                // The route type icon and the map's move-camera button are refreshed last.
                updateCurrentRouteTypeUI();
                if ( mMapContainerFragment instanceof MapSupport ) {
                    ((MapSupport) mMapContainerFragment).updateMoveCameraButtonState();
                }
            } else {
                UIUtils.setVisibility(map_route_layout_id, false);
            }
        }));
    }

    /**
     * Installs the route menu button's click handler; the menu is built anew on each click.
     */
    private void updateRouteContextMenu() {
        if ( Utils.isNull(route_menu_button) ) return;

        route_menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View item) {
                if ( Utils.isNull(getContext()) ) return;

                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                inflater.inflate(R.menu.menu_route, menuBuilder);

                // The three handled items are forced visible after inflation.
                for ( MenuItem menuItem : menuBuilder.getVisibleItems()) {
                    int id = menuItem.getItemId();
                    if ( (id == R.id.menu_rebuild_route_item) || (id == R.id.menu_reverse_route_item) ||
                            (id == R.id.menu_clear_route_item) ) {
                        menuItem.setVisible(true);
                    }
                }
                MenuPopupHelper contextMenu = new MenuPopupHelper(getContext(), menuBuilder, item);
                contextMenu.setForceShowIcon(true);


                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                        int id = item.getItemId();

                        if ( id == R.id.menu_rebuild_route_item ) {
                            rebuildRoute();
                        } else if ( id == R.id.menu_reverse_route_item ) {
                            reverseRoute();
                        } else if ( id == R.id.menu_clear_route_item ) {
                            removeRoute();
                        }
                        return false;
                    }
                    public void onMenuModeChange(MenuBuilder menu) {}
                });
                contextMenu.show();

            }
        });
    }

    /**
     * The sync spinner follows the sync service: shown while it runs, hidden once it stops.
     * Nothing changes without a context or a binding.
     */
    private void updateSyncServiceUI() {
        if ( Utils.isNull(getContext()) ) return;
        if ( Utils.isNull(mSyncService) ) return;

        if ( !ServiceUtils.isServiceRunning(getContext(), SyncService.class) ) {
            showSyncProgressBar(false);
            return;
        }
        showSyncProgressBar(true);
    }

    /**
     * The title shows the current page's period title, except with no page or for the ALL and
     * FAVORITES periods, which show the app name. The arrows are disabled on the first and last
     * page.
     */
    private void updateTitleControlsUI() {
        setText(title_text_view, (!Utils.isNull(getCurrentPageItem()) &&
                        !Settings.TrackPeriodTypes.ALL.equals(getCurrentPageItem().getPeriodTitleType()) &&
                        !Settings.TrackPeriodTypes.FAVORITES.equals(getCurrentPageItem().getPeriodTitleType()) ) ?
                getCurrentPageItem().getPeriodTitle() :
                getString(R.string.app_name));
        UIUtils.setEnabled(arrow_left_large_frame,
                !PageItemsHolder.get(getContext()).isFirstItem(getCurrentPageItem()));
        UIUtils.setEnabled(arrow_right_large_frame,
                !PageItemsHolder.get(getContext()).isLastItem(getCurrentPageItem()));

        setVisibility(title_loading_progress, false);
    }

    /**
     * Buttons that need an account are disabled when logged out. With button titles on, labels
     * show and icons use the normal size; with titles off, labels are hidden and icons use the
     * large size.
     */
    private void updateToolbarButtonsUI() {
        boolean isUserLogin = !Utils.isNull(CurrentUser.get(getContext()).getCurrentUser());

        setToolbarButtonEnabled(isUserLogin, feed_button, feed_text_view);
        setToolbarButtonEnabled(isUserLogin, notifications_button, notifications_text_view);
        setToolbarButtonEnabled(isUserLogin, sync_button, sync_text_view);
        setToolbarButtonEnabled(isUserLogin, private_messages_button, null);

        boolean bVisibility = Settings.get(getContext()).isButtonTitle();
        int iTextVisibility = bVisibility ? View.VISIBLE : View.GONE;
        int iImageViewSize = getResources().getDimensionPixelSize(bVisibility ?
                R.dimen.start_screen_button_size :
                R.dimen.start_screen_button_large_size);

        my_tracks_text_view.setVisibility(iTextVisibility);
        feed_text_view.setVisibility(iTextVisibility);
        track_start_text_view.setVisibility(iTextVisibility);
        notifications_text_view.setVisibility(iTextVisibility);
        sync_text_view.setVisibility(iTextVisibility);

        // The layout params are edited in place for each button.
        my_tracks_button.getLayoutParams().width = iImageViewSize;
        my_tracks_button.getLayoutParams().height = iImageViewSize;
        feed_button.getLayoutParams().width = iImageViewSize;
        feed_button.getLayoutParams().height = iImageViewSize;
        track_start_button.getLayoutParams().width = iImageViewSize;
        track_start_button.getLayoutParams().height = iImageViewSize;
        notifications_button.getLayoutParams().width = iImageViewSize;
        notifications_button.getLayoutParams().height = iImageViewSize;
        sync_button.getLayoutParams().width = iImageViewSize;
        sync_button.getLayoutParams().height = iImageViewSize;

    }

    /**
     * Track list badge, with the feed badge's rule and a toolbar counter that is visible only
     * above counterRead.
     */
    private void updateTrackListCounterUI() {
        final long counterRead = Settings.get(getContext()).getBadgeTracksCounter();
        final long count = TrackDbHelper.get(getContext()).getTracksCount(null, counterRead);

        PrimaryDrawerItem drawerItem = (PrimaryDrawerItem) mMenu.getDrawerItem(MENU_ITEM_TRACK_LIST);
        if ( !Utils.isNull(drawerItem) ) {
            drawerItem.withBadgeStyle(count > counterRead ? getHighLightBadgeStyle() : new BadgeStyle());
            drawerItem.withBadge(StringUtils.EMPTY_STRING);
            if ( count > 0 ) {
                drawerItem.withBadge(count > counterRead ? getBadgeHolderString(count - counterRead) : String.valueOf(count));
            }
            mMenu.updateItem(drawerItem);
        }

        if ( !Utils.isNull(mMyTracksCounterTextView) ) {
            mMyTracksCounterTextView.setText(getBadgeHolderString(count - counterRead));
            mMyTracksCounterTextView.setVisibility(count > counterRead ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Sets the period type icon. The navigation arrows show only for dated period types with at
     * least one page in PageItemsHolder at the time of the call.
     */
    private void updateTrackPeriodTypeUI() {
        Settings.TrackPeriodTypes trackPeriodTypes = Settings.get(getContext()).getCurrentTrackPeriodType();
        period_type_mode_button.setImageResource(TrackPeriodTypeHelperUI.getPeriodTypeImage(trackPeriodTypes));
        UIUtils.setVisibility(period_navigation_frame,
                !Settings.TrackPeriodTypes.ALL.equals(trackPeriodTypes) &&
                        !Settings.TrackPeriodTypes.FAVORITES.equals(trackPeriodTypes) &&
                        !ListUtils.isEmpty(PageItemsHolder.get(getContext()).getPageItems()));
    }

    /**
     * Assigns the current user's UUID to every stored track and saves each one, then purges
     * inactive tracks. It needs a logged-in user.
     */
    private void updateTracks() {

        final User user = CurrentUser.get(getContext()).getCurrentUser();
        List<Track> tracks = TrackDbHelper.get(getContext()).getAllTracks();
        for ( Track track : tracks ) {
            track.setUserUUID(user.getUUID());
            TrackDbHelper.get(getContext()).update(track);
        }

        // remove inactive tracks
        clearTracks();

    }

    /**
     * Sends the online user locations to the map, which requires MapSupport.
     */
    private void updateUserLocationMarkers(List<UserLocation> userLocations) {
        if ( Utils.isNull(mMapContainerFragment) ) return;
        ((MapSupport)mMapContainerFragment).updateUserLocationMarkers(userLocations);
    }

    /**
     * Read by login, showTutorial and updateIssuesBannerUI.
     */
    public boolean isLoginActivityStarted() {
        return mLoginActivityStarted;
    }

    /**
     * Non-OK results are ignored, except a cancelled login, which clears the flag and shows the
     * policy dialogs. OK results are dispatched by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == RequestCodes.REQUEST_LOGIN_USER) {
                setLoginActivityStarted(false);
                showBothUserPolicyDialogs();
            }
            return;
        }

        switch (requestCode) {
            case RequestCodes.REQUEST_LOGIN_USER:
                // After a login the drawer, avatar and flag are updated; NEED_RUN_SYNC_PROCESS
                // offers a sync, and other results show the policy dialogs.
                updateMainMenuUI();
                updateCurrentUserAvatar();
                setLoginActivityStarted(false);
                if (!Utils.isNull(data) && !Utils.isNull(data.getExtras()) &&
                        data.getExtras().containsKey("NEED_RUN_SYNC_PROCESS")) {
                    runSyncWithConfirmDialog();
                } else {
                    showBothUserPolicyDialogs();
                }
                break;
            case RequestCodes.REQUEST_SETTINGS:
            // Settings and track activity results recreate the activity when
            // ACTIVITY_NEED_RECREATE is present, and otherwise do nothing.
            case RequestCodes.REQUEST_START_TRACK: {
                if (Utils.isNull(data) || Utils.isNull(data.getExtras())) {
                } else if (data.getExtras().containsKey("ACTIVITY_NEED_RECREATE")) {
                    getAvailableActivity(Activity::recreate);
                }
            }
            break;

            // The chosen GPX file goes through confirmCreateTrackFromGPX.
            case RequestCodes.REQUEST_BROWSE_GPX_FILE:
                if (Utils.isNull(data) || Utils.isNull(data.getData()) || Utils.isNull(getContext()) ) break;

                confirmCreateTrackFromGPX(data.getData());
                break;

            // After the user info screen the drawer and avatar refresh. A returned UUID of a
            // removed user picks the message by account type. data is dereferenced, so an OK
            // result must carry an intent.
            case RequestCodes.REQUEST_USER_INFO_DIALOG: {
                updateMainMenuUI();
                updateCurrentUserAvatar();
                UUID uuidToRemove = (UUID) data.getSerializableExtra("UserInfoFragment.userUUID.toRemove");
                if ( !Utils.isNull(uuidToRemove) ) {
                    final User userToRemove = UserDbHelper.get(getContext()).getUserById(uuidToRemove);
                    if (Utils.isNull(userToRemove)) break;
                    if (userToRemove.isGoogleAccount() ) {
                        MessageUtils.showMessageBox(R.string.delete_current_google_user_completed_title,
                                R.string.delete_current_google_user_completed_message, getContext());
                    } else {
                        MessageUtils.showMessageBox(R.string.delete_current_user_completed_title,
                                R.string.delete_current_user_completed_message, getContext());
                    }
                }
            }
            break;

            // Track list results: recreation takes precedence over EXTRA_PAGE_ITEM. For a page
            // item, the items reload on a worker thread, the item becomes current if it still
            // exists, and the screen redraws.
            case RequestCodes.REQUEST_TRACK_LIST: {
                if (Utils.isNull(data) || Utils.isNull(data.getExtras())) break;
                else if (data.getExtras().containsKey("ACTIVITY_NEED_RECREATE")) {
                    getAvailableActivity(Activity::recreate);
                } else if (data.getExtras().containsKey("EXTRA_PAGE_ITEM")) {
                    loadPageItems();
                    PageItemContent pageItemContent = (PageItemContent)data.getSerializableExtra("EXTRA_PAGE_ITEM");
                    // setCurrentPageItem writes the item to Settings, which the loading thread
                    // reads when it chooses its selection.
                    if (PageItemsHolder.get(getContext()).isExists(pageItemContent)) {
                        setCurrentPageItem(pageItemContent);
                        updateCurrentPageItemContent();
                    }
                    updateUI();
                }
            }
            break;

            // List screens whose results may carry a position or a route target.
            case RequestCodes.REQUEST_POI_LIST:
            case RequestCodes.REQUEST_NOTIFICATION_LIST:
            case RequestCodes.REQUEST_SEARCH_MAP_PLACES_LIST:
                processResultIntentData(data);
                break;

            case RequestCodes.REQUEST_BROWSE_BACKUP: {
                if (Utils.isNull(data) || Utils.isNull(data.getData())) break;
                final String fileName = FileUtils.getPathFromUri(getContext(), data.getData());
                if ( StringUtils.isNullOrBlank(fileName) ) break;
                // restoreDbStage2 receives a callback that restores only from an existing regular
                // file. It closes the operational database first, then restores, redraws and
                // refreshes all widgets.
                BackupUtilsTrackHelper.restoreDbStage2(fileName, getContext(), () -> {
                    final File fileFrom = new File(fileName);
                    if ( !fileFrom.exists() || fileFrom.isDirectory() ) return;

                    DbSchemaHelper.get(getContext()).closeOperationDatabase();
                    BackupUtils.restoreDb(fileFrom, getContext());
                    updateUI();
                    WidgetHelper.forceUpdateAllWidgets(getContext());
                });
            }
            break;

            // results handled by the map fragment
            case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP:
            case RequestCodes.REQUEST_BROWSE_ZIP_FILES:
            case RequestCodes.REQUEST_PHOTO:
            case RequestCodes.REQUEST_ATTACH_PHOTO:
            case RequestCodes.REQUEST_CODE_POI_IMAGES_PAGER:
                // Without a map fragment the result is dropped, and the superclass is not called.
                if ( Utils.isNull(mMapContainerFragment) ) {
                    return;
                }
                mMapContainerFragment.onActivityResult(requestCode, resultCode, data);
                break;
            // Any other request code goes to the superclass.
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Restores the track type and creates the three connections that the bind methods pass to
     * bindService.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mTrackType = (Track.TrackTypes) savedInstanceState.getSerializable(SAVED_PARAM_CURRENT_TRACK_TYPE);
        }

        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.
                TrackerGPSService.LocalBinder binder = (TrackerGPSService.LocalBinder) service;
                // The binder is cast to the service's LocalBinder, so the service must return that
                // type from its binding.
                mService = binder.getService();

                // After connecting, doBindService runs again, issuing bindService with the same
                // connection and setting mIsBound.
                doBindService();
            }

            // On an unexpected loss the binding is released and the instance cleared, so the UI
            // sees no service until a timer tick binds again.
            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                doUnbindService();

                mService = null;
            }
        };

        // Online location service connection, built on the same pattern as mConnection.
        mMyOnlineConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.
                MyOnlineLocationService.LocalBinder binder = (MyOnlineLocationService.LocalBinder) service;
                mMyOnlineService = binder.getService();

                doBindMyOnlineService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                doUnbindMyOnlineService();

                mMyOnlineService = null;
            }
        };


        // Sync service connection, built on the same pattern as mConnection.
        mSyncConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // This is called when the connection with the service has been
                // established, giving us the service object we can use to
                // interact with the service.
                SyncService.LocalBinder binder = (SyncService.LocalBinder) service;
                mSyncService = binder.getService();

                doBindSyncService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // This is called when the connection with the service has been
                // unexpectedly disconnected.
                doUnbindSyncService();

                mSyncService = null;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout, requests the map fragment, wires the views, builds the drawer,
        // decides about login and starts loading page items.
        final View view = inflater.inflate(R.layout.fragment_start_screen, container, false);

        // The map fragment arrives through this callback, and mMapContainerFragment stays null
        // until then. A route-capable fragment gets mOnRebuildRoute at once.
        reCreateAndAttachMapFragment(MapModes.START_SCREEN, true, new onReCreateMapCallback() {
            @Override
            public void onComplete(Fragment newMapFragment) {
                mMapContainerFragment = newMapFragment;
                if ( mMapContainerFragment instanceof MapRouteSupport ) {
                    ((MapRouteSupport) mMapContainerFragment).setOnRebuildRoutesCallback(mOnRebuildRoute);
                }
            }
        });
        mContainerFrame = (RelativeLayout) view.findViewById(R.id.container_frame);

            period_navigation_frame = (ViewGroup) view.findViewById(R.id.period_navigation_frame);

            arrow_left_large_frame = (ViewGroup) view.findViewById(R.id.arrow_left_large_frame);
            // Arrow taps move to the previous or next page; a long press jumps to the first or
            // last page with a short vibration. Each change updates Settings, the map and the
            // title.
            UIUtils.setOnClickListener(arrow_left_large_frame, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCurrentPageItem(PageItemsHolder.get(getContext()).getPrevPageItem(getCurrentPageItem()));
                    updateCurrentPageItemContent();
                    updateUI();
                }
            });
            UIUtils.setOnLongClickListener(arrow_left_large_frame, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    VibroUtils.vibroShort(getContext());
                    setCurrentPageItem(ListUtils.getFirst(PageItemsHolder.get(getContext()).getPageItems()));
                    updateCurrentPageItemContent();
                    updateUI();

                    return true;
                }
            });
            arrow_right_large_frame = (ViewGroup) view.findViewById(R.id.arrow_right_large_frame);
            UIUtils.setOnClickListener(arrow_right_large_frame, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCurrentPageItem(PageItemsHolder.get(getContext()).getNextPageItem(getCurrentPageItem()));
                    updateCurrentPageItemContent();
                    updateUI();
                }
            });
            UIUtils.setOnLongClickListener(arrow_right_large_frame, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    VibroUtils.vibroShort(getContext());
                    setCurrentPageItem(ListUtils.getLast(PageItemsHolder.get(getContext()).getPageItems()));
                    updateCurrentPageItemContent();
                    updateUI();
                    return true;
                }
            });
            period_type_mode_button = (ImageButton) view.findViewById(R.id.period_type_mode_button);
            period_type_mode_button.setOnClickListener(v -> changeTrackPeriodType());
            updateTrackPeriodTypeUI();

            private_messages_frame = (ViewGroup)view.findViewById(R.id.private_messages_frame);
            private_messages_frame.setOnClickListener(v -> privateMessages());
            private_messages_button = (ImageView)view.findViewById(R.id.private_messages_button);

            // A tap on the issues banner opens the assistant; the close button hides it until the
            // next updateIssuesBannerUI.
            issues_banner_frame = view.findViewById(R.id.issues_banner_frame);
            UIUtils.setOnClickListener(issues_banner_frame, v -> {
                Intent intent = IssuesActivity.newIntent(getContext());
                UIUtils.startActivity(intent, false, getContext());
            });
            issues_banner_close_button = view.findViewById(R.id.issues_banner_close_button);
            UIUtils.setOnClickListener(issues_banner_close_button, v -> UIUtils.setVisibility(issues_banner_frame, false));

            // The route panel stays hidden until a route with roads exists.
            map_route_layout_id = view.findViewById(R.id.map_route_layout_id);
            setVisibility(map_route_layout_id, false);
            route_distance_text_view = view.findViewById(R.id.route_distance_text_view);
            route_distance_metrics_text_view = view.findViewById(R.id.route_distance_metrics_text_view);
            route_duration_text_view = view.findViewById(R.id.route_duration_text_view);
            route_roads_frame_view = view.findViewById(R.id.route_roads_frame_view);
            // A tap on the road counter moves to the next alternative road and redraws the panel.
            route_roads_frame_view.setOnClickListener(v -> {
                if ( mMapContainerFragment instanceof MapRouteSupport ) {
                    MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
                    fragment.nextRoad();
                    updateRoadsUIControls();
                    updateCurrentRouteRoadUI();
                }
            });
            route_current_text_view = view.findViewById(R.id.route_current_text_view);
            route_count_text_view = view.findViewById(R.id.route_count_text_view);
            route_type_button = view.findViewById(R.id.route_type_button);
            // Route type menu offsets: in landscape the first is the toolbar width plus 44 dp and
            // the second the route panel height. In portrait they are -4 dp plus 44 dp, and the
            // toolbar height plus the route panel height. A choice stores the type, updates the
            // icon and rebuilds the route.
            route_type_button.setOnClickListener(v -> getAvailableActivity(activity ->
                    MenuHelperUI.showChangeRouteTypeMenu(activity, route_type_button, true,
                            (UIUtils.isLandscapeScreenOrientation(activity) ? bottom_toolbar.getWidth() :
                                    DpToPxAndPxToDpUtils.convertDpToPixel(-4)) + DpToPxAndPxToDpUtils.convertDpToPixel(44),
                            (UIUtils.isLandscapeScreenOrientation(activity) ? 0 : bottom_toolbar.getHeight()) +
                                    map_route_layout_id.getHeight(),
                            new OnMenuItemClickListener() {
                                public void onMenuItemClick(View view, int iMenuItemIndex, boolean bIsPopup) {
                                    Settings.get(getContext()).setCurrentRouteType(MenuHelperUI.menuIndexToRouteType(iMenuItemIndex));
                                    updateCurrentRouteTypeUI();
                                    if ((!Utils.isNull(mMapContainerFragment)) &&
                                            (mMapContainerFragment instanceof MapRouteSupport)) {
                                        MapRouteSupport fragment = (MapRouteSupport) mMapContainerFragment;
                                        fragment.setOnRebuildRoutesCallback(mOnRebuildRoute);
                                        fragment.rebuildRoutes();
                                    }
                                }
                            })));
            // The route menu button gets its click handler from updateRouteContextMenu.
            route_menu_button = view.findViewById(R.id.route_menu_button);
            updateRouteContextMenu();

            bottom_toolbar = view.findViewById(R.id.bottom_toolbar);

            my_tracks_frame = (ViewGroup) view.findViewById(R.id.my_tracks_frame);
            my_tracks_frame.setOnClickListener(v -> showTrackList());
            my_tracks_button = (ImageView) view.findViewById(R.id.my_tracks_button);

            feed_frame = (ViewGroup)view.findViewById(R.id.feed_frame);
            feed_frame.setOnClickListener(v -> showFeedList());
            feed_button = (ImageView) view.findViewById(R.id.feed_button);

            // The start button frame begins the checks of startNewTrack.
            track_start_frame = view.findViewById(R.id.track_start_frame);
            track_start_frame.setOnClickListener(v -> startNewTrack());
            track_start_button = (ImageView) view.findViewById(R.id.track_start_button);

            notifications_frame = (ViewGroup)view.findViewById(R.id.notifications_frame);
            notifications_frame.setOnClickListener(v -> showNotificationsList());
            notifications_button = (ImageView) view.findViewById(R.id.notifications_button);

            // A tap runs an incremental sync; a long press vibrates and asks for confirmation, and
            // OK runs a full sync.
            sync_frame = (ViewGroup)view.findViewById(R.id.sync_frame);
            UIUtils.setOnClickListener(sync_frame, v -> sync());
            UIUtils.setOnLongClickListener(sync_frame, v -> {
                VibroUtils.vibroMedium(getContext());

                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageUtils.showMessageBox(R.string.re_sync_title, R.string.re_sync_message,
                                        R.string.synchronize_button_ok, android.R.string.cancel,
                                        R.mipmap.ic_sync_black, activity, new MessageUtils.onDialogFinished() {
                                            @Override
                                            public void onCancelPressed() {}

                                            @Override
                                            public void onOKPressed(String input) {
                                                sync(true);
                                            }
                                        });
                            }
                        });
                    }
                });
                return false;
            });
            sync_button = (ImageView) view.findViewById(R.id.sync_button);

            my_tracks_text_view = view.findViewById(R.id.my_tracks_text_view);
            feed_text_view = view.findViewById(R.id.feed_text_view);
            track_start_text_view = view.findViewById(R.id.track_start_text_view);
            notifications_text_view = view.findViewById(R.id.notifications_text_view);
            sync_text_view = view.findViewById(R.id.sync_text_view);

            // Each toolbar counter stays hidden until its update method counts something.
            mMyTracksCounterTextView = (TextView) view.findViewById(R.id.my_tracks_counter_textview);
            setVisibility(mMyTracksCounterTextView, false);

            mFeedCounterTextView = (TextView) view.findViewById(R.id.feed_counter_textview);
            setVisibility(mFeedCounterTextView, false);

            mPrivateMessagesCounterTextView = (TextView) view.findViewById(R.id.private_messages_counter_text_view);
            setVisibility(mPrivateMessagesCounterTextView, false);

            mNotificationsCounterTextView = (TextView) view.findViewById(R.id.notification_counter_textview);
            setVisibility(mNotificationsCounterTextView, false);

            sync_counter_textview = view.findViewById(R.id.sync_counter_textview);
            setVisibility(sync_counter_textview, false);

            // The drawer is built once an activity is available, and the counter methods depend on
            // it.
            getAvailableActivity(activity -> initNavigationDrawer(view, activity));

            route_progress_frame = view.findViewById(R.id.route_progress_frame);
            setVisibility(route_progress_frame, false);

            sync_running_progress_frame = view.findViewById(R.id.sync_running_progress_frame);
            // The sync spinner starts hidden; updateSyncServiceUI shows it while the sync service
            // runs.
            showSyncProgressBar(false);

            online_users_scroll_frame = view.findViewById(R.id.online_users_scroll_frame);
            online_users_frame_view = view.findViewById(R.id.online_users_frame_view);

            online_my_frame_view = view.findViewById(R.id.online_my_frame_view);
            online_my_user_text_vew = online_my_frame_view.findViewById(R.id.online_user_text_vew);
            online_my_user_progress_view = online_my_frame_view.findViewById(R.id.online_user_progress_view);
            online_my_user_avatar_image_view = online_my_frame_view.findViewById(R.id.online_user_avatar_image_view);
            // A tap on the user's own avatar toggles the online location service after a
            // confirmation.
            UIUtils.setOnClickListener(online_my_frame_view, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startOrStopMyOnlineLocationService();
                }
            });
            track_resume_frame = view.findViewById(R.id.track_resume_frame);
            setVisibility(track_resume_frame, false);

            mTrackResumeButton = (ImageButton) view.findViewById(R.id.track_resume_button);
            // The resume button shows a confirmation with the start date and time, distance,
            // duration and comment of mTrackLast. OK continues that track with forced start after
            // checking it again for null.
            mTrackResumeButton.setOnClickListener(v -> {
                if ( Utils.isNull(getContext()) ) return;
                if (!Utils.isNull(mTrackLast)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.continue_track_confirm_title);
                    builder.setMessage(getResources().getString(R.string.continue_track_confirm_message) + "\n\n" +
                            mTrackLast.getStartDateFormatted() + " " + mTrackLast.getStartTimeFormatted() + "\n" +
                            TrackUtils.getDistanceFormatted(mTrackLast, getContext()) + " " +
                            MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) +
                            ". " +
                            mTrackLast.getDurationTimeFormatted() + " " + getResources().getString(R.string.duration) + "." +
                            (mTrackLast.getComment() != null ? "\n" + mTrackLast.getComment() : ""));
                    builder.setPositiveButton(R.string.continue_track_confirm_button_ok, (dialog, which) -> {
                        if ( Utils.isNull(mTrackLast) ) return;
                        continueTrack(mTrackLast.getUUID(), true);
                    });
                    builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    });
                    builder.create().show();
                }

            });
            mTrackResumeTextView = (TextView) view.findViewById(R.id.track_resume_text_view);

            // The live recording frame stays hidden until updateGPSServiceUI finds a current
            // track.
            track_recording_frame = view.findViewById(R.id.track_recording_frame);
            UIUtils.setVisibility(track_recording_frame, false);

            duration_text_view = view.findViewById(R.id.duration_text_view);
            distance_text_view = view.findViewById(R.id.distance_text_view);
            distance_metrics_text_view = view.findViewById(R.id.distance_metrics_text_view);

            total_climb_text_view = view.findViewById(R.id.total_climb_text_view);
            total_climb_up_text_view = view.findViewById(R.id.total_climb_up_text_view);
            total_climb_down_text_view = view.findViewById(R.id.total_climb_down_text_view);

            total_climb_metrics_text_view = view.findViewById(R.id.total_climb_metrics_text_view);
            total_climb_up_metrics_text_view = view.findViewById(R.id.total_climb_up_metrics_text_view);
            total_climb_down_metrics_text_view = view.findViewById(R.id.total_climb_down_metrics_text_view);

            max_climb_text_view = view.findViewById(R.id.max_climb_text_view);
            max_climb_metrics_text_view = view.findViewById(R.id.max_climb_metrics_text_view);

            open_track_activity_button = (ImageButton) view.findViewById(R.id.open_track_activity_button);
        // Opens the tracking activity for a result under REQUEST_START_TRACK.
        open_track_activity_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        TrackerGPSServiceHelper.startTrackActivityForResult(activity, RequestCodes.REQUEST_START_TRACK);
                    }
                });

            }
        });

        // The flag is cleared, then login starts only when nobody is logged in and "don't ask
        // again" is off; every other case shows the policy dialogs.
        setLoginActivityStarted(false);
        if ( Utils.isNull(CurrentUser.get(getContext()).getCurrentUser()) ) {
            if ( !Settings.get(getContext()).isDontAskLoginAgain() ) {
                login();
            } else {
                showBothUserPolicyDialogs();
            }
        } else {
            showBothUserPolicyDialogs();
        }
        // Page items load on a worker thread, so the title shows the app name until they arrive.
        loadPageItems();

        // The notification permission check and the theme update run on every view creation.
        getAvailableActivity(activity -> PermissionsHelper.checkNotificationPermissions(activity));
        ThemeHelper.updateApplicationTheme(getContext());

        return view;
    }

    /**
     * The GPS, online location and sync service bindings are released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        doUnbindService();
        doUnbindMyOnlineService();
        doUnbindSyncService();
    }

    /**
     * The network receiver is unregistered and dropped on every pause, and a new one is registered
     * on resume. Errors from unregistering are ignored. The UI and online locations timers stop
     * with it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if ( !Utils.isNull(mNetworkStateReceiver) ) {
            try {
                if ( !Utils.isNull(getContext()) ) {
                    getContext().unregisterReceiver(mNetworkStateReceiver);
                }
            } catch (Exception e) {
            // dummy
            }
            mNetworkStateReceiver = null;
        }

        stopTimerUI();
        stopOnlineUserLocationsTimerUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The unfinished-track check runs before the resume row is drawn, so the row reflects its
        // result.
        checkNotEndedTrackAndResume();
        updateResumeTrackUI();

        // The GPS and online services are bound now; the sync binding waits for the first timer
        // tick.
        bindServiceIfRunning();
        bindMyOnlineServiceIfRunning();

        // A new receiver is made on each resume, and its completion callback refreshes the badges.
        mNetworkStateReceiver = new NetworkStateReceiver();
        mNetworkStateReceiver.setCallBack(new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport result) {
                updateMenuCountersUI();
            }

            @Override
            public void onTaskFailed(String message) {

            }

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
        if ( !Utils.isNull(getContext()) ) {
            ContextCompat.registerReceiver(
                    getContext(),
                    mNetworkStateReceiver,
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // The drawer update waits for an available activity; the badges and the period icon are
        // refreshed right after.
        getAvailableActivity(activity -> updateMainMenuUI());
        updateMenuCountersUI();
        updateTrackPeriodTypeUI();

        if ( !Utils.isNull(mMapContainerFragment) ) {
            ((MapSupport)mMapContainerFragment).forceCameraMoveUI();
        }
        updateCurrentUserAvatar();

        // The online strip is redrawn from stored data before the timers fetch new locations.
        updateOnlineMyFrameUI();
        updateOnlineUserLocationsUI();
        // Each timer is stopped before it is started, so only one of each runs.
        stopTimerUI();
        startTimerUI();

        stopOnlineUserLocationsTimerUI();
        startOnlineUserLocationsTimer();

        showTutorial();

        // Launch intents are checked on every resume; each handler clears or removes its trigger
        // after acting, so a request is handled once.
        processGeoIntent();
        processDeepLinkingIntent();
        processExternalGPXFile();

        // The stored route is restored into the map, and the camera moves to it only when no start
        // screen bounds were saved.
        if ( ( mMapContainerFragment instanceof MapRouteSupport ) ) {
            ((MapRouteSupport) mMapContainerFragment).setRoute(Settings.get(getContext()).getCurrentRoute());
            if ( Utils.isNull(Settings.get(getContext()).getCurrentMapStartScreenBounds()) ) {
                ((MapRouteSupport) mMapContainerFragment).moveCameraToRouteRoadUI();
            }
        }
        // The route panel is updated after the route is restored.
        updateRoadsUIControls();

        // Notification arguments are handled after the map and route are ready.
        processOnlineNotification();
        processNotification();

        // The issues banner check and the pending re-login check run last.
        updateIssuesBannerUI();
        checkNeedToReLogin();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The track type is written before the superclass saves its own state.
        savedInstanceState.putSerializable(SAVED_PARAM_CURRENT_TRACK_TYPE, mTrackType);
        super.onSaveInstanceState(savedInstanceState);
    }

    public void setLoginActivityStarted(boolean mLoginActivityStarted) {
        this.mLoginActivityStarted = mLoginActivityStarted;
    }

    /**
     * Starts the UI timer: the first tick comes after 1 s, then one every 5 s. Each tick runs on
     * the Timer thread, refreshes the resume row and badges, then binds to and updates the GPS,
     * online and sync services. onResume calls stopTimerUI before this, so only one timer runs.
     */
    public void startTimerUI() {
        mTimerUI = new Timer();
        mTimerTaskUI = new TimerTask() {
            public void run() {
                updateTimerUI();

                bindServiceIfRunning();
                updateGPSServiceUI();

                bindMyOnlineServiceIfRunning();
                updateMyOnlineServiceUI();

                bindSyncServiceIfRunning();
                updateSyncServiceUI();
            }
        };
        mTimerUI.schedule(mTimerTaskUI, 1000, UPDATE_INTERVAL_UI);
    }

    /**
     * Posts the resume row and badge refresh to the UI thread, since the timer thread calls it.
     */
    public void updateTimerUI() {

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateResumeTrackUI();
                        updateMenuCountersUI();
                    }

                });
            }
        });
    }

    /**
     * The title is drawn first, then the map camera is moved, then the superclass update runs.
     */
    @Override
    public void updateUI() {
        updateTitleControlsUI();
        if (!Utils.isNull(mMapContainerFragment)) {
            ((MapSupport)mMapContainerFragment).forceCameraMoveUI();
        }
        super.updateUI();
    }

}
