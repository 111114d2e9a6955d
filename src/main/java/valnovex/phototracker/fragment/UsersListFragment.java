package valnovex.phototracker.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.FriendOperationTask;
import valnovex.phototracker.backend.OnFriendOperationCompleted;
import valnovex.phototracker.backend.SyncDownloadHelper;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.notifications.NotificationDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserHelper;
import valnovex.phototracker.utils.AsyncTaskRunner;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.Utils;

public class UsersListFragment extends BaseFragment {

    public static final String TAG = "UsersListFragment";

    public static final String EXTRA_FRIEND_MODE = "UsersListFragment.mode";
    public static final String EXTRA_TRACK_LIST_NOTIFICATION_UUID = "TrackListFragment.notificationUUID";

    private RecyclerView friends_recycler_view;
    private SwipeRefreshLayout swipe_refresh_layout;
    private FriendListAdapter mAdapter;
    private SpinnerProgress mSpinnerProgress;
    private ViewGroup no_users_stub_frame;
    private View search_image_view;
    private ViewGroup top_divider_frame;
    Modes mMode;

    public enum Modes {
        FRIENDS, FRIENDS_REQUESTS, ALL_USERS
    };

    /**
     * Keeps users whose name or full name contains the filter text, ignoring case. For example,
     * filter "Ab" matches a full name containing "cab". A blank filter or a null list returns the
     * same list object unfiltered, not a copy. Null names are skipped rather than matched.
     */
    private List<User> applyFilter(List<User> list) {
        List<User> filterResult;
        final String filterText = Settings.get(getContext()).getUsersFilterText();
        if (StringUtils.isNullOrBlank(filterText) || Utils.isNull(list)) {
            filterResult = list;
        } else {
            filterResult = new ArrayList<User>();
            for (User user : list) {
                // Both sides are lowercased with the default locale, so the match follows that
                // locale's case rules.
                if ((!Utils.isNull(user.getName()) && user.getName().toLowerCase().contains(filterText.toLowerCase())) ||
                        !Utils.isNull(user.getFullName()) && user.getFullName().toLowerCase().contains(filterText.toLowerCase())) {
                    filterResult.add(user);
                }
            }
        }
        return filterResult;
    }

    /**
     * Mode and notification UUID travel in the arguments so they are available again when the
     * fragment is recreated. The UUID may be null.
     */
    public static UsersListFragment newInstance(Modes mode, UUID notificationUUID) {
        Bundle args = new Bundle();
        UsersListFragment fragment = new UsersListFragment();
        args.putSerializable(EXTRA_FRIEND_MODE, mode);
        args.putSerializable(EXTRA_TRACK_LIST_NOTIFICATION_UUID, notificationUUID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Downloads only user data. The completion callback reloads the list and stops the swipe
     * indicator.
     */
    private void runSyncRefresh() {
        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_USERS, null, null,
                getContext(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport result) {
                // The list is reloaded with forceRefresh true, so ALL_USERS picks up the
                // downloaded users when a filter is set.
                loadData(true);
                setRefreshingOnUiThread(swipe_refresh_layout, false);
            }

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> commentList) {

            }

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> likeList) {

            }

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> likePhotoList) { }


