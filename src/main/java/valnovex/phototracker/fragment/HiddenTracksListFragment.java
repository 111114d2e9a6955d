/*
 * Lists the current user's hidden tracks and lets each one be restored. On every resume, updateUI
 * creates the adapter once and calls reloadListHolder. That method reads all feed tracks on a
 * background thread, keeps the ones the current user has hidden, and hands the result to the
 * adapter on the UI thread. Each row shows the track owner's avatar, name and a description of the
 * track; tapping the avatar or name opens the owner's profile. The restore button removes the
 * track from the user's hidden set, saves the user and reloads the whole list, so onCreateView
 * must have created the recycler view before updateUI runs.
 */
package valnovex.phototracker.fragment;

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

import java.util.List;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class HiddenTracksListFragment extends BaseFragment {
    private ProgressBar loading_progress;
    private RecyclerView mRestoreHideTracksRecyclerView;
    private RestoreHideTracksListAdapter mAdapter;
    public HiddenTracksListFragment() {
    }

    public static HiddenTracksListFragment newInstance() {
        return new HiddenTracksListFragment();
    }

    /**
     * The progress bar is shown and raised above the list first; it is hidden only inside the
     * UI-thread callback after the new list is in place.
     */
    private void reloadListHolder() {

        setVisibilityOnUiThread(loading_progress, true);
        bringToFrontOnUiThread(loading_progress);


        new Thread(new Runnable() {
            @Override
            public void run() {

                // The user and track lookups run off the main thread, and a null current user ends
                // the thread without touching the adapter.
                User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                if (Utils.isNull(currentUser))
                    return;

                // Fetches feed tracks with no filters (null arguments and the ALL period), then
                // lets the user object select the hidden ones from that set.
                List<Track> tracks = TrackDbHelper.get(getContext()).getFeedTracks(null, Settings.TrackPeriodTypes.ALL, null);
                final List<Track> hiddenTracks = currentUser.getHiddenTracks(tracks);

                // The list is swapped on the UI thread, together with the notification, so a
                // layout pass never sees the new rows before the adapter reports them.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.setTracks(hiddenTracks);
                        mAdapter.notifyDataSetChanged();
                        setVisibility(loading_progress, false);
                    }
                });
            }
        }).start();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hidden_tracks_list, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        loading_progress = v.findViewById(R.id.loading_progress);

        mRestoreHideTracksRecyclerView = (RecyclerView)v.findViewById(R.id.restore_hide_tracks_recycler_view);
        // A LinearLayoutManager gives one vertical column of rows.
        mRestoreHideTracksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        addRecycleViewDivider(
            mRestoreHideTracksRecyclerView,
            R.drawable.custom_divider_small,
                    getContext()
        );

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * The adapter is created and attached only on the first call and reused afterwards; every call
     * starts a new background reload.
     */
    @Override
    public void updateUI() {
        if (mAdapter==null) {
            mAdapter =new RestoreHideTracksListAdapter();
            mRestoreHideTracksRecyclerView.setAdapter(mAdapter);
        }
        reloadListHolder();
    }


    /**
     * Inner, non-static holder, so its listeners can call the fragment's getContext, startActivity
     * and reloadListHolder.
     */
    private class RestoreHideTracksListHolder extends RecyclerView.ViewHolder {
        private final CircleImageView mAvatarImageView;
        private final TextView mUserNameTextView;
        private final TextView mTrackDescriptionTextView;

        /**
         * Set by bindTrack and read by the click listeners, so after recycling a click acts on the
         * track the holder last bound.
         */
        Track mTrack;
        RestoreHideTracksListAdapter mAdapter;

        private final Button mRestoreTrackButton;

        public RestoreHideTracksListHolder(View v) {
            super(v);
            mAvatarImageView = (CircleImageView) itemView.findViewById(R.id.list_item_avatar_image_view);
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });
            mUserNameTextView = (TextView) itemView.findViewById(R.id.list_item_user_text_view);
            mUserNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });
            mTrackDescriptionTextView = (TextView) itemView.findViewById(R.id.list_item_track_description_text_view);

            mRestoreTrackButton  = (Button) itemView.findViewById(R.id.list_item_restore_button);
            // Removes the track's UUID from the current user's hidden list and persists the user
            // before reloading, so the row disappears only when the background reload finishes.
            mRestoreTrackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    if (Utils.isNull(currentUser))
                        return;

                    currentUser.removeHideTrack(mTrack.getUUID());
                    CurrentUser.get(getContext()).saveCurrentUser(currentUser);
                    reloadListHolder();

                }
            });
        }
        /**
         * Does nothing until a track has been bound; otherwise it looks up the owner by the
         * track's user UUID and opens the user info screen.
         */
        private void showUserInfo() {
            if (Utils.isNull(mTrack)) return;
            User user = UserDbHelper.get(getContext()).getUserById(mTrack.getUserUUID());
            startActivity( UserInfoActivity.newIntent(user, getContext()));
        }

        public void bindTrack(Track track, RestoreHideTracksListAdapter adapter) {
            mTrack = track;
            mAdapter = adapter;

            User owner = UserDbHelper.get(getContext()).getUserById(mTrack.getUserUUID());
            mAvatarImageView.setImageBitmap( UserAvatarHelper.getAvatarImage(owner, getContext()) );
            // coalesce prefers the full name and falls back to the plain name.
            mUserNameTextView.setText(StringUtils.coalesce(owner.getFullName(), owner.getName()));

            // The text has the form "<date> <short time>\n<distance> <unit>. <duration> <duration
            // label>.", where the unit comes from MetricsUtils choosing between the miles and
            // metric strings. The comment is appended on a third line only when it is not null.
            String trackDescription =
                    mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeShortFormatted() + "\n" +
                    TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " + MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". " +
                    mTrack.getDurationTimeFormatted() + " " + getString(R.string.duration) + "." + (!Utils.isNull(track.getComment()) ? "\n" + track.getComment() : StringUtils.EMPTY_STRING);
            mTrackDescriptionTextView.setText(trackDescription);
        }
    }

    /**
     * Holds the list reference passed to setTracks and reads from it directly on every bind.
     */
    private class RestoreHideTracksListAdapter extends RecyclerView.Adapter<HiddenTracksListFragment.RestoreHideTracksListHolder> {
        private List<Track> mTracks;
        public RestoreHideTracksListAdapter() {
        }
        @Override
        public int getItemCount() {
            // Before the first load, mTracks is null and the list shows zero rows.
            return Utils.isNull(mTracks) ? 0 : mTracks.size();
        }
        @Override
        public void onBindViewHolder(HiddenTracksListFragment.RestoreHideTracksListHolder holder, final int position) {
            Track track = mTracks.get(position);
            holder.bindTrack(track, this);
        }
        @Override
        public HiddenTracksListFragment.RestoreHideTracksListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate( R.layout.list_item_hidden_track, parent, false);
            return new HiddenTracksListFragment.RestoreHideTracksListHolder(view);
        }
        /**
         * Only swaps the reference; callers must follow it with notifyDataSetChanged on the UI
         * thread, as reloadListHolder does.
         */
        public void setTracks(List<Track> tracks ) {
            mTracks = tracks;
        }
    }


}
