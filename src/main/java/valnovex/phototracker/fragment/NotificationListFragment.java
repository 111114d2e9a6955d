/*
 * Shows the current user's notifications from the local notification database in a RecyclerView
 * and reloads them on each resume and on pull-to-refresh. A refresh first downloads notifications
 * and then, if any active ones exist, runs a full sync download for them before redrawing the
 * list. Toolbar buttons mark all notifications as read or delete them all after a confirmation
 * dialog. Each row can be marked read, deleted from its own menu, opened through intents built
 * from the notification, or its avatar tapped to open the other user's profile. mAdapter is
 * created lazily by updateUI and shared by the reload, totals and scroll-to-bottom logic, so
 * updateUI needs the views that onCreateView sets up.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.TimeZone;

import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.SyncDownloadNotificationsTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class NotificationListFragment extends BaseFragment {
    private static final String TAG = "NotificationListFragment";

    private NotificationListAdapter mAdapter;
    private RecyclerView recycler_view;
    private ImageButton show_hide_totals_button;
    private ImageButton scroll_bottom_button;
    private ViewGroup bottom_totals_frame;
    private TextView count_text_view;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    public static NotificationListFragment newInstance() {
        return new NotificationListFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        // Any result other than OK is dropped here, so even request codes meant for the superclass
        // never reach it in that case.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {

            // A POI list result may carry a location to show and a location to route to. Each
            // extra is kept only if it is present and really is a TrackLocation, otherwise it
            // becomes null.
            case RequestCodes.REQUEST_POI_LIST:
                TrackLocation posTrackLocation = data.getExtras().containsKey("EXTRA_POS_TRACK_LOCATION") &&
                        (data.getSerializableExtra("EXTRA_POS_TRACK_LOCATION") instanceof TrackLocation) ?
                                (TrackLocation) data.getSerializableExtra("EXTRA_POS_TRACK_LOCATION") : null;
                TrackLocation routeToTrackLocation = data.getExtras().containsKey("EXTRA_ROUTE_TO_TRACK_LOCATION") &&
                        (data.getSerializableExtra("EXTRA_ROUTE_TO_TRACK_LOCATION") instanceof TrackLocation) ?
                                (TrackLocation) data.getSerializableExtra("EXTRA_ROUTE_TO_TRACK_LOCATION") : null;

                // If at least one location survives, it is copied into a new intent and this
                // screen closes with an OK result, passing the locations back to the screen that
                // opened it; if neither does, the screen stays open.
                if (!Utils.isNull(posTrackLocation) || !Utils.isNull(routeToTrackLocation)) {
                    Bundle bundle = new Bundle();
                    if (!Utils.isNull(posTrackLocation)) {
                        bundle.putSerializable("EXTRA_POS_TRACK_LOCATION", posTrackLocation);
                    }
                    if (!Utils.isNull(routeToTrackLocation)) {
                        bundle.putSerializable("EXTRA_ROUTE_TO_TRACK_LOCATION", routeToTrackLocation);
                    }
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setActivityResultOKAndClose(intent);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);

        // The toolbar is set up with the standard title and back button before the menu and list
        // controls are wired.
        resetTitleAndAddBackButton(view, R.id.notification_toolbar);

        ImageButton menu_button = (ImageButton)view.findViewById(R.id.menu_button);

        // The overflow popup is rebuilt on every tap from a shared list menu resource, so it
        // always starts from the resource's own item states.
        UIUtils.setOnClickListener(menu_button, new View.OnClickListener() {

            @Override
            public void onClick(View anchor) {

                // The menu needs a context; if the fragment is no longer attached, the tap is
                // ignored.
                if (Utils.isNull(getContext())) return;

                MenuBuilder menuBuilder = new MenuBuilder(getContext());
                MenuInflater inflater = new MenuInflater(getContext());
                inflater.inflate(R.menu.menu_ref_list_common, menuBuilder);

                // Of the shared menu's items, only the remove-all entry is switched visible and
                // handled below.
                for (MenuItem item: menuBuilder.getVisibleItems()) {
                    if (item.getItemId() == R.id.menu_remove_all_item) {
                        item.setVisible(true);
                    }
                }

                MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, anchor);
                // Icons are forced on because a popup menu normally shows text only.
                optionsMenu.setForceShowIcon(true);

                // Set Item Click Listener
                menuBuilder.setCallback(new MenuBuilder.Callback() {
                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        switch (item.getItemId()) {

                            case R.id.menu_remove_all_item:
                                // Delete-all goes through a confirmation dialog before anything is
                                // removed.
                                removeAllNotifications();
                                break;
                        }
                        return false;
                    }

                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }
                });

                // Display the menu
                optionsMenu.show();
            }
        });

        ImageButton mark_all_viewed_button = (ImageButton)view.findViewById(R.id.mark_all_viewed_button);
        // Mark-all also asks for confirmation before changing any notification.
        mark_all_viewed_button.setOnClickListener((View anchor) -> {
            markAllNotificationsAsRead();
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById( R.id.swipe_refresh_layout );
        // The helper applies the common refresh-indicator setup; pulling down then starts
        // runSyncRefresh, which has to switch the indicator off again.
        SwipeRefreshLayoutHelper.init(mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this::runSyncRefresh);

        recycler_view = (RecyclerView)view.findViewById(R.id.recycler_view);
        // A layout manager is set at once from the current context so the list can lay out, then
        // replaced with one built on the activity once getAvailableActivity supplies it.
        recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        getAvailableActivity(activity->{
            recycler_view.setLayoutManager(new LinearLayoutManager(activity));
        });

        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The scroll-to-bottom button shows only while the list scrolls down (dy > 0);
                // scrolling up or a zero step hides it.
                setVisibility(scroll_bottom_button, dy > 0);
            }
        });

        show_hide_totals_button = (ImageButton)view.findViewById(R.id.show_hide_totals_button);
        show_hide_totals_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the stored preference so the choice survives leaving the screen, then
                // redraws from that stored value.
                Settings.get(getContext()).setShowTotalsNotificationsList(!Settings.get(getContext()).isShowTotalsNotificationsList());
                updateShowTotalsUI();
            }
        });

        scroll_bottom_button = (ImageButton)view.findViewById(R.id.scroll_bottom_button);
        // Hidden at start; it appears only after a downward scroll.
        setVisibility(scroll_bottom_button, false);
        scroll_bottom_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Jumps to the last row and hides the button. The same jump runs again after 100
                // ms, so the list still ends on the last row if its layout changes after the first
                // scroll.
                recycler_view.scrollToPosition(mAdapter.getItemCount()-1);
                setVisibility(scroll_bottom_button, false);

                recycler_view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recycler_view.scrollToPosition(mAdapter.getItemCount()-1);
                    }
                }, 100);
            }
        });

        bottom_totals_frame = (ViewGroup) view.findViewById(R.id.bottom_totals_frame);

        count_text_view = (TextView)view.findViewById(R.id.count_text_view);

        return view;
    }

    /**
     * Reads every notification of the current user, read or not, fresh from the database; the
     * list, the count and both bulk actions use it.
     */
    private List<Notification> readNotifications() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        return NotificationDbHelper.get(getContext()).getNotifications(currentUser);
    }

    /**
     * Two-stage refresh. The first task downloads notifications; on success the active ones are
     * read from the database and, if there are none, the indicator simply stops. Otherwise a full
     * SyncDownloadTask runs for those notifications, and when it completes the list is reloaded
     * and the indicator stops. A failure of the first task goes to onSyncFailed; the comment and
     * like callbacks carry nothing this screen uses.
     */
    private void runSyncRefresh() {

        SyncDownloadNotificationsTask task = new SyncDownloadNotificationsTask(getContext(), new OnTaskFinished() {

            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                // Unlike readNotifications, this asks only for active notifications and passes no
                // user to the query.
                List<Notification> notifications = NotificationDbHelper.get(getContext()).getActiveNotifications();
                if (ListUtils.isEmpty(notifications)) {
                    setRefreshingOnUiThread(mSwipeRefreshLayout, false);
                    return;
                }

                SyncDownloadTask task = new SyncDownloadTask(SyncDownloadTask.DownloadTypes.FULL, getContext(), new OnTaskFinished() {
                    @Override
                    public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                        updateUI();
                        setRefreshingOnUiThread(mSwipeRefreshLayout, false);
                    }

                    @Override
                    public void onTaskFailed(String errMsg) {}

                    @Override
                    public void onTaskGetCommentsCompleted(List<TrackComment> comments) {
                    }

                    @Override
                    public void onTaskGetLikesCompleted(List<TrackLike> likes) {
                    }

                    @Override
                    public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> list) {
                    }
                }, notifications);
                task.executeAsync();
            }

            @Override
            public void onTaskFailed(String errMsg) { onSyncFailed(errMsg); }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> comments) {
            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> likes) {
            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> list) {
            }
        });
        task.executeAsync();
    }

    /**
     * Stops the refresh indicator and, if an activity is still available, shows the error text as
     * a short toast on the UI thread.
     */
    private void onSyncFailed(String errMsg) {
        setRefreshingOnUiThread(mSwipeRefreshLayout, false);
        getAvailableActivity(activity -> activity.runOnUiThread(() ->
                Toast.makeText(activity, errMsg, Toast.LENGTH_SHORT).show()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume picks up changes made while another screen was in front, such
        // as rows read or deleted after opening a notification.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The first call creates the adapter and attaches it to recycler_view; later calls reuse it.
     * Because it touches recycler_view, it must not run before onCreateView.
     */
    @Override
    public void updateUI()
    {
        if (mAdapter == null) {
            mAdapter = new NotificationListAdapter();
            recycler_view.setAdapter(mAdapter);
        }
        reloadListHolder();
        updateTotalsUI();
    }

    /**
     * Replaces the adapter's list with a fresh database read and redraws all rows; it does not
     * touch the count text, so callers that change the number of rows also call updateTotalsUI.
     */
    private void reloadListHolder() {
        mAdapter.setNotifications(readNotifications());
        mAdapter.notifyDataSetChanged();
    }

    private void markAllNotificationsAsRead() {

        // On OK, each notification from a fresh read goes through markNotificationAsRead, which
        // skips those already read, then the list is reloaded. The count is not refreshed because
        // the number of rows does not change.
        MessageUtils.showMessageBox(R.string.confirm_mark_as_viewed_title,
                R.string.confirm_mark_as_viewed_message,
                getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String input) {
                        List<Notification> notifications = readNotifications();
                        if (Utils.isNull(notifications)) return;
                        for (Notification notification: notifications) {
                            markNotificationAsRead(notification);
                        }
                        reloadListHolder();
                    }
                    @Override
                    public void onCancelPressed() {}
                }
        );
    }

    private void removeAllNotifications() {

        // This dialog uses its own OK label, the platform cancel label and a trash icon. On OK,
        // the notifications are deleted one at a time, and then both the list and the count are
        // reloaded, since the count drops to the number left.
        MessageUtils.showMessageBox(R.string.confirm_delete_all_notification_title,
                R.string.confirm_delete_all_notification_message,
                R.string.confirm_delete_all_notification_ok,
                android.R.string.cancel,
                R.drawable.ic_trash_gray_3,
                getContext(),
                new MessageUtils.onDialogFinished() {
                    @Override
                    public void onOKPressed(String input) {
                        List<Notification> notifications = readNotifications();
                        if (Utils.isNull(notifications)) return;
                        for (Notification notification: notifications) {
                            NotificationDbHelper.get(getContext()).delete(notification);
                        }
                        reloadListHolder();
                        updateTotalsUI();
                    }
                    @Override
                    public void onCancelPressed() {}
                }
        );
    }

    /**
     * Only an ACTIVE notification changes: it becomes NOT_ACTIVE and is written back. A null
     * notification, a null flag or an already inactive one returns without touching the database.
     * The on-screen row is not redrawn here; callers do that.
     */
    private void markNotificationAsRead(Notification notification) {
        if (Utils.isNull(notification)) return;
        if (Utils.isNull(notification.getActive())) return;
        if (!notification.getActive().equals(DbSchema.ACTIVE)) return;

        notification.setActive(DbSchema.NOT_ACTIVE);
        NotificationDbHelper.get(getContext()).update(notification);
    }

    /**
     * Applies the stored setting: shows or hides the totals frame, marks the toggle as selected,
     * and gives the toggle a bottom margin of -10 dp while the totals are shown and 0 otherwise.
     */
    private void updateShowTotalsUI() {
        boolean isShowTotals = Settings.get(getContext()).isShowTotalsNotificationsList();
        setVisibility(bottom_totals_frame, isShowTotals);
        show_hide_totals_button.setSelected(isShowTotals);
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)show_hide_totals_button.getLayoutParams();
        layout_params.setMargins(layout_params.leftMargin, layout_params.topMargin, layout_params.rightMargin, isShowTotals ? DisplayMetricsUtils.convertDpToPixel(-10) : 0);
    }

    private void updateTotalsUI()
    {
        // The count is the adapter's current item count, so it must run after reloadListHolder; it
        // is posted to the UI thread through the activity, and is skipped if no activity is
        // available.
        getAvailableActivity(activity->{
            activity.runOnUiThread(()->{
                UIUtils.setText(count_text_view, String.valueOf(mAdapter.getItemCount()));
            });
        });
        // The show or hide state is re-applied on every count update, so the frame always matches
        // the stored setting.
        updateShowTotalsUI();
    }

    /**
     * One notification row. The click listeners are set once in the constructor but read
     * mNotification, which bind replaces, so a recycled row always acts on the notification it
     * currently shows.
     */
    private class NotificationListHolder extends RecyclerView.ViewHolder {

        NotificationListAdapter mNotificationListAdapter;
        Notification mNotification;
        private TextView list_item_notification_text_view;
        private TextView list_item_date_time_text_view;
        private ImageView list_item_notification_image;
        private ImageView list_item_new_image;
        private ImageButton list_item_menu_button;
        private CircleImageView list_item_avatar_image_view;

        public NotificationListHolder(View view) {

            super(view);

            list_item_notification_text_view = view.findViewById(R.id.list_item_notification_text_view);
            list_item_date_time_text_view = view.findViewById(R.id.list_item_date_time_text_view);
            list_item_notification_image = view.findViewById(R.id.list_item_notification_image);
            list_item_new_image = view.findViewById(R.id.list_item_new_image);
            // Tapping the new marker marks the notification read and redraws only this row's bold
            // text and marker, not the whole list.
            list_item_new_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    markNotificationAsRead(mNotification);
                    updateNewMarkerUI();
                }
            });
            list_item_menu_button = view.findViewById(R.id.list_item_menu_button);
            list_item_avatar_image_view = view.findViewById(R.id.list_item_avatar_image_view);

            // A row tap marks the notification read, then starts every intent NotificationHelper
            // builds for it from the activity. If the helper gives a request code, each intent is
            // started for a result with that code; otherwise a plain start is used. Nothing
            // happens if no notification is bound yet.
            view.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    NotificationListFragment.this.getAvailableActivity(new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity enabledActivity) {
                            if (Utils.isNull(mNotification)) return;
                            NotificationListFragment.this.markNotificationAsRead(mNotification);
                            List<Intent> intents = NotificationHelper.getIntentsByNotification(mNotification, enabledActivity);
                            Integer requestCode = NotificationHelper.getRequestCodeByNotification(mNotification);
                            for (Intent intent: intents) {
                                if (!Utils.isNull(requestCode)) {
                                    enabledActivity.startActivityForResult(intent, requestCode);
                                } else {
                                    enabledActivity.startActivity(intent);
                                }
                            }
                        }
                    });
                }
            });

        }

        /**
         * Rebuilt on each bind so the row menu's delete acts on this row's current notification.
         */
        private void updateContextMenu() {
            if (Utils.isNull(list_item_menu_button)) return;
            list_item_menu_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View anchor) {

                    if (Utils.isNull(getContext())) return;

                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    // The short list menu is used here, and only its remove entry is made visible
                    // and handled.
                    inflater.inflate(R.menu.menu_ref_list_short, menuBuilder);

                    for (MenuItem item: menuBuilder.getVisibleItems()) {
                        if (item.getItemId() == R.id.menu_remove_item) {
                            item.setVisible(true);
                        }
                    }

                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, anchor);
                    optionsMenu.setForceShowIcon(true);

                    // Set Item Click Listener
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {

                            switch (item.getItemId()) {

                                case R.id.menu_remove_item:

                                    // Deletes just this row's notification, then reloads the whole
                                    // list and the count, since the row set and its positions
                                    // change.
                                    NotificationDbHelper.get(getContext()).delete(mNotification);
                                    reloadListHolder();
                                    updateTotalsUI();

                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });

                    // Display the menu
                    optionsMenu.show();
                }
            });
        }

        /**
         * An ACTIVE notification shows bold text and the new marker; any other value shows normal
         * text and removes the marker (GONE). getActive must not be null here, because equals is
         * called on it without the null check that markNotificationAsRead makes.
         */
        private void updateNewMarkerUI() {
            if (!Utils.isNull(list_item_notification_text_view))
                list_item_notification_text_view.setTypeface(null, mNotification.getActive().equals(DbSchema.ACTIVE) ? Typeface.BOLD : Typeface.NORMAL);
            if (!Utils.isNull(list_item_new_image))
                list_item_new_image.setVisibility(mNotification.getActive().equals(DbSchema.ACTIVE) ? View.VISIBLE : View.GONE);
        }

        /**
         * Fills the row from the notification: the message built by NotificationHelper, the date
         * and time joined by a space in the device's default time zone, the type icon and the
         * other user's avatar. It then syncs the read-state styling and the row menu.
         */
        public void bind(Notification notification, NotificationListAdapter adapter) {

            mNotification = notification;
            mNotificationListAdapter = adapter;

            list_item_notification_text_view.setText(NotificationHelper.buildMessage(notification, getContext()));
            list_item_date_time_text_view.setText(String.format("%s %s", DateUtils.getShortDateFormatted(mNotification.getTimeStamp()), DateUtils.getShortTimeFormatted(mNotification.getTimeStamp(), TimeZone.getDefault().getID())));
            list_item_notification_image.setImageResource(NotificationHelper.getIconByNotification(mNotification));
            list_item_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(notification.getContragentUser(), getContext()));
            // The avatar opens the other user's profile; a missing notification or missing other
            // user makes the tap do nothing.
            list_item_avatar_image_view.setOnClickListener((View view)-> {
                if (Utils.isNull(notification)) return;
                if (Utils.isNull(notification.getContragentUser())) return;
                User contragentUser = notification.getContragentUser();
                startActivity(UserInfoActivity.newIntent(contragentUser, getContext()));
            });

            updateNewMarkerUI();
            updateContextMenu();
        }

    }

    /**
     * Adapter over the list last given to setNotifications; its row count comes from
     * ListUtils.size of that list.
     */
    private class NotificationListAdapter extends RecyclerView.Adapter<NotificationListHolder> {

        private List<Notification> mNotifications;

        @NonNull
        @Override
        public NotificationListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            // Rows are inflated with the activity's inflater into the list layout and not attached
            // to the parent; RecyclerView attaches them itself.
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_notification, parent, false);
            return new NotificationListHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationListHolder holder, int position) {

            // The position indexes straight into the list the adapter holds, so that list and the
            // last change notice must match.
            Notification notification = mNotifications.get(position);
            holder.bind(notification, NotificationListAdapter.this);
        }

        @Override
        public int getItemCount() {
            return ListUtils.size(mNotifications);
        }

        /**
         * Stores the reference as given and does not refresh anything; reloadListHolder calls
         * notifyDataSetChanged right after.
         */
        public void setNotifications(List<Notification> notifications) { mNotifications = notifications; }

    }

}