            @Override
            public void onTaskFailed(String message) {

            }
        }).executeAsync();
    }

    /**
     * Opens the track feed of the given user. A null user is ignored.
     */
    private void showUserFeed(final User user) {
        if (Utils.isNull(user)) return;
        ActivityEnabledListener listener = new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = TrackListActivity.newIntent(user, getContext());
                activity.startActivity(intent);
            }
        };
        getAvailableActivity(listener);
    }

    private void updateStubUI(List<User> list) {
        // The stub appears only in ALL_USERS mode. Empty friend or request lists show an empty
        // recycler view instead.
        boolean stub = (Utils.isNull(list) || (list.size() == 0)) && (mMode == Modes.ALL_USERS);
        no_users_stub_frame.setVisibility(stub ? View.VISIBLE : View.GONE);
        friends_recycler_view.setVisibility(stub ? View.GONE : View.VISIBLE);
    }

    public void forceRefresh() {
        ActivityEnabledListener listener = new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                // A non-blank filter needs fresh users from the server, so a full sync runs.
                // Without a filter only local data is reloaded, which in ALL_USERS mode yields the
                // empty stub.
                if (!StringUtils.isNullOrBlank(Settings.get(getContext()).getUsersFilterText()))
                    forceRunSyncRefresh();
                else
                    activity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    loadData(true);
                                }
                            } );
            }
        };
        getAvailableActivity(listener);
    }

    public void forceRunSyncRefresh() {
        ActivityEnabledListener listener = new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               try {
                                   // The indicator is turned on before the sync starts, so the
                                   // completion callback can turn it off. If starting the sync
                                   // throws, it is turned off here.
                                   setRefreshingOnUiThread(swipe_refresh_layout, true);
                                   runSyncRefresh();
                               } catch (Exception e) {
                                   Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
                                   setRefreshingOnUiThread(swipe_refresh_layout, false);
                               }
                           }
                       });
            }
        };
        getAvailableActivity(listener);
    }

    public void loadData(boolean forceRefresh) {
        // Before onCreateView has assigned the recycler view there is nothing to bind, so calls
        // that arrive early from refresh callbacks are ignored.
        if (Utils.isNull(friends_recycler_view) || Utils.isNull(getArguments())) return;
        // The mode is read here rather than in onCreate, so it is set before the adapter's holders
        // are created. Their constructors use it to choose which buttons are shown. Arguments
        // built by newInstance always carry it, and a switch on a null enum would throw
        // NullPointerException.
        mMode = (Modes)getArguments().getSerializable(EXTRA_FRIEND_MODE);
        List<User> userList = null;
        List<User> friendUsers = null;
        switch (mMode) {
            case FRIENDS:
                userList = FriendDbHelper.get(getContext()).getFriendUsers(true,
                        Settings.get(getContext()).getUsersSortMode());
                break;
            case FRIENDS_REQUESTS:
                userList = FriendDbHelper.get(getContext()).getFriendRequestUsers(
                        Settings.get(getContext()).getUsersSortMode());
                break;
            case ALL_USERS:
                // All users are loaded only on a forced refresh with a non-blank filter. Any other
                // call leaves userList null, so the list is empty and the stub is shown.
                // friendUsers is filled only in this branch and stays null for the other modes.
                if (forceRefresh && !StringUtils.isNullOrBlank(Settings.get(getContext()).getUsersFilterText())) {
                    userList = UserDbHelper.get(getContext()).getUsers(Settings.get(getContext()).getUsersSortMode());
                    friendUsers = FriendDbHelper.get(getContext()).getFriendUsers(false,
                            Settings.get(getContext()).getUsersSortMode());
                }
                break;
        }
        // With a null list, applyFilter returns null. The adapter then reports 0 items and
        // updateStubUI treats it as empty.
        List<User> mFriends = applyFilter(userList);
        if (Utils.isNull(mAdapter)) {
            mAdapter = new FriendListAdapter(mFriends, friendUsers);
            friends_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setFriends(mFriends, friendUsers);
            mAdapter.notifyDataSetChanged();
        }
        updateStubUI(mFriends);
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        if (!Utils.isNull(getArguments())) {
            // Opening the screen from a notification clears that notification. The UUID is
            // optional, and a null UUID skips this.
            UUID notificationUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_LIST_NOTIFICATION_UUID);
            if (!Utils.isNull(notificationUUID)) {
                NotificationHelper.clearNotification(NotificationDbHelper.get(getContext()).getNotification(notificationUUID),
                        getContext());
            }
        }

        no_users_stub_frame = (ViewGroup)view.findViewById(R.id.no_users_stub_frame);
        no_users_stub_frame.setVisibility(View.GONE);

        search_image_view = view.findViewById(R.id.search_image_view);
        search_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityEnabledListener listener = new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // The search box belongs to the enclosing UsersFragment. Only the first
                        // one found is opened, and nothing happens if none exists.
                        final List<Fragment> fragmentsList = activity.getSupportFragmentManager().getFragments();
                        for (Fragment fragment : fragmentsList) {
                            if (fragment instanceof UsersFragment) {
                                UsersFragment usersFragment = (UsersFragment) fragment;
                                usersFragment.openSearchView();
                                break;
                            }
                        }
                    }
                };
                getAvailableActivity(listener);
            }
        });

        top_divider_frame = (ViewGroup)view.findViewById(R.id.top_divider_frame);

        swipe_refresh_layout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                runSyncRefresh();
            }
        });

        if (!Utils.isNull(getContext())) {
            top_divider_frame.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_default));
            swipe_refresh_layout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_default));
        }

        // The recycler view must be assigned before loadData below, because loadData returns early
        // while it is null.
        friends_recycler_view = (RecyclerView)view.findViewById(R.id.friends_recycler_view);
        friends_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));

        // Not forced, so in ALL_USERS mode the first display is the empty stub until a filtered
        // refresh runs.
        loadData(false);
        return view;
    }

    /**
     * Holds the users to show and, in ALL_USERS mode only, the current friends used to mark each
     * row.
     */
    private class FriendListAdapter extends RecyclerView.Adapter<FriendListHolder> {
        private List<User> mFriends;
        private List<User> mFriendUsers;

        public FriendListAdapter(List<User> friends, List<User> friendUsers) {
            super();
            mFriends = friends;
            mFriendUsers = friendUsers;
        }

        @Override
        public int getItemCount() {
            return Utils.isNull(mFriends) ? 0 : mFriends.size();
        }

        @Override
        public void onBindViewHolder(final FriendListHolder holder, int pos) {
            final User friend = mFriends.get(pos);
            if (Utils.isNull(friend)) return;
            // isFriend tells bindUser whether this user is already in the friend list loaded for
            // ALL_USERS mode.
            holder.bindUser(friend, User.isExist(mFriendUsers, friend), FriendListAdapter.this);
        }

        @Override
        public FriendListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_friend, parent, false);
            return new FriendListHolder(view);
        }

        public void removeAt(int position) {
            mFriends.remove(position);
            notifyItemRemoved(position);
            // Items after the removed one shift down. Rebinding them keeps each holder's position
            // in step with the list.
            notifyItemRangeChanged(position, mFriends.size());
        }

        public void setFriends(List<User> friends, List<User> friendUsers) {
            mFriends = friends;
            mFriendUsers = friendUsers;
        }

    }

    private class FriendListHolder extends RecyclerView.ViewHolder {

        private CircleImageView mAvatarImageView;
        private View list_item_avatar_progress_view;
        private TextView mUserNameTextView;
        private LinearLayout mFriendFrame;
        private ImageView mGoogleImageView;
        private ImageView mHasFlickrAccessImageView;
        private ImageView mHasVKAccessImageView;
        private ImageView mHasGooglePhotosAccessImageView;
        private ImageView mHasMailRUAccessImageView;
        private ViewGroup list_item_tracks_count_info_frame;
        private TextView list_item_tracks_count_text_view;
        private ViewGroup list_item_friends_count_info_frame;
        private TextView list_item_friends_count_text_view;
        private ImageButton mUserChatButton;
        private ImageButton mUserAcceptButton;
        private ImageButton mUserDeclineButton;
        private ImageButton mUserAddButton;

        User mFriend;
        FriendListAdapter mFriendListAdapter;

        public FriendListHolder(View friendView) {
            super(friendView);

            mAvatarImageView = (CircleImageView)friendView.findViewById(R.id.list_item_avatar_image_view);
            list_item_avatar_progress_view = friendView.findViewById(R.id.list_item_avatar_progress_view);
            mAvatarImageView.setVisibility(View.VISIBLE);
            list_item_avatar_progress_view.setVisibility(View.GONE);
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });

            mUserNameTextView = (TextView)friendView.findViewById(R.id.list_item_username_text_view);
            mFriendFrame = (LinearLayout)friendView.findViewById(R.id.friend_frame);
            mFriendFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });

            mGoogleImageView = (ImageView)friendView.findViewById(R.id.list_item_google_image_view);
            mGoogleImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(getContext(), R.string.google_account_hint, Toast.LENGTH_SHORT).show();
                }
            });

            mHasFlickrAccessImageView = (ImageView)friendView.findViewById(R.id.list_item_has_flickr_image_view);
            mHasFlickrAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.flickr_hint, getContext());
                }
            });

            mHasVKAccessImageView = (ImageView)friendView.findViewById(R.id.list_item_has_vk_image_view);
            mHasVKAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.vk_hint, getContext());
                }
            });

            mHasGooglePhotosAccessImageView = (ImageView)friendView.findViewById(R.id.list_item_has_google_photos_image_view);
            mHasGooglePhotosAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.google_photos_hint, getContext());
                }
            });

            mHasMailRUAccessImageView = (ImageView)friendView.findViewById(R.id.list_item_has_mailru_image_view);
            mHasMailRUAccessImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showToastLong(R.string.mailru_hint, getContext());
                }
            });

            list_item_tracks_count_info_frame = (ViewGroup) friendView.findViewById(R.id.list_item_tracks_count_info_frame);
            list_item_tracks_count_info_frame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserFeed(mFriend);
                }
            });
            list_item_tracks_count_text_view = (TextView) friendView.findViewById(R.id.list_item_tracks_count_text_view);

            list_item_friends_count_info_frame = (ViewGroup) friendView.findViewById(R.id.list_item_friends_count_info_frame);
            list_item_friends_count_text_view = (TextView) friendView.findViewById(R.id.list_item_friends_count_text_view);

            mUserChatButton = (ImageButton)friendView.findViewById(R.id.list_item_chat_button);
            // Button visibility is fixed from mMode when the holder is created. Only the add
            // button is recomputed per user in bindUser.
            mUserChatButton.setVisibility(mMode == Modes.FRIENDS ? View.VISIBLE : View.GONE);
            mUserChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserChat();
                }
            });

            mUserAcceptButton = (ImageButton)friendView.findViewById(R.id.list_item_accept_button);
            mUserAcceptButton.setVisibility(mMode == Modes.FRIENDS_REQUESTS ? View.VISIBLE : View.GONE);
            mUserAcceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityEnabledListener listener = new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            // The spinner is stored in the fragment field so the sync step after
                            // the operation can stop it.
                            mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                            FriendOperationTask task = new FriendOperationTask(mFriend.getUUID(), FriendOperationTask.Modes.FRIEND_ACCEPT, activity, new OnFriendOperationCompleted() {
                                @Override
                                public void onTaskCompleted() {
                                    // After a successful accept, friends are synced from the
                                    // server before the list is reloaded, so the accepted user
                                    // leaves the requests list.
                                    syncFriendsAndRefreshUI();
                                }

                                @Override
                                public void onTaskFailed(String message) {
                                    mSpinnerProgress.stop(message);
                                }
                            });
                            task.executeAsync();
                        }
                    };
                    getAvailableActivity(listener);
                }
            });

            mUserDeclineButton = (ImageButton)friendView.findViewById(R.id.list_item_decline_button);
            mUserDeclineButton.setVisibility(mMode == Modes.FRIENDS_REQUESTS ? View.VISIBLE : View.GONE);
            mUserDeclineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Declining asks for confirmation first and shows the same display name used
                    // in the row.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setCancelable(true);
                    builder.setTitle(R.string.decline_friend_request_confirm_title);
                    builder.setMessage(getResources().getString(R.string.decline_friend_request_confirm_message) +
                            "\n\n" + StringUtils.coalesce(mFriend.getFullName(), mFriend.getName()));
                    builder.setPositiveButton(R.string.decline_friend_confirm_button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    ActivityEnabledListener listener = new ActivityEnabledListener() {
                                        @Override
                                        public void onActivityEnabled(FragmentActivity activity) {
                                            mSpinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
                                            FriendOperationTask task = new FriendOperationTask(mFriend.getUUID(), FriendOperationTask.Modes.FRIEND_DECLINE, activity, new OnFriendOperationCompleted() {
                                                @Override
                                                public void onTaskCompleted() {
                                                    syncFriendsAndRefreshUI();
                                                }

                                                @Override
                                                public void onTaskFailed(String message) {
                                                    mSpinnerProgress.stop(message);
                                                }
                                            });
                                            task.executeAsync();
                                        }
                                    };
                                    getAvailableActivity(listener);

                                }
                            });
                    // Cancelling only dismisses the dialog; no request is sent.
                    builder.setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();

                }
            });

            mUserAddButton = (ImageButton)friendView.findViewById(R.id.list_item_add_button);
            mUserAddButton.setVisibility(mMode == Modes.ALL_USERS ? View.VISIBLE : View.GONE);
            mUserAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityEnabledListener listener = new ActivityEnabledListener() {
                        @Override
                        public void onActivityEnabled(FragmentActivity activity) {
                            // Sending the request is left to UserHelper; the list is not refreshed
                            // here.
                            UserHelper.sendFriendRequest(mFriend, activity);
                        }
                    };
                    getAvailableActivity(listener);
                }
            });

        }

        /**
         * Chat is opened by UUID. A holder that was never bound does nothing.
         */
        private void showUserChat() {
            if (Utils.isNull(mFriend)) return;
            Intent intent = MessageListActivity.newIntent(mFriend.getUUID(), getContext());
            startActivity(intent);
        }

        private void showUserInfo() {
            if (Utils.isNull(mFriend)) return;
            Intent intent = UserInfoActivity.newIntent(mFriend, getContext());
            startActivity(intent);
        }

        /**
         * Avatars are fetched from the server only in ALL_USERS mode. The progress view replaces
         * the avatar until the task finishes. This runs on every bind, so a rebound row starts a
         * new download.
         */
        private void startDownloadAvatar(User friend) {
            if (Utils.isNull(friend) || (mMode != Modes.ALL_USERS)) return;
            mAvatarImageView.setVisibility(View.GONE);
            list_item_avatar_progress_view.setVisibility(View.VISIBLE);
            new LoadUserAvatarTask(friend, getContext()).executeAsync();
        }

        private class LoadUserAvatarTask extends AsyncTaskRunner<Void> {

            private User mUser;
            private final User mBoundUser;
            private Context mContext;

            public LoadUserAvatarTask(User user, Context context) {
                mUser = user;
                mBoundUser = user;
                mContext = context;
            }

            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    if (ConnectivityStatus.isConnected(mContext)) {
                        // The download writes into the database, so the user is then re-read from
                        // it to get the new avatar.
                        SyncDownloadHelper.downloadUserAvatarWithBlobById(mUser.getUUID(), mContext); // this action update database
                        mUser = UserDbHelper.get(mContext).getUserById(mUser.getUUID());
                    }
                } catch (Exception e) {
                    // Errors are logged and swallowed so the avatar update below still runs and
                    // the progress view is always hidden.
                    Log.e("AsyncTaskRunner", "LoadUserAvatarTask: " + e.getMessage() + "\n" + org.apache.sanselan.util.Debug.getStackTrace(e));
                }
                // This runs on the background thread, so the view changes are posted to the UI
                // thread inside updateUserAvatar.
                updateUserAvatar();
                return null;
            }

            private void updateUserAvatar() {
                ActivityEnabledListener listener = new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A row rebound to another user since this task started is left
                                // to that user's own task.
                                if (mFriend != mBoundUser) return;
                                // The avatar is taken from the user held by the task: the re-read
                                // one if the download ran, otherwise the one passed in.
                                mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(mUser, mContext));
                                mAvatarImageView.setVisibility(View.VISIBLE);
                                list_item_avatar_progress_view.setVisibility(View.GONE);
                            }
                        });
                    }
                };
                getAvailableActivity(listener);
            }


            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute() { }

        }


        /**
         * This is shared by accept and decline. The local friend data is synced from the server,
         * then the list is reloaded on the UI thread and the spinner stops. On failure only the
         * spinner stops, showing the message.
         */
        private void syncFriendsAndRefreshUI() {

            ActivityEnabledListener listener = new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    FriendOperationTask task2 = new FriendOperationTask(FriendOperationTask.Modes.FRIEND_SYNC_FRIENDS, activity, new OnFriendOperationCompleted() {
                        @Override
                        public void onTaskCompleted() {
                            if (Utils.isNull(activity)) return;
                            activity.runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // The reload is forced, so ALL_USERS mode also
                                            // re-reads users and friends when a filter is set.
                                            loadData(true);
                                        }
                                    } );

                            if (!Utils.isNull(mSpinnerProgress)) {
                                mSpinnerProgress.stop();
                            }
                        }

                        @Override
                        public void onTaskFailed(String message) {
                            if (!Utils.isNull(mSpinnerProgress)) {
                                mSpinnerProgress.stop(message);
                            }
                        }
                    });
                    task2.executeAsync();
                }
            };
            getAvailableActivity(listener);

        }

        /**
         * A null user leaves the row showing whatever it held before. The adapter is kept so the
         * row can reach it later.
         */
        public void bindUser(User user, boolean isFriend, FriendListAdapter friendListAdapter) {
            if (Utils.isNull(user)) return;
            mFriend = user;
            mFriendListAdapter = friendListAdapter;

            mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(mFriend, getContext()));
            mUserNameTextView.setText(StringUtils.coalesce(mFriend.getFullName(), mFriend.getName()));
            // The name is enabled only for an active user. A null active flag counts as inactive.
            mUserNameTextView.setEnabled((Utils.isNull(mFriend.getActive())) ? false : mFriend.getActive().equals(DbSchema.ACTIVE));

            mGoogleImageView.setVisibility(!StringUtils.isNullOrBlank(user.getGoogleId()) ? View.VISIBLE : View.GONE);

            // The access flags are nullable Booleans, so null is checked before unboxing. A null
            // flag hides the icon.
            mHasFlickrAccessImageView.setVisibility(!Utils.isNull(user.getHasFlickrAccess()) && user.getHasFlickrAccess() ? View.VISIBLE : View.GONE);
            mHasVKAccessImageView.setVisibility(!Utils.isNull(user.getHasVKAccess()) && user.getHasVKAccess() ? View.VISIBLE : View.GONE);
            mHasGooglePhotosAccessImageView.setVisibility(!Utils.isNull(user.getHasGooglePhotosAccess()) && user.getHasGooglePhotosAccess() ? View.VISIBLE : View.GONE);
            mHasMailRUAccessImageView.setVisibility(!Utils.isNull(user.getHasMailRUAccess()) && user.getHasMailRUAccess() ? View.VISIBLE : View.GONE);

            if (!Utils.isNull(list_item_tracks_count_info_frame)) {
                // The count frames are hidden when the count is empty. The text is cleared then,
                // so a recycled row shows no stale number.
                list_item_tracks_count_info_frame.setVisibility(!user.getAddInfo().isTotalTracksCountEmpty() ?  View.VISIBLE : View.GONE);
            }
            if (!Utils.isNull(list_item_tracks_count_text_view)) {
                // The number is formatted with the default locale, so its digits follow the device
                // language.
                list_item_tracks_count_text_view.setText(!user.getAddInfo().isTotalTracksCountEmpty() ?
                        String.format(Locale.getDefault(), "%d", user.getAddInfo().getTotalTracksCount()) :
                        StringUtils.EMPTY_STRING);
            }
            if (!Utils.isNull(list_item_friends_count_info_frame)) {
                list_item_friends_count_info_frame.setVisibility(!user.getAddInfo().isTotalFriendsCountEmpty() ?  View.VISIBLE : View.GONE);
            }
            if (!Utils.isNull(list_item_friends_count_text_view)) {
                list_item_friends_count_text_view.setText(!user.getAddInfo().isTotalFriendsCountEmpty() ?
                        String.format(Locale.getDefault(), "%d", user.getAddInfo().getTotalFriendsCount()) :
                        StringUtils.EMPTY_STRING);
            }

            // This needs a signed-in user. onResume closes the screen when there is none.
            final User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            // The add button is shown only in ALL_USERS mode, and only for an active user who is
            // neither the current user nor already a friend.
            mUserAddButton.setVisibility((mMode == Modes.ALL_USERS) && !currentUser.getUUID().equals(user.getUUID()) &&
                    !Utils.isNull(mFriend.getActive()) && mFriend.getActive().equals(DbSchema.ACTIVE) && !isFriend ? View.VISIBLE : View.GONE);

            // This comes last so the placeholder avatar set above shows until the download
            // replaces it.
            startDownloadAvatar(user);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a current user the rows cannot be bound, so the screen reports OK and closes.
        if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
            setActivityResultOKAndClose();
        }
    }

}
