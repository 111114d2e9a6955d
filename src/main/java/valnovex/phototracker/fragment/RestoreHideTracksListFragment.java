/*
 * Lists the current user's hidden tracks and lets each one be restored. On every resume, updateUI
 * creates the adapter once, then reloadListHolder reads the track feed from the database, passes
 * it through the user's getHiddenTracks and hands the result to the adapter. Each row holder shows
 * the track owner's avatar, name and a text summary of the track. Tapping the avatar or the name
 * opens that user's info screen. The restore button calls removeHideTrack on the current user,
 * saves the user and rebuilds the list. onCreateView must have set up the recycler view before
 * updateUI runs, because updateUI attaches the adapter to it.
 */
package valnovex.phototracker.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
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

public class RestoreHideTracksListFragment extends BaseFragment {

    /**
     * Assigned in onCreateView and used by updateUI to attach the adapter.
     */
    private RecyclerView mRestoreHideTracksRecyclerView;
    /**
     * Null until the first updateUI call, then kept for the fragment's lifetime and only refilled.
     */
    private RestoreHideTracksListAdapter mAdapter;

    public static RestoreHideTracksListFragment newInstance() {
        return new RestoreHideTracksListFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore_hide_tracks_list, container, false);

        Toolbar toolbar = (Toolbar)view.findViewById(R.id.restore_hide_tracks_toolbar);
        // The cast requires the host to be an AppCompatActivity, because the toolbar is installed
        // as its support action bar.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(R.string.app_restore_hide_tracks_title);
        // Up navigation closes the whole host activity instead of popping a fragment.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        mRestoreHideTracksRecyclerView = (RecyclerView) view.findViewById(R.id.restore_hide_tracks_recycler_view);
        mRestoreHideTracksRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The divider uses the custom small drawable instead of the platform default.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRestoreHideTracksRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext(), R.drawable.custom_divider_small));
        mRestoreHideTracksRecyclerView.addItemDecoration(dividerItemDecoration);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from the database each time the fragment resumes, so it reflects
        // changes made while it was paused.
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateUI() {
        // The adapter is built and attached only once; later calls only reload its data.
        if(mAdapter == null) {
            // create adapter and set to recycler view
            mAdapter = new RestoreHideTracksListAdapter();
            mRestoreHideTracksRecyclerView.setAdapter(mAdapter);
        }
        reloadListHolder();
    }

    private void reloadListHolder() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        // With no current user the method returns early, so the adapter keeps its previous list,
        // or shows zero rows if it never received one.
        if(Utils.isNull(currentUser))
            return;

        // get hidden tracks of the current user from db
        List<Track> trackList = currentUser.getHiddenTracks(TrackDbHelper.get(getContext())
                .getFeedTracks(null, Settings.TrackPeriodTypes.ALL, null));
        mAdapter.setTracks(trackList);
        // refresh ui
        mAdapter.notifyDataSetChanged();
    }


    private class RestoreHideTracksListAdapter extends RecyclerView.Adapter<RestoreHideTracksListHolder> {

        private List<Track> mTracks;

        public RestoreHideTracksListAdapter() {
        }

        @Override
        public int getItemCount() {
            // Before the first setTracks call the list is null and the recycler shows no rows.
            if(Utils.isNull(mTracks)) {
                return 0;
            }
            return mTracks.size();
        }

        @Override
        public void onBindViewHolder(RestoreHideTracksListHolder trackListHolder, int position) {
            Track track = mTracks.get(position);
            // Bind track to UI
            trackListHolder.bindTrack(track, this);
        }

        @Override
        public RestoreHideTracksListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(R.layout.list_item_restore_hide_track, parent, false);
            return new RestoreHideTracksListHolder(view);
        }

        /**
         * Stores the reference as given; the caller must call notifyDataSetChanged afterwards.
         */
        public void setTracks(List<Track> tracks) {
            mTracks = tracks;
        }
    }

    private class RestoreHideTracksListHolder extends RecyclerView.ViewHolder {

        private CircleImageView mAvatarImageView;
        private TextView mUserNameTextView;
        private TextView mTrackDescriptionTextView;
        private Button mRestoreTrackButton;

        // data
        Track mTrack;
        /**
         * Set by bindTrack along with mTrack and replaced whenever the holder is recycled for
         * another row.
         */
        RestoreHideTracksListAdapter mAdapter;

        public RestoreHideTracksListHolder(View itemView) {
            super(itemView);

            mAvatarImageView = (CircleImageView) itemView.findViewById(R.id.list_item_avatar_image_view);
            // The avatar and the name open the same user info screen.
            mAvatarImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });
            mUserNameTextView = (TextView) itemView.findViewById(R.id.list_item_track_user_text_view);
            mUserNameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUserInfo();
                }
            });
            mTrackDescriptionTextView = (TextView) itemView.findViewById(R.id.list_item_track_description_text_view);
            mRestoreTrackButton = (Button) itemView.findViewById(R.id.list_item_restore_hide_tracks_button);
            mRestoreTrackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The user is read fresh from CurrentUser on each click instead of being
                    // cached in the holder.
                    User currentUser = CurrentUser.get(getContext()).getCurrentUser();
                    if(Utils.isNull(currentUser))
                        return;

                    // Removes the track from the user's hidden set, saves the user, then reloads
                    // so the restored track drops out of this list.
                    currentUser.removeHideTrack(mTrack.getUUID());
                    CurrentUser.get(getContext()).saveCurrentUser(currentUser);
                    reloadListHolder();
                }
            });
        }

        private void showUserInfo() {
            // Guards against a tap that arrives before bindTrack has set a track.
            if(Utils.isNull(mTrack))
                return;

            UserDbHelper userDbHelper = UserDbHelper.get(getContext());
            // The track's owner is looked up by the user UUID stored on the track.
            User user = userDbHelper.getUserById(mTrack.getUserUUID());

            Intent i = UserInfoActivity.newIntent(user, getContext());
            startActivity(i);
        }

        public void bindTrack(Track track, RestoreHideTracksListAdapter adapter) {
            mTrack = track;
            mAdapter = adapter;

            UserDbHelper userDbHelper = UserDbHelper.get(getContext());
            // The owner is fetched from the user database on every bind, not cached between rows.
            User user = userDbHelper.getUserById(mTrack.getUserUUID());
            mAvatarImageView.setImageBitmap(UserAvatarHelper.getAvatarImage(user, getContext()));
            // StringUtils.coalesce receives the full name first and the short name second.
            mUserNameTextView.setText(StringUtils.coalesce(user.getFullName(), user.getName()));

            // Builds a two-line text: start date and time, then distance with its unit and
            // duration with its label. A third line holds the comment when it is not null, and the
            // empty string is appended otherwise.
            String descr = mTrack.getStartDateFormatted() + " " + mTrack.getStartTimeShortFormatted() + "\n" +
                    TrackUtils.getDistanceFormatted(mTrack, getContext()) + " " +
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()) + ". " +
                    mTrack.getDurationTimeFormatted() + " " + getString(R.string.duration) + "." +
                    ((!Utils.isNull(track.getComment())) ? "\n" + track.getComment() : StringUtils.EMPTY_STRING);
            mTrackDescriptionTextView.setText(descr);
        }
    }

}
