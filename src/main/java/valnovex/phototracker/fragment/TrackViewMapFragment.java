/*
 * Shows one stored track on a map in TRACK_VIEW mode, with the read-only flag passed on to map
 * creation. onCreate reads the UUID and flag from the arguments. Once the map child is attached,
 * the track is read from the database on a new background thread and passed to the child's
 * setTrack from that thread.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.Utils;

public class TrackViewMapFragment extends BaseMapContainerFragment {

    /**
     * Public argument keys, read back in onCreate.
     */
    public final static String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    public final static String EXTRA_READONLY_MODE = "EXTRA_READONLY_MODE";

    /**
     * onCompleted is invoked on the worker thread started by readTrackObject, not on the UI
     * thread.
     */
    public interface OnReadTrackObject {
        void onCompleted(Track sourceTrack);
    }

    private UUID mTrackUUID;
    private boolean mReadOnly;

    public static TrackViewMapFragment newInstance(UUID trackUUID, boolean readOnly) {
        Bundle args = new Bundle();
        TrackViewMapFragment fragment = new TrackViewMapFragment();
        args.putSerializable(EXTRA_TRACK_UUID, trackUUID);
        args.putBoolean(EXTRA_READONLY_MODE, readOnly);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns without starting a thread when there are no arguments, and the thread skips the read
     * when mTrackUUID is null; in both cases the callback never fires.
     */
    private void readTrackObject(final OnReadTrackObject onReadTrackObject) {
        if (Utils.isNull(getArguments()))
            return;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isNull(mTrackUUID)) {
                    TrackDbHelper trackHelper = TrackDbHelper.get(getContext());
                    // The result is delivered directly from the worker thread.
                    onReadTrackObject.onCompleted(trackHelper.getTrack(mTrackUUID));
                }
            }
        });
        thread.start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mTrackUUID stays null and mReadOnly stays false.
        if (Utils.isNull(getArguments()))
            return;
        mTrackUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);
        mReadOnly = getArguments().getBoolean(EXTRA_READONLY_MODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_map_view, container, false);
        // mReadOnly from the arguments decides whether the map child is created read-only.
        reCreateAndAttachMapFragment(MapModes.TRACK_VIEW, mReadOnly, new onReCreateMapCallback() {
            @Override
            public void onComplete(Fragment mapContainerFragment) {
                // The child is cast to MapBaseFragment, and its setTrack runs on the worker
                // thread.
                readTrackObject(new OnReadTrackObject() {
                    @Override
                    public void onCompleted(Track sourceTrack) {
                        ((MapBaseFragment)mapContainerFragment).setTrack(sourceTrack);
                    }
                });

            }

        });
        return v;
    }

}
