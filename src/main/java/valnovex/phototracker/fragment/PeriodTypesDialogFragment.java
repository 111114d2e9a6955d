/*
 * Dialog that offers a fixed list of track period types and reports the one tapped. Each row's
 * click handler passes its TrackPeriodTypes value to selectPeriodTypeAndDismiss. That method puts
 * the value in an Intent under PERIOD_TYPE, delivers it with RESULT_OK to the target fragment, to
 * the callback set by setTargetActivity, or to both, and then closes the dialog. The close button
 * and the cancel frame just dismiss, so no receiver is told anything in that case.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.ActivityResultFinished;
import valnovex.phototracker.utils.Utils;

/**
 * The fragment with the list of the date period types
 *
 */
@Deprecated
public class PeriodTypesDialogFragment extends DialogFragment {
    /**
     * Extras key for the chosen TrackPeriodTypes, stored as a Serializable; receivers read it back
     * with the same key.
     */
    public static final String PERIOD_TYPE = "PeriodType";

    /**
     * Optional second receiver with its own request code, independent of the target fragment and
     * its target request code.
     */
    private ActivityResultFinished mCallback;
    private int mRequestCode;

    /**
     * Each receiver that is set is notified, with its own request code; if neither is set, the
     * choice goes nowhere but the dialog still closes.
     */
    private void selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes periodType){
        Bundle extData = new Bundle();
        extData.putSerializable(PERIOD_TYPE, periodType);
        Intent intent = new Intent().putExtras(extData);

        int resultCode = Activity.RESULT_OK;

        // onActivityResult is called directly on the target, so it runs synchronously before
        // dismiss.
        if(!Utils.isNull(getTargetFragment())){
            getTargetFragment().onActivityResult(getTargetRequestCode(), resultCode, intent);
        }
        if(!Utils.isNull(mCallback)){
            mCallback.onCompletedActivityResult(mRequestCode, resultCode, intent);
        }
        this.dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_period_types, container, false);

        ImageButton close_button = (ImageButton) v.findViewById(R.id.close_button);
        // Dismissing here sends no result at all, not even RESULT_CANCELED, so receivers must not
        // wait for one.
        close_button.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        PeriodTypesDialogFragment.this.dismiss();
                    }
                }
        );

        ViewGroup cancel_frame = (ViewGroup) v.findViewById(R.id.cancel_frame);
        cancel_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        PeriodTypesDialogFragment.this.dismiss();
                    }
                }
        );

        ViewGroup all_date_frame = (ViewGroup) v.findViewById(R.id.calendar_all_frame);
        all_date_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.ALL);
                    }
                }

        );

        ViewGroup favorite_date_frame = (ViewGroup) v.findViewById(R.id.calendar_favorite_frame);
        favorite_date_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.FAVORITES);
                    }
                }

        );

        // Row ids map to values as follows: calendar_7_frame gives WEEK, calendar_31_frame gives
        // MONTH, calendar_31_3_frame gives QUARTER; the other rows match their names.
        ViewGroup week_date_frame = (ViewGroup) v.findViewById(R.id.calendar_7_frame);
        week_date_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.WEEK);
                    }
                }

        );

        ViewGroup month_date_frame = (ViewGroup) v.findViewById(R.id.calendar_31_frame);
        month_date_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.MONTH);
                    }
                }

        );

        ViewGroup quarter_date_frame = (ViewGroup) v.findViewById(R.id.calendar_31_3_frame);
        quarter_date_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.QUARTER);
                    }
                }

        );

        ViewGroup half_year_date_frame = (ViewGroup) v.findViewById(R.id.calendar_half_year_frame);
        half_year_date_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.HALF_YEAR);
                    }
                }

        );

        ViewGroup year_date_frame = (ViewGroup) v.findViewById(R.id.calendar_year_frame);
        year_date_frame.setOnClickListener(
                new View.OnClickListener(){

                    @Override
                    public void onClick(View view) {
                        selectPeriodTypeAndDismiss(Settings.TrackPeriodTypes.YEAR);
                    }
                }

        );

        return v;
    }

    /**
     * Must be called before a row is tapped for this receiver to get the result; the request code
     * is passed back unchanged, and a later call replaces both values.
     */
    public void setTargetActivity(ActivityResultFinished callback, int requestCode){
        mCallback = callback;
        mRequestCode = requestCode;
    }

}
