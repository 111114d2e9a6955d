/*
 * Dialog that lets the user pick metric units or miles and sends the choice back to the target
 * fragment. Each unit has an image button and a description text, and tapping either one calls
 * selectDistanceUnitsAndDismiss with that unit. That method packs the unit into an Intent,
 * delivers it as RESULT_OK under the target request code, and closes the dialog.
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
import valnovex.phototracker.Settings;

/**
 * List of distance units.
 * The selected unit is returned to the target fragment through onActivityResult.
 */
public class DistanceUnitsDialogFragment extends valnovex.phototracker.utils.BaseDialogFragment {
    /**
     * Extras key under which the chosen Settings.DistanceUnits value is stored as a Serializable.
     * The receiver must read it back with this same key.
     */
    public static final String DISTANCE_UNITS = "DistanceUnits";

    private ImageButton mMetricsButton;
    private TextView mMetricsTextView;
    private ImageButton mMilesButton;
    private TextView mMilesTextView;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_distance_units, container, false);

        mMetricsButton = v.findViewById(R.id.metrics_button);
        mMetricsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.METRICS);
            }
        });

        mMetricsTextView = v.findViewById(R.id.metrics_description_text_view);
        mMetricsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.METRICS);
            }
        });

        mMilesButton = v.findViewById(R.id.miles_button);
        mMilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.MILES);
            }
        });

        mMilesTextView = v.findViewById(R.id.miles_description_text_view);
        mMilesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDistanceUnitsAndDismiss(Settings.DistanceUnits.MILES);
            }
        });

        return v;
    }

    private void selectDistanceUnitsAndDismiss(Settings.DistanceUnits distanceUnit) {
        Bundle result = new Bundle();
        result.putSerializable(DISTANCE_UNITS, distanceUnit);
        Intent data = new Intent().putExtras(result);
        // The result goes straight to the target's onActivityResult with the request code given
        // when the target was set, so the receiver recognises this dialog's result by that code.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        // Dismissed only after the result has been delivered.
        dismiss();
    }
}
