/*
 * Lists the users the current user has hidden from their online view, and lets each be restored.
 * The hidden UUIDs come from the current user. A background thread turns them into User records
 * through UserDbHelper, then posts the result to the adapter on the UI thread. Restoring a user
 * removes the UUID, saves the current user and reloads the whole list. updateUI, called on each
 * resume, creates the adapter once and then reloads.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class HiddenOnlineUsersListFragment extends BaseFragment {
	private RecyclerView mRestoreHideTracksRecyclerView;
	private ProgressBar loading_progress;

	/**
	 * Created lazily in updateUI; it must exist before reloadListHolder posts its results, since
	 * the posted runnable uses it without a check.
	 */
	private HiddenOnlineUsersListFragment.HiddeOnlineUsersListAdapter mAdapter;

	public static HiddenOnlineUsersListFragment newInstance() {
		return new HiddenOnlineUsersListFragment();
	}

	private class HiddeOnlineUsersListAdapter extends RecyclerView.Adapter<HiddenOnlineUsersListHolder> {
		/**
		 * Unset until the first load completes; item counts go through ListUtils.size rather than
		 * calling size on it directly.
		 */
		private List<User> mUsers;

		public HiddeOnlineUsersListAdapter() {
		}

		@Override
		public HiddenOnlineUsersListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater layoutInflater = LayoutInflater.from(getContext());
			View view = layoutInflater.inflate(R.layout.list_item_hidden_user, parent, false);
			return new HiddenOnlineUsersListHolder(view);
		}

		@Override
		public void onBindViewHolder(HiddenOnlineUsersListHolder holder, int position) {
			User user = mUsers.get(position);
			holder.bindUser(user, this);
		}

		@Override
		public int getItemCount() {
			return ListUtils.size(mUsers);
		}

		public void setUsers(List<User> users) {
			mUsers = users;
		}

	}

	private class HiddenOnlineUsersListHolder extends RecyclerView.ViewHolder {
		private final CircleImageView list_item_avatar_image_view;
		private final TextView list_item_user_text_view;
		private final Button list_item_restore_button;

		HiddeOnlineUsersListAdapter mAdapter;

		User mUser;

		public HiddenOnlineUsersListHolder(final View view) {
			super(view);
			list_item_avatar_image_view = view.findViewById(R.id.list_item_avatar_image_view);
			list_item_avatar_image_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showUserInfo();
				}
			});
			list_item_user_text_view = view.findViewById(R.id.list_item_user_text_view);
			list_item_user_text_view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showUserInfo();
				}
			});
			list_item_restore_button = view.findViewById(R.id.list_item_restore_button);
			list_item_restore_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With no signed-in user the tap does nothing.
					User currentUser = CurrentUser.get(getContext()).getCurrentUser();
					if (Utils.isNull(currentUser)) {
						return;
					}

					// The change is saved through CurrentUser first, so the reload that follows
					// reads the list without this UUID.
					currentUser.removeHiddenOnlineUser(mUser.getUUID());
					CurrentUser.get(getContext()).saveCurrentUser(currentUser);
					reloadListHolder();
				}
			});
		}

		private void showUserInfo() {
			if (Utils.isNull(mUser)) return;

			Intent intent = UserInfoActivity.newIntent(mUser, getContext());
			startActivity(intent);
		}

		public void bindUser(User user, HiddenOnlineUsersListFragment.HiddeOnlineUsersListAdapter adapter) {
			mUser = user;
			mAdapter = adapter;

			list_item_avatar_image_view.setImageBitmap(UserAvatarHelper.getAvatarImage(user, getContext()));
			list_item_user_text_view.setText(StringUtils.coalesce(mUser.getFullName(), mUser.getName()));
		}
	}

	private void reloadListHolder() {
		// Shown and raised above the list so the spinner stays visible while rows are being
		// resolved.
		setVisibilityOnUiThread(loading_progress, true);

		bringToFrontOnUiThread(loading_progress);

		// Each hidden UUID costs a database lookup, so the work runs off the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				User currentUser = CurrentUser.get(getContext()).getCurrentUser();
				// With no user or no hidden list, only the spinner is hidden; the adapter keeps
				// its previous rows.
				if (Utils.isNull(currentUser) || Utils.isNull(currentUser.getHideOnlineUsers())) {
					setVisibilityOnUiThread(loading_progress, false);
					return;
				}

				List<User> users = new ArrayList<>();
				// UUIDs with no stored user are skipped, so three hidden UUIDs with one unknown
				// give two rows.
				for (UUID userId : currentUser.getHideOnlineUsers()) {
					User user = UserDbHelper.get(getContext()).getUserById(userId);
					if (Utils.isNull(user)) {
						continue;
					}
					users.add(user);
				}
				// The list is swapped on the UI thread, together with the change notice, so a
				// layout pass never sees the new rows before the adapter reports them.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.setUsers(users);
						mAdapter.notifyDataSetChanged();
						// Already on the UI thread here, so the plain setter is used instead of
						// setVisibilityOnUiThread.
						setVisibility(loading_progress, false);
					}
				});
			}
		});
		thread.start();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_hidden_online_users_list, container, false);
		resetTitleAndAddBackButton(view, R.id.top_toolbar);

		loading_progress = view.findViewById(R.id.loading_progress);

		mRestoreHideTracksRecyclerView = (RecyclerView) view.findViewById(R.id.restore_hide_tracks_recycler_view);
		mRestoreHideTracksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

		// Adds a thin divider drawable between rows.
		addRecycleViewDivider(mRestoreHideTracksRecyclerView, R.drawable.custom_divider_small, getContext());

		return view;
	}

	/**
	 * Reloads on every resume, so changes made while away show up when the user returns.
	 */
	public void onResume() {
		super.onResume();

		updateUI();
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Requires onCreateView to have run, since it attaches the adapter to the recycler view
	 * created there.
	 */
	public void updateUI() {
		if (mAdapter == null) {
			mAdapter = new HiddenOnlineUsersListFragment.HiddeOnlineUsersListAdapter();
			mRestoreHideTracksRecyclerView.setAdapter(mAdapter);
		}

		reloadListHolder();
	}
}
