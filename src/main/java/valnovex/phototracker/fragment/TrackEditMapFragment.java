/*
 * Hosts a map child fragment in track-points-editor mode for one stored track, loads that track
 * from the database by the UUID in its arguments, and shows a move-point confirm bar and a
 * save/cancel bar over it. The child reports edits through an OnMapSupportEditTrackPointsCallback:
 * entering move mode shows the confirm bar, and a changed track is kept in mTrack and shows the
 * save bar. Save recalculates the track's totals and times, writes it with TrackDbHelper and
 * reloads the map. Cancel only reloads the stored copy into the map. mTrackChanged links these
 * handlers to onBackPressed, which blocks leaving while edits are unsaved.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class TrackEditMapFragment extends BaseMapContainerFragment {

    /**
     * Private argument key for the track UUID; the string equals TrackViewMapFragment's public key
     * of the same name.
     */
    private final static String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";

    private Track mTrack;
    /**
     * Set to true only inside the UI-thread runnable of onTrackPointsChangedUI, and cleared by
     * clearTrackChangedStateUI; onBackPressed reads it.
     */
    private boolean mTrackChanged = false;

    /**
     * Stays null until the reCreateAndAttachMapFragment callback runs; readAndAssignTrack checks
     * for null, but the move-point button handlers cast it directly.
     */
    private Fragment mMapContainerFragment;
    private Button save_button;
    private Button cancel_button;

    private Button move_point_confirm_button;
    private Button move_point_confirm_cancel_button;
    private ViewGroup save_confirm_frame;
    private ViewGroup move_point_confirm_frame;


    /**
     * Only hides the bar; the map's move state is ended separately through commit or rollback on
     * the child, or by reloading the track.
     */
    private void clearEnterMoveTrackPointModeUI() {
       move_point_confirm_frame.setVisibility(View.GONE);
    }

    /**
     * Hides the save bar and resets the flag together, so back navigation is let through again.
     */
    private void clearTrackChangedStateUI() {
        save_confirm_frame.setVisibility(View.GONE);
        mTrackChanged = false;
    }

    /**
     * The UUID is stored as a Serializable; readTrackObject reads it back under the same key.
     */
    public static TrackEditMapFragment newInstance(UUID trackUUID) {
        Bundle args = new Bundle();
        TrackEditMapFragment fragment = new TrackEditMapFragment();
        args.putSerializable(EXTRA_TRACK_UUID, trackUUID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Waits for an attached activity through getAvailableActivity and posts the visibility change
     * with runOnUiThread, so the view is only touched on the UI thread.
     */
    private void onEnterMoveTrackPointModeUI() {

        getAvailableActivity(new ActivityEnabledListener(){

            @Override
            public void onActivityEnabled(FragmentActivity fragmentActivity) {

                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        move_point_confirm_frame.setVisibility(View.VISIBLE);
                    }
                });

            }
        });

    }

    /**
     * Same pattern as onEnterMoveTrackPointModeUI; the flag is set inside the runnable, so it
     * changes in the same UI-thread step as the bar's visibility.
     */
    private void onTrackPointsChangedUI() {

        getAvailableActivity(new ActivityEnabledListener(){

            @Override
            public void onActivityEnabled(FragmentActivity fragmentActivity) {

                fragmentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        save_confirm_frame.setVisibility(View.VISIBLE);
                        mTrackChanged = true;
                    }
                });

            }
        });

    }

    /**
     * Each call reads a fresh copy from the database and hands it to the map, registers the edit
     * callback again, then asks the map to redraw. It does nothing when no map is attached or the
     * map does not implement MapSupport. mTrack is not changed here.
     */
    private void readAndAssignTrack() {

        if (!Utils.isNull(mMapContainerFragment)) {
            if (mMapContainerFragment instanceof MapSupport) {
                ((MapSupport)mMapContainerFragment).setTrack( readTrackObject() );
                ((MapSupport)mMapContainerFragment).setMapSupportEditTrackPointsCallback(new OnMapSupportEditTrackPointsCallback() {
                    @Override
                    public void onEnterMoveTrackPointMode() {
                        onEnterMoveTrackPointModeUI();
                    }

                    @Override
                    public void onTrackChanged(Track track) {
                        // Keeps the edited track, so saveTrack writes exactly what the map
                        // changed.
                        setTrack(track);
                        onTrackPointsChangedUI();
                    }
                });
                ((MapSupport)mMapContainerFragment).updateContentUI();
            }
        }
    }

    /**
     * Returns null when there are no arguments or no UUID; otherwise it returns whatever
     * TrackDbHelper.getTrack gives for that id. The read runs on the calling thread.
     */
    private Track readTrackObject() {
        if (Utils.isNull(getArguments()))
            return null;
        UUID trackId = (UUID)getArguments().getSerializable(EXTRA_TRACK_UUID);
        if (!Utils.isNull(trackId)) {
            TrackDbHelper trackHelper = TrackDbHelper.get(getContext());
            return trackHelper.getTrack(trackId);
        }
        return null;
    }

    /**
     * Skipped when there is no track or getContext is null. Totals and start and end times are
     * recalculated before update, so the stored summary matches the edited points. The map is then
     * reloaded from the database.
     */
    private void saveTrack() {
        if (Utils.isNull(getTrack()) || Utils.isNull(getContext()))
            return;
        getTrack().recalculateTotals();
        getTrack().recalcStartTime();
        getTrack().recalcEndTime();
        TrackDbHelper trackHelper = TrackDbHelper.get(getContext());
        trackHelper.update(getTrack());
        setActivityResultOK();
        readAndAssignTrack();
    }

    public Track getTrack() {
        return mTrack;
    }

    public boolean isTrackChanged() {
        return mTrackChanged;
    }

    @Override
    public boolean onBackPressed() {
        // While edits are unsaved, the save bar blinks and false is returned instead of delegating
        // to the base class, so the press is not passed on.
        if (isTrackChanged()) {
            UIUtils.blink(save_confirm_frame);
            return false;
        }
        return super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The track is loaded once here, before super.onCreate; later values come only from the
        // map's onTrackChanged.
        mTrack = readTrackObject();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_track_edit_map, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        move_point_confirm_frame = (ViewGroup) v.findViewById(R.id.move_point_confirm_frame);
        move_point_confirm_button = (Button) v.findViewById(R.id.move_point_confirm_button);
        // Commits the move on the child, then hides the bar; the cast assumes the map has already
        // been attached.
        move_point_confirm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapSupport) mMapContainerFragment).commitMoveTrackPointMode();
                clearEnterMoveTrackPointModeUI();
            }
        });
        move_point_confirm_cancel_button = (Button) v.findViewById(R.id.move_point_confirm_cancel_button);
        move_point_confirm_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MapSupport) mMapContainerFragment).rollbackMoveTrackPointMode();
                clearEnterMoveTrackPointModeUI();
            }
        });

        save_confirm_frame = (ViewGroup) v.findViewById(R.id.save_confirm_frame);
        save_button = (Button) v.findViewById(R.id.save_button);
        save_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTrack();
                // saveTrack already ends with readAndAssignTrack, so a save reloads the map twice.
                readAndAssignTrack();
                clearTrackChangedStateUI();
                clearEnterMoveTrackPointModeUI();
            }
        });
        cancel_button = (Button) v.findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel discards the map's edits by reloading the stored track; mTrack keeps the
                // last edited object until the next onTrackChanged.
                readAndAssignTrack();
                clearTrackChangedStateUI();
                clearEnterMoveTrackPointModeUI();
            }
        });
        clearEnterMoveTrackPointModeUI();


        // Editable (not read-only) map. The callback stores the child and then loads the track
        // into it, because readAndAssignTrack needs mMapContainerFragment set.
        reCreateAndAttachMapFragment(MapModes.TRACK_POINTS_EDITOR, false, new onReCreateMapCallback() {
            @Override
            public void onComplete(Fragment mapContainerFragment) {
                mMapContainerFragment = mapContainerFragment;
                readAndAssignTrack();
            }

        });
        // The view starts with the save bar hidden and no pending changes.
        clearTrackChangedStateUI();


        return v;
    }

    public void setTrack(Track track) {
        mTrack = track;
    }


}
