/*
 * Dialog offering two x-axis choices, time and distance, each pickable through its image button or
 * its description text. A pick is stored as a serializable XAxisTypes under X_AXIS_TYPE in an
 * Intent. That Intent is passed straight to the target fragment's onActivityResult with RESULT_OK,
 * and then the dialog dismisses. The distance description is formatted with one of two unit
 * strings chosen by MetricsUtils.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.MetricsUtils;

/**
 * Dialog to pick an x axis type.
 */
public class XAxisTypesDialogFragment extends BaseDialogFragment {
    /**
     * Result key; the receiver reads the XAxisTypes value stored under it.
     */
    public static final String X_AXIS_TYPE = "XAxisType";

    private ImageButton mTimeButton;
    private TextView mTimeTextView;
    private ImageButton mDistanceButton;
    private TextView mDistanceTextView;

    public enum XAxisTypes
    {
        /**
         * Fixed numbers that fromInteger maps back to constants.
         */
        TIME(0), DISTANCE(1);

        private final int value;

        XAxisTypes(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }

        /**
         * 0 gives TIME, 1 gives DISTANCE and any other number gives null. A null argument throws
         * NullPointerException when the switch unboxes it.
         */
        public static XAxisTypes fromInteger(Integer value) {
            switch(value) {
                case 0:
                    return TIME;
                case 1:
                    return DISTANCE;
            }
            return null;
        }
    }

    /**
     * Sends X axis type pick back to the calling fragment.
     */
    private void selectAxisTypeAndDismiss(XAxisTypes axisType) {
        // Requires a target fragment. The result is delivered synchronously, before dismiss()
        // runs.
        Bundle extras = new Bundle();
        extras.putSerializable(X_AXIS_TYPE, axisType);
        Intent intent = new Intent().putExtras(extras);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_x_axis_types, container, false);

        mTimeButton = (ImageButton) v.findViewById(R.id.time_button);
        mTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAxisTypeAndDismiss(XAxisTypes.TIME);
            }
        });

        mTimeTextView = (TextView) v.findViewById(R.id.time_description_text_view);
        mTimeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAxisTypeAndDismiss(XAxisTypes.TIME);
            }
        });

        mDistanceButton = (ImageButton) v.findViewById(R.id.distance_button);
        mDistanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAxisTypeAndDismiss(XAxisTypes.DISTANCE);
            }
        });

        mDistanceTextView = (TextView) v.findViewById(R.id.distance_description_text_view);
        // The description gets a unit string that MetricsUtils picks from the two resources given.
        mDistanceTextView.setText(getString(R.string.x_axis_chat_distance,
                MetricsUtils.getStringMetrics(R.string.distance_full_miles_2, R.string.distance_full_metrics_2, getContext()) ));
        mDistanceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectAxisTypeAndDismiss(XAxisTypes.DISTANCE);
            }
        });

        return v;
    }
}
