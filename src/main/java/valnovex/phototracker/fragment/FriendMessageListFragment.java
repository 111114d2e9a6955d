/*
 * Shows the signed-in user's friends, each with counts of private messages exchanged with them,
 * and opens the message thread for a friend when their row is tapped. reloadListHolder reads the
 * friends from FriendDbHelper, sorts them with UserSort and hands them to FriendListAdapter.
 * FriendListHolder.bindUser then fills each row and queries MessageDbHelper for that friend's
 * counters. The refresh button and the swipe gesture both run a SyncDownloadTask limited to
 * private messages, and when it completes the list is reloaded from the database. If no current
 * user is found on resume, the screen closes itself.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.MessageListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.friends.FriendDbHelper;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.others.UserSort;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ToastUtils;
import valnovex.phototracker.utils.Utils;

public class FriendMessageListFragment extends BaseFragment {
		/**
		 * Request code used when opening a friend's message thread, so its result can be told
		 * apart in onActivityResult.
		 */
		private static final int REQUEST_SHOW_USER_MESSAGES = 1;

		private RecyclerView friends_recycler_view;
		/**
		 * Created by the first reloadListHolder call and reused after that; later reloads only
		 * swap its list.
		 */
		private FriendListAdapter mAdapter;

		private ImageButton refresh_button;
		private SwipeRefreshLayout swipe_refresh_layout;

		public static FriendMessageListFragment newInstance() {
				return new FriendMessageListFragment();
		}

	  /**
	   * A recycled row view that is rebound by bindUser; its message counters are read from the
	   * database at bind time, so any notifyDataSetChanged also refreshes the counts.
	   */
	  private class FriendListHolder extends RecyclerView.ViewHolder {
	    private RelativeLayout mFrameView;
		  private CircleImageView mAvatarImageView;
			private TextView mUserNameTextView;
			private ImageView mGoogleAccountImageView;
			private ImageView mHasFlickrAccessImageView;
			private ImageView mHasVKAccessImageView;
			private ImageView mHasGooglePhotosAccessImageView;
			private ImageView mHasMailRUAccessImageView;
			private TextView mNewCounterTextView;
			private TextView mCounterTextView;
		  /**
		   * Set by bindUser; the row click and the avatar click both act on this friend.
		   */
		  User mFriend;
	    FriendListAdapter mFriendListAdapter;

			public FriendListHolder(final View itemView) {
				super(itemView);

				// Tapping anywhere on the row frame opens the message thread, while the avatar has
				// its own listener (set in bindUser) that opens the profile instead.
				mFrameView = (RelativeLayout) itemView.findViewById(R.id.list_item_frame);
				mFrameView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showPrivateMessagesByUser();
					}
				});

				mAvatarImageView = (CircleImageView) itemView.findViewById(R.id.list_item_avatar_image_view);
				mUserNameTextView = (TextView) itemView.findViewById(R.id.list_item_username_text_view);

				// The account badges only explain themselves: this one uses a short Toast, while
				// the four access badges below use ToastUtils.showToastLong.
				mGoogleAccountImageView = (ImageView) itemView.findViewById(R.id.list_item_google_image_view);
				mGoogleAccountImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(getContext(),R.string.google_account_hint, Toast.LENGTH_SHORT).show();
					}
				});

				mHasFlickrAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_flickr_image_view);
				mHasFlickrAccessImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ToastUtils.showToastLong(R.string.flickr_hint, getContext());
					}
				});

				mHasVKAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_vk_image_view);
				mHasVKAccessImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ToastUtils.showToastLong(R.string.vk_hint, getContext());
					}
				});

				mHasGooglePhotosAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_google_photos_image_view);
				mHasGooglePhotosAccessImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ToastUtils.showToastLong(R.string.google_photos_hint, getContext());
					}
				});

				mHasMailRUAccessImageView = (ImageView) itemView.findViewById(R.id.list_item_has_mailru_image_view);
				mHasMailRUAccessImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						ToastUtils.showToastLong(R.string.mailru_hint, getContext());
					}
				});

				mNewCounterTextView = (TextView) itemView.findViewById(R.id.private_messages_new_counter_textview);
				mCounterTextView = (TextView) itemView.findViewById( R.id.private_messages_counter_textview);
			}

	    private void showPrivateMessagesByUser() {
		    // The intent is started through the FragmentActivity that
		    // BaseFragment.getAvailableActivity hands to the callback, not through the fragment
		    // itself.
		    getAvailableActivity(new ActivityEnabledListener() {
					@Override
					public void onActivityEnabled(FragmentActivity activity) {
						activity.startActivityForResult(MessageListActivity.newIntent(mFriend.getUUID(), getContext()), REQUEST_SHOW_USER_MESSAGES);
					}
				});
	    }

			private void showUserInfo() {
				// Guards against a click arriving before bindUser has set a friend.
				if (Utils.isNull(mFriend)) return;

				Intent intent = UserInfoActivity.newIntent(mFriend, getContext());
				startActivity(intent);
			}

			/**
			 * A null friend returns at once, so the holder keeps whatever it showed for its
			 * previous friend.
			 */
			public void bindUser (User friend, FriendListAdapter adapter) {
		    if (Utils.isNull(friend)) return;

		    mFriend = friend;
		    mFriendListAdapter = adapter;

		    mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(friend, getContext()));
		    mAvatarImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showUserInfo();
					}
				});
		    // Prefers the full name and falls back to the plain name when coalesce finds no full
		    // name.
		    mUserNameTextView.setText(StringUtils.coalesce(mFriend.getFullName(), mFriend.getName()));

		    // The name looks disabled unless the active flag is present and equals
		    // DbSchema.ACTIVE, so a null flag counts as inactive.
		    mUserNameTextView.setEnabled(!Utils.isNull(mFriend.getActive()) && mFriend.getActive().equals(DbSchema.ACTIVE));
		    mGoogleAccountImageView.setVisibility(friend.isGoogleAccount() ? View.VISIBLE: View.GONE);
				// The access flags are checked for null before use, so a missing flag hides the
				// badge instead of being unboxed.
				mHasFlickrAccessImageView.setVisibility(!Utils.isNull(friend.getHasFlickrAccess()) && friend.getHasFlickrAccess() ? View.VISIBLE: View.GONE);
				mHasVKAccessImageView.setVisibility(!Utils.isNull(friend.getHasVKAccess()) && friend.getHasVKAccess() ? View.VISIBLE : View.GONE);
				mHasGooglePhotosAccessImageView.setVisibility(!Utils.isNull(friend.getHasGooglePhotosAccess()) && friend.getHasGooglePhotosAccess() ? View.VISIBLE : View.GONE);
				mHasMailRUAccessImageView.setVisibility(!Utils.isNull(friend.getHasMailRUAccess()) && friend.getHasMailRUAccess() ? View.VISIBLE : View.GONE);

				// Counts are taken for the pair of the current user and this friend, and they run
				// on every bind.
				User currentUser = CurrentUser.get(getContext()).getCurrentUser();
				long newMessagesCounterValue = MessageDbHelper.get(getContext()).getNewMessagesCount(currentUser.getUUID(), mFriend.getUUID(), 0);
				long messagesCounterValue = MessageDbHelper.get(getContext()).getActiveMessagesCount(currentUser.getUUID(), mFriend.getUUID(), 0);
				mNewCounterTextView.setText(String.valueOf(newMessagesCounterValue));
				// Only one counter is shown. With 3 new of 10 messages, the new counter shows "3"
				// and the total is hidden. With 0 new of 10, the total shows "10". With 0 of 0,
				// the total view stays visible but empty.
				mNewCounterTextView.setVisibility(newMessagesCounterValue > 0 ? View.VISIBLE : View.GONE);
				mCounterTextView.setText(messagesCounterValue > 0 ? String.valueOf(messagesCounterValue) : StringUtils.EMPTY_STRING);
				mCounterTextView.setVisibility(newMessagesCounterValue > 0 ? View.GONE : View.VISIBLE);
			}
		}

		/**
		 * Keeps the list reference it is given; it does not notify on its own when that list is
		 * replaced.
		 */
		private class FriendListAdapter extends RecyclerView.Adapter<FriendListHolder> {
			private List<User> mFriends;

			public FriendListAdapter(List<User> friends) {
				super();
				mFriends = friends;
			}

      @Override
      public FriendListHolder onCreateViewHolder(ViewGroup parent,  int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        View view = layoutInflater.inflate(R.layout.list_item_friend_message, parent,false);
        return new FriendListHolder(view);
      }

	    @Override
	    public void onBindViewHolder(FriendListHolder holder, int position) {
		    // With a null list getItemCount reports 0, so binding normally does not reach this
		    // point.
		    if (Utils.isNull(mFriends)) return;
				User friend = mFriends.get(position);
	      holder.bindUser(friend, this);
	    }

			@Override
			public int getItemCount() {
				if (Utils.isNull(mFriends)) return 0;
				return mFriends.size();
			}

	    /**
	     * Only replaces the reference; the caller must call notifyDataSetChanged afterwards, as
	     * reloadListHolder does.
	     */
	    public void setFriends(List<User> friends) {
		    mFriends = friends;
	    }

	    /**
	     * Removes from the held list, so that list must allow removal. The range notice then
	     * rebinds the rows from the removed position onward.
	     */
	    public void removeAt(int position) {
		    if (Utils.isNull(mFriends)) return;

		    mFriends.remove(position);
		    notifyItemRemoved(position);
		    notifyItemRangeChanged(position, mFriends.size());
	    }
		}

		/**
		 * Downloads only private messages in the background. On success it reloads the list from
		 * the database and stops the swipe spinner. setRefreshingOnUiThread is used because the
		 * callback's thread is not fixed here.
		 */
		private void runSyncRefresh() {
			SyncDownloadTask syncDownloadTask = new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_PRIVATE_MESSAGES,
					null, null, getContext(), new OnTaskFinished() {
				@Override
				public void onTaskFailed(String errorMessage) {
				}

				@Override
				public void onTaskCompleted(UploadTrackPhotoSupport uploadResult) {
					reloadListHolder();
					setRefreshingOnUiThread(swipe_refresh_layout, false);
				}

				@Override
				public void onTaskGetLikesCompleted(List<TrackLike> likes) {
				}

				@Override
				public void onTaskGetCommentsCompleted(List<TrackComment> comments) {
				}

				@Override
				public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> photoLikes) {
				}
			});
			// Returns right away; the list is refreshed later in onTaskCompleted.
			syncDownloadTask.executeAsync();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_friend_messages, container, false);
			resetTitleAndAddBackButton(view, R.id.top_toolbar);

			refresh_button = (ImageButton) view.findViewById(R.id.refresh_button);
			refresh_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The button path turns the spinner on by hand, because only the swipe gesture
					// shows it by itself.
					setRefreshingOnUiThread(swipe_refresh_layout, true);
					runSyncRefresh();
				}
			});

			swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
			SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
			swipe_refresh_layout.setOnRefreshListener(() -> runSyncRefresh());

			friends_recycler_view = (RecyclerView) view.findViewById(R.id.friends_recycler_view);
			friends_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity()));

			// The first fill comes from the local database alone; no sync runs until the user asks
			// for one.
			reloadListHolder();

			return view;
		}

		/**
		 * Closes with an OK result when no user is signed in, for example after a logout on
		 * another screen.
		 */
		public void onResume() {
			super.onResume();

			if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
				setActivityResultOKAndClose();
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Non-OK results are dropped here for every request code, so they never reach super.
			if (resultCode != Activity.RESULT_OK) {
				return;
			}

			if (requestCode == REQUEST_SHOW_USER_MESSAGES) {
				// Rebinding each row makes bindUser re-read the message counters, which reflects
				// messages read in the thread; the friend list itself is not reloaded.
				mAdapter.notifyDataSetChanged();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		/**
		 * Does nothing until onCreateView has found the recycler view, so calls made before the
		 * view exists are ignored.
		 */
		public void reloadListHolder() {
			if (Utils.isNull(friends_recycler_view)) return;

			List<User> friends = UserSort.sort(FriendDbHelper.get(getContext()).getFriendUsers(true, Settings.SortModes.SORT_TIMESTAMP), getContext());

			// First call creates and attaches the adapter; later calls swap in the freshly sorted
			// list and redraw.
			if (Utils.isNull(mAdapter)) {
				mAdapter = new FriendListAdapter(friends);
				friends_recycler_view.setAdapter(mAdapter);
			} else {
				mAdapter.setFriends(friends);
				mAdapter.notifyDataSetChanged();
			}
		}

  }
