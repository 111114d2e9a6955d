/*
 * A dialog with one tappable frame for each track type it offers: walk, run, bike, ski, car, train
 * and other. Tapping a frame sends the chosen Track.TrackTypes value to the target fragment by
 * calling its onActivityResult with RESULT_OK and the target request code, then dismisses. The
 * close button and the cancel frame dismiss without sending anything.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import valnovex.phototracker.R;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.Utils;

public class TrackTypesDialogFragment extends BaseDialogFragment {

    /**
     * Key under which the chosen enum value is stored as a Serializable in the result intent's
     * extras.
     */
    public final static String TRACK_TYPE = "TrackType";

    /**
     * Binds a layout frame to one fixed type; trackType is final so the listener can capture it.
     */
    private void addOnClickListener(int frameId, final Track.TrackTypes trackType, View view) {
        ViewGroup frame = (ViewGroup) view.findViewById(frameId);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTrackTypeAndDismiss(trackType);
            }
        });
    }

    private void selectTrackTypeAndDismiss(Track.TrackTypes trackType) {
        // Without a target fragment nothing is sent, and the dialog stays open.
        if (Utils.isNull(getTargetFragment()))
            return;

        Bundle bundle = new Bundle();
        bundle.putSerializable(TRACK_TYPE, trackType);
        Intent intent = new Intent().putExtras(bundle);
        // The result is delivered by calling the target directly; the receiver reads TRACK_TYPE
        // from the intent extras.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_types, container, false);
        addOnClickListener(R.id.walk_frame, Track.TrackTypes.WALK_TRACK_TYPE, v);
        addOnClickListener(R.id.run_frame, Track.TrackTypes.RUN_TRACK_TYPE, v);
        addOnClickListener(R.id.bike_frame, Track.TrackTypes.BIKE_TRACK_TYPE, v);
        addOnClickListener(R.id.ski_frame, Track.TrackTypes.SKI_TRACK_TYPE, v);
        addOnClickListener(R.id.car_frame, Track.TrackTypes.CAR_TRACK_TYPE, v);
        addOnClickListener(R.id.train_frame, Track.TrackTypes.TRAIN_TRACK_TYPE, v);
        addOnClickListener(R.id.other_frame, Track.TrackTypes.OTHER_TRACK_TYPE, v);

        ImageButton close_button = (ImageButton) v.findViewById(R.id.close_button);
        // Raises the close button above its siblings in z-order, so overlapping frames do not
        // cover it.
        close_button.bringToFront();
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Cancelling delivers no result, so the target's onActivityResult is never called.
        ViewGroup cancel_frame = (ViewGroup) v.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

}
