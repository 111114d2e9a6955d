/*
 * Shows one stored track as five stacked line charts (altitude, speed, pace, heart rate and
 * cadence), plotted against either distance or elapsed time as chosen in Settings. onCreateView
 * binds the views, hides every chart frame, wires the collapse toggles, shared highlighting and
 * coupled gestures, then calls reloadDataAndUpdateUI. That method loads the Track on a new thread
 * only while mTrack is still null, then posts updateChartsUI through runOnUiThread. updateChartsUI
 * builds all five data sets in one pass over the points, after which the frames are revealed; the
 * heart rate and cadence frames appear only when some point carries a positive value. Tapping a
 * point in any chart highlights that x in all five and fills the current-value labels, and
 * choosing a new axis type through the dialog stores it and rebuilds the charts.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.CoupleChartGestureListener;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.HourAxisValueFormatter;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The chart, frame and label fields are bound in onCreateView, and the chart-building and label
 * methods dereference them without null checks, so those methods must not run before onCreateView.
 */
@SuppressWarnings("UnnecessaryLocalVariable")
public class TrackChartFragment extends BaseFragment{
	//	region Properties

	private static final String EXTRA_TRACK_UUID = "phototracker.track_uuid";
	/**
	 * Log tag shared by the two error paths, the loader thread's catch and the catch in
	 * updateChartsUI.
	 */
	private static final String TAG = "PhotoTracker";
	//	endregion

	//	region Variables
    private static final int REQUEST_X_AXIS_TYPE = 1;
	/**
	 * Shows a clock icon for the time axis and a ruler icon for the distance axis, picked in
	 * updateXAxisTypeImage from the stored setting.
	 */
	private ImageView x_axis_image_view;
	/**
	 * All five charts get x values on the same scale from the same loop, which is why one chart's
	 * Highlight can be handed to the other four.
	 */
	private LineChart altitude_chart_view;
	private LineChart speed_chart_view;
	private LineChart pace_chart_view;
	private LineChart hr_chart_view;
	private LineChart cad_chart_view;
	/**
	 * Loaded on the first reload from the UUID in the arguments and then kept, so later reloads,
	 * such as the one after an axis-type change, rebuild from it without calling TrackDbHelper
	 * again. If it is still null after the lookup, the charts are cleared instead of built.
	 */
	private Track mTrack;
	private SwipeRefreshLayout swipe_refresh_layout;
	/**
	 * Most recent loader thread. A new reload interrupts it if it is still alive and replaces it,
	 * and the loader checks its interrupt flag after the lookup so that a superseded load does not
	 * go on to touch the charts.
	 */
	private Thread mLoadingThread;
	/**
	 * Title labels show the highlighted x position, formatted as a duration or a distance; all
	 * five receive the same string in updateCurrentValuesUI.
	 */
	private TextView altitude_current_title_text_view;
	private TextView speed_current_title_text_view;
	private TextView pace_current_title_text_view;
	private TextView hr_current_title_text_view;
	private TextView cad_current_title_text_view;
	/**
	 * Value labels show each chart's y value at the highlighted x, or stay empty when that chart
	 * yields no entry for the highlight.
	 */
	private TextView altitude_current_text_view;
	private TextView speed_current_text_view;
	private TextView pace_current_text_view;
	private TextView hr_current_text_view;
	private TextView cad_current_text_view;
	/**
	 * Tappable area that opens XAxisTypesDialogFragment; the choice comes back through
	 * onActivityResult.
	 */
	private ViewGroup x_axis_frame;
	/**
	 * Header area of each chart; tapping it flips the matching expand image and shows or hides the
	 * inner frame.
	 */
	private ViewGroup altitude_chart_frame;
	private ViewGroup speed_chart_frame;
	private ViewGroup pace_chart_frame;
	private ViewGroup hr_chart_frame;
	private ViewGroup cad_chart_frame;
	/**
	 * Whole block of each chart. All five are hidden in onCreateView and revealed only after
	 * updateChartsUI completes without throwing; hr and cad are revealed only when their flags are
	 * set.
	 */
	private ViewGroup altitude_outer_frame_view;
	private ViewGroup speed_outer_frame_view;
	private ViewGroup pace_outer_frame_view;
	private ViewGroup hr_outer_frame_view;
	private ViewGroup cad_outer_frame_view;
	/**
	 * The selected state of these images stands for "expanded": each click handler flips it and
	 * then sets the inner frame's visibility to match.
	 */
	private ImageView altitude_expand_image_view;
	private ImageView speed_expand_image_view;
	private ImageView pace_expand_image_view;
	private ImageView hr_expand_image_view;
	private ImageView cad_expand_image_view;
	// minimal segment duration (in hours) for averaging speed and pace
	private final static double TIME_AVERAGE_SPEED = 0.01111111111111111;
	/**
	 * Reset to false at the start of each build and set to true when any point has a heart rate
	 * above 0. It decides only whether the heart-rate frame is shown, because zero values are
	 * still plotted.
	 */
	private boolean mHrDataExists;
	/**
	 * Same rule as mHrDataExists, applied to cadence values and the cadence frame.
	 */
	private boolean mCadDataExists;
	/**
	 * Inner frames hold the chart and its labels; they are the part that collapses when a header
	 * is tapped, while the header itself stays visible.
	 */
	private ViewGroup altitude_inner_frame_view;
	private ViewGroup speed_inner_frame_view;
	private ViewGroup pace_inner_frame_view;
	private ViewGroup hr_inner_frame_view;
	private ViewGroup cad_inner_frame_view;
	//	endregion

	//	region Factory method
	public static TrackChartFragment newInstance(UUID trackUUID) {
		// The UUID travels as a Serializable under EXTRA_TRACK_UUID, and reloadDataAndUpdateUI
		// reads it back with getSerializable when mTrack is null.
		Bundle args = new Bundle();
		args.putSerializable(EXTRA_TRACK_UUID, trackUUID);

		TrackChartFragment fragment = new TrackChartFragment();
		fragment.setArguments(args);
		return fragment;
	}
	//	endregion

	private void reloadDataAndUpdateUI(){
		// Turns the spinner on for loads started from code, such as the first load or an axis
		// change; a pull-to-refresh has already turned it on, so it is left alone then.
		if(!Utils.isNull(swipe_refresh_layout)) {
			if (!swipe_refresh_layout.isRefreshing()) {
				setRefreshingOnUiThread(swipe_refresh_layout, true);
			}
		}

		// Only a live thread is interrupted; a finished one is simply replaced by the assignment
		// below.
		if(!Utils.isNull(mLoadingThread)){
			if(mLoadingThread.isAlive()){
				mLoadingThread.interrupt();
				mLoadingThread = null;
			}
		}

        // Captures the fragment so the anonymous Runnables can call its context and runOnUiThread
        // without relying on the implicit outer reference.
        final TrackChartFragment thisFragment = this;
		mLoadingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The database lookup happens only while mTrack is null and arguments exist; a
                    // fragment created without newInstance keeps mTrack null and falls into the
                    // cleared-charts branch below.
                    if(Utils.isNull(mTrack)){
                        if(!Utils.isNull(getArguments())) {
                            UUID trackUUID = (UUID) getArguments().getSerializable(EXTRA_TRACK_UUID);
                            mTrack = (TrackDbHelper.get(thisFragment.getContext())).getTrack(trackUUID);
                        }
                    }
                    // A load replaced by a newer one stops here and leaves the charts to it.
                    if(Thread.currentThread().isInterrupted()){
                        return;
                    }
                    // A missing track or one with no points clears all five charts and stops the
                    // spinner, leaving every frame hidden as onCreateView left it.
                    if(Utils.isNull(mTrack) || ListUtils.isEmpty(mTrack.getTrackData())){
                        thisFragment.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                altitude_chart_view.clear();
                                speed_chart_view.clear();
                                pace_chart_view.clear();
                                hr_chart_view.clear();
                                cad_chart_view.clear();
                                UIUtils.setRefreshing(swipe_refresh_layout, false);
                            }
                        });
                        return;
                    }

                    thisFragment.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A failure inside updateChartsUI arrives here as the RuntimeException
                            // it throws; the spinner stops and the return skips the visibility
                            // changes, so the frames stay hidden.
                            try {
                                updateChartsUI();
                            } catch(Exception ex) {
                                UIUtils.setRefreshing(swipe_refresh_layout, false);
                                return;
                            }
                            // Altitude, speed and pace are always shown once built; hr and cad
                            // depend on the flags updateChartsUI set during its pass over the
                            // points.
                            setVisibility(altitude_outer_frame_view, true);
                            setVisibility(speed_outer_frame_view, true);
                            setVisibility(pace_outer_frame_view, true);
                            setVisibility(hr_outer_frame_view, isHrDataExists());
                            setVisibility(cad_outer_frame_view, isCadDataExists());

                            UIUtils.setRefreshing(swipe_refresh_layout, false);
                        }
                    });
                } catch(Exception ex) {
                    // Catches failures on the loader thread itself, such as an exception from the
                    // track lookup, and logs the message with the stack trace.
                    Log.e(TAG, "reloadDataAndUpdateUI: " + ex.getMessage() +
                            "\n" + Debug.getStackTrace(ex));
                }
            }
        });
		mLoadingThread.start();
	}

	/**
	 * Builds altitude, heart-rate and cadence entries point by point, and speed and pace as
	 * segment averages, in a single loop over mTrack's points. It then configures the axes, sets
	 * the data and resets the zoom. It must run on the UI thread because it changes chart views,
	 * and mTrack must hold at least one point. Any exception is logged and rethrown as a
	 * RuntimeException.
	 */
	private void updateChartsUI(){
        try {
            // Gives every left axis the same fixed width of 35 so the five plot areas start at the
            // same horizontal offset and the stacked charts line up.
            YAxis altitudeAxis = altitude_chart_view.getAxisLeft();
            altitudeAxis.setMaxWidth(35);
            altitudeAxis.setMinWidth(35);
            YAxis speedAxis = speed_chart_view.getAxisLeft();
            speedAxis.setMaxWidth(35);
            speedAxis.setMinWidth(35);
            YAxis paceAxis = pace_chart_view.getAxisLeft();
            paceAxis.setMaxWidth(35);
            paceAxis.setMinWidth(35);
            YAxis hrAxis = hr_chart_view.getAxisLeft();
            hrAxis.setMaxWidth(35);
            hrAxis.setMinWidth(35);
            YAxis cadAxis = cad_chart_view.getAxisLeft();
            cadAxis.setMaxWidth(35);
            cadAxis.setMinWidth(35);

            // Final entry lists, one per chart; each non-null point adds exactly one entry to
            // every list, so all five share the same x values.
            ArrayList<Entry> altitude_entries = new ArrayList<Entry>();
            ArrayList<Entry> speed_entries = new ArrayList<Entry>();
            ArrayList<Entry> pace_entries = new ArrayList<Entry>();
            ArrayList<Entry> hr_entries = new ArrayList<Entry>();
            ArrayList<Entry> cad_entries = new ArrayList<Entry>();

            // Pending speed and pace entries for the current averaging segment. They hold a y of 0
            // until the segment closes and its average is written into all of them.
            ArrayList<Entry> speed_segment_entries = new ArrayList<Entry>();
            ArrayList<Entry> pace_segment_entries = new ArrayList<Entry>();
            // Running distance from the first point, converted with MetricsUtils.toMiles; it is
            // the x value in distance mode. The two segment sums below reset each time a segment
            // closes.
            float totalDistanceInMiles = 0f;
            float durationInHoursForSegmentAverage = 0f;
            float distanceInMilesForSegmentAverage = 0f;

            // The previous point starts as the first non-null point. The first iteration therefore adds
            // zero distance and zero duration, and it lands at x = 0 on the distance axis.
            TrackLocation prevTrackLocation = ListUtils.getFirst(mTrack.getTrackData());
            TrackLocation firstTrackLocation = prevTrackLocation;
            // The unit setting is read once here and passed to every conversion in the loop.
            Settings.DistanceUnits distanceUnits = Settings.get(getContext()).getDistanceUnits();
            // Cleared before the loop so a rebuild does not keep flags from an earlier pass.
            setHrDataExists(false);
            setCadDataExists(false);
            for (TrackLocation trackLocation : mTrack.getTrackData()) {
                // Null points are skipped entirely, so they add no entry to any chart and do not
                // become the previous point.
                if (Utils.isNull(trackLocation)){
                    continue;
                }
                // Covers a list whose first element is null: the first non-null point then becomes
                // both the x origin and the previous point, so it too lands at x = 0.
                if (Utils.isNull(firstTrackLocation)){
                    firstTrackLocation = trackLocation;
                    prevTrackLocation = trackLocation;
                }
                // The DistanceUtils result is divided by 1000 into the kilometres this variable
                // holds, then passed to MetricsUtils.toMiles with the unit setting; the sum of
                // these steps drives both the x value and the segment speed.
                double distance_between_last_kilometers = DistanceUtils.distanceBetween(trackLocation, prevTrackLocation) / 1000.0;
                double distance_between_last_miles = MetricsUtils.toMiles(distance_between_last_kilometers, distanceUnits);
                totalDistanceInMiles += distance_between_last_miles;
                Float altitudeFeetValue = MetricsUtils.toFeet(trackLocation.getAltitude(), getContext());

                // In time mode x is milliseconds since the first point: a point recorded 90
                // seconds after the first gets x = 90000. In distance mode it is the running total
                // above.
                if (XAxisTypesDialogFragment.XAxisTypes.TIME.equals(Settings.get(getContext()).getXAxisType())) {
                    long currTime = trackLocation.getTimeStamp().getTime();
                    long firstTime = firstTrackLocation.getTimeStamp().getTime();
                    long timeXDiff = (currTime - firstTime);
                    altitude_entries.add(new Entry(timeXDiff, altitudeFeetValue));
                } else { // by default x axel means distance
                    altitude_entries.add(
                            new Entry(
                                    totalDistanceInMiles,
                                    altitudeFeetValue));
                }

                // A zero heart rate is still plotted at y = 0; only a value above zero marks the
                // data as present.
                Float hrFloat = (float) trackLocation.getHr();
                if (hrFloat > 0f) {
                    setHrDataExists(true);
                }
                if (Settings.get(getContext()).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME) {
                    float timeDiff = (trackLocation.getTimeStamp().getTime() -
                            firstTrackLocation.getTimeStamp().getTime());
                    hr_entries.add(new Entry(timeDiff, hrFloat));
                } else { // by default x axel means distance
                    hr_entries.add(new Entry(totalDistanceInMiles, hrFloat));
                }

                // Cadence follows the same rule as heart rate: plotted even when zero, flagged
                // only when positive.
                Float cadFloat = (float) trackLocation.getCad();
                if (cadFloat > 0f) {
                    setCadDataExists(true);
                }
                if (Settings.get(getContext()).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME) {
                    float timeDiff = (trackLocation.getTimeStamp().getTime() -
                            firstTrackLocation.getTimeStamp().getTime());
                    cad_entries.add(new Entry(timeDiff, cadFloat));
                } else { // by default x axel means distance
                    cad_entries.add(new Entry(totalDistanceInMiles, cadFloat));
                }

                // Time since the previous point, in hours: a 30000 ms step gives 30 / 60 / 60 =
                // 0.00833 hours. The first point's step is zero because it is its own previous
                // point.
                double durationInMilliseconds = trackLocation.getTimeStamp().getTime() -
                        prevTrackLocation.getTimeStamp().getTime();
                double durationInHours = (durationInMilliseconds / 1000.0) / 60.0 / 60.0;
                distanceInMilesForSegmentAverage += distance_between_last_miles;
                durationInHoursForSegmentAverage += durationInHours;

                // Each point first joins the pending segment with a placeholder y of 0 and the
                // same x it got in the other charts.
                if (Settings.get(getContext()).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME) {
                    speed_segment_entries.add(new Entry(trackLocation.getTimeStamp().getTime() -
                            firstTrackLocation.getTimeStamp().getTime(), 0f));
                    pace_segment_entries.add(new Entry(trackLocation.getTimeStamp().getTime() -
                            firstTrackLocation.getTimeStamp().getTime(), 0f));
                } else { // by default x axel means distance
                    speed_segment_entries.add(new Entry(totalDistanceInMiles, 0f));
                    pace_segment_entries.add(new Entry(totalDistanceInMiles, 0f));
                }

                // TIME_AVERAGE_SPEED is 0.0111 hours, that is 40 seconds, and a segment closes
                // once its accumulated time exceeds it. Example: points 25 s apart covering 0.1
                // each; after the third point the segment holds 50 s = 0.01389 h and 0.2 distance,
                // so the speed is 0.2 / 0.01389 = 14.4 per hour and the pace is 60 / 14.4 = 4.17
                // minutes.
                if (durationInHoursForSegmentAverage > TIME_AVERAGE_SPEED) {
                    float average_speed_miles = 0f;
                    float average_pace = 0f;
                    // The guard avoids dividing by a zero duration, and pace is taken only from a
                    // non-zero speed; otherwise both stay 0, so standing still plots a pace of 0
                    // rather than infinity.
                    if (durationInHoursForSegmentAverage > 0f && distanceInMilesForSegmentAverage >= 0f) {
                        average_speed_miles =
                                (distanceInMilesForSegmentAverage / durationInHoursForSegmentAverage);
                        if (average_speed_miles != 0f) {
                            average_pace = (float) (60.0 / average_speed_miles);
                        }
                    }
                    // Writing one average into every pending entry gives flat steps: all points in
                    // a segment share its speed and pace.
                    for (Entry entry : speed_segment_entries) {
                        entry.setY(average_speed_miles);
                    }
                    for (Entry entry : pace_segment_entries) {
                        entry.setY(average_pace);
                    }
                    speed_entries.addAll(speed_segment_entries);
                    pace_entries.addAll(pace_segment_entries);
                    // The lists are cleared and both sums reset so the next segment starts empty;
                    // the entries already moved to speed_entries and pace_entries keep their
                    // values.
                    speed_segment_entries.clear();
                    pace_segment_entries.clear();

                    durationInHoursForSegmentAverage = 0f;
                    distanceInMilesForSegmentAverage = 0f;
                }

                // Advances the previous point only for non-null points, so a skipped null does not
                // break the distance or duration chain.
                prevTrackLocation = trackLocation;
            }

            // Points after the last closed segment total 40 seconds or less; they still get that
            // partial segment's average, or 0 when its duration is zero, so speed and pace keep
            // one entry per point.
            if (!ListUtils.isEmpty(speed_segment_entries)) {
                float average_speed_miles = 0f;
                if (durationInHoursForSegmentAverage > 0f && distanceInMilesForSegmentAverage >= 0f) {
                    average_speed_miles =
                            (distanceInMilesForSegmentAverage / durationInHoursForSegmentAverage);
                }
                for (Entry entry : speed_segment_entries) {
                    entry.setY(average_speed_miles);
                }
                speed_entries.addAll(speed_segment_entries);
            }
            if (!ListUtils.isEmpty(pace_segment_entries)) {
                float average_pace = 0f;
                if (durationInHoursForSegmentAverage > 0f && distanceInMilesForSegmentAverage >= 0f) {
                    float average_speed_miles =
                            (distanceInMilesForSegmentAverage / durationInHoursForSegmentAverage);
                    if (average_speed_miles != 0f) {
                        average_pace = (float) (60.0 / average_speed_miles);
                    }
                }
                for (Entry entry : pace_segment_entries) {
                    entry.setY(average_pace);
                }
                pace_entries.addAll(pace_segment_entries);
            }

            // The x axes go to the bottom of every chart so the stacked charts read the same way.
            XAxis altitudeXAxis = altitude_chart_view.getXAxis();
            altitudeXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            XAxis speedXAxis = speed_chart_view.getXAxis();
            speedXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            XAxis paceXAxis = pace_chart_view.getXAxis();
            paceXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            XAxis hrXAxis = hr_chart_view.getXAxis();
            hrXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            XAxis cadXAxis = cad_chart_view.getXAxis();
            cadXAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Time mode formats x labels with HourAxisValueFormatter, built with a 0 reference and
            // the "GMT" zone, matching the millisecond offsets from the first point. Distance mode
            // clears the formatter so the chart labels the raw distance values.
            if (XAxisTypesDialogFragment.XAxisTypes.TIME.equals(Settings.get(getContext()).getXAxisType())) {
                HourAxisValueFormatter xAxisFormatter = new HourAxisValueFormatter(0L, "GMT");
                altitudeXAxis.setValueFormatter(xAxisFormatter);
                speedXAxis.setValueFormatter(xAxisFormatter);
                paceXAxis.setValueFormatter(xAxisFormatter);
                hrXAxis.setValueFormatter(xAxisFormatter);
                cadXAxis.setValueFormatter(xAxisFormatter);
            } else {
                altitudeXAxis.setValueFormatter(null);
                speedXAxis.setValueFormatter(null);
                paceXAxis.setValueFormatter(null);
                hrXAxis.setValueFormatter(null);
                cadXAxis.setValueFormatter(null);
            }

            // Only the left axis is used; the right one is disabled so it draws no second scale.
            YAxis altitudeYAxis = altitude_chart_view.getAxisRight();
            altitudeYAxis.setEnabled(false);
            altitudeYAxis.setDrawAxisLine(false);
            YAxis speedYAxis = speed_chart_view.getAxisRight();
            speedYAxis.setEnabled(false);
            speedYAxis.setDrawAxisLine(false);
            YAxis paceYAxis = pace_chart_view.getAxisRight();
            paceYAxis.setEnabled(false);
            paceYAxis.setDrawAxisLine(false);
            YAxis hrYAxis = hr_chart_view.getAxisRight();
            hrYAxis.setEnabled(false);
            hrYAxis.setDrawAxisLine(false);
            YAxis cadYAxis = cad_chart_view.getAxisRight();
            cadYAxis.setEnabled(false);
            cadYAxis.setDrawAxisLine(false);

            // Clears old data before the new sets are attached, so a rebuild after an axis change
            // starts from empty charts.
            altitude_chart_view.clear();
            speed_chart_view.clear();
            pace_chart_view.clear();
            hr_chart_view.clear();
            cad_chart_view.clear();

            // A single Description object is shared by all five charts; it names the x unit,
            // either time or the distance unit for the current setting.
            Description description = new Description();
            description.setText(Settings.get(getContext()).getXAxisType() == XAxisTypesDialogFragment.XAxisTypes.TIME ?
                    getString(R.string.time_metrics) :
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()));
            description.setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            altitude_chart_view.setDescription(description);
            speed_chart_view.setDescription(description);
            pace_chart_view.setDescription(description);
            hr_chart_view.setDescription(description);
            cad_chart_view.setDescription(description);

            // The altitude legend appends the altitude unit through format_metrics; speed and pace
            // append theirs directly, while heart rate and cadence get no unit.
            String altitude_data_title = getString(R.string.altitude_chart_title) + " " +
                    getString(R.string.format_metrics,
                            MetricsUtils.getStringMetrics(
                               R.string.altitude_miles, R.string.altitude_metrics, getContext()));
            LineDataSet altitude_chart_set = new LineDataSet(altitude_entries, altitude_data_title);
            altitude_chart_set.setColor(ContextCompat.getColor(getContext(), R.color.altitude_chart_color));
            altitude_chart_set.setFillColor(ContextCompat.getColor(getContext(), R.color.altitude_chart_fill_color));
            altitude_chart_set.setDrawCircles(false);
            altitude_chart_set.setDrawFilled(true);
            altitude_chart_set.setDrawValues(false);
            // Horizontal Bezier mode with intensity 0.2 smooths the line between points; for speed
            // and pace it rounds the corners of the segment steps.
            altitude_chart_set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            altitude_chart_set.setCubicIntensity(0.2f);
            ILineDataSet[] altitude_dataset_array = {altitude_chart_set};
            LineData altitude_chart_data = new LineData(altitude_dataset_array);
            altitude_chart_view.setData(altitude_chart_data);

            String speed_data_title = getString(R.string.speed_chart_title) + " " +
                    MetricsUtils.getStringMetrics(R.string.speed_miles, R.string.speed_metrics, getContext());
            LineDataSet speed_chart_set = new LineDataSet(speed_entries, speed_data_title);
            speed_chart_set.setColor(ContextCompat.getColor(getContext(), R.color.speed_chart_color));
            speed_chart_set.setFillColor(ContextCompat.getColor(getContext(), R.color.speed_chart_fill_color));
            speed_chart_set.setDrawCircles(false);
            speed_chart_set.setDrawFilled(true);
            speed_chart_set.setDrawValues(false);
            speed_chart_set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            speed_chart_set.setCubicIntensity(0.2f);
            ILineDataSet[] speed_dataset_array = {speed_chart_set};
            LineData speed_chart_data = new LineData(speed_dataset_array);
            speed_chart_view.setData(speed_chart_data);

            String pace_data_title = getString(R.string.pace_chart_title) + " " +
                    MetricsUtils.getStringMetrics(R.string.pace_miles, R.string.pace_metrics, getContext());
            LineDataSet pace_chart_set = new LineDataSet(pace_entries, pace_data_title);
            pace_chart_set.setColor(ContextCompat.getColor(getContext(), R.color.pace_chart_color));
            pace_chart_set.setFillColor(ContextCompat.getColor(getContext(), R.color.pace_chart_fill_color));
            pace_chart_set.setDrawCircles(false);
            pace_chart_set.setDrawFilled(true);
            pace_chart_set.setDrawValues(false);
            pace_chart_set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            pace_chart_set.setCubicIntensity(0.2f);
            ILineDataSet[] pace_dataset_array = {pace_chart_set};
            LineData pace_chart_data = new LineData(pace_dataset_array);
            pace_chart_view.setData(pace_chart_data);

            String hr_data_title = getString(R.string.hr_chart_title);
            LineDataSet hr_chart_set = new LineDataSet(hr_entries, hr_data_title);
            hr_chart_set.setColor(ContextCompat.getColor(getContext(), R.color.hr_chart_color));
            hr_chart_set.setFillColor(ContextCompat.getColor(getContext(), R.color.hr_chart_fill_color));
            hr_chart_set.setDrawCircles(false);
            hr_chart_set.setDrawFilled(true);
            hr_chart_set.setDrawValues(false);
            hr_chart_set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            hr_chart_set.setCubicIntensity(0.2f);
            ILineDataSet[] hr_dataset_array = {hr_chart_set};
            LineData hr_chart_data = new LineData(hr_dataset_array);
            hr_chart_view.setData(hr_chart_data);

            String cad_data_title = getString(R.string.cad_chart_title);
            LineDataSet cad_chart_set = new LineDataSet(cad_entries, cad_data_title);
            cad_chart_set.setColor(ContextCompat.getColor(getContext(), R.color.cad_chart_color));
            cad_chart_set.setFillColor(ContextCompat.getColor(getContext(), R.color.cad_chart_fill_color));
            cad_chart_set.setDrawCircles(false);
            cad_chart_set.setDrawFilled(true);
            cad_chart_set.setDrawValues(false);
            cad_chart_set.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            cad_chart_set.setCubicIntensity(0.2f);
            ILineDataSet[] cad_dataset_array = {cad_chart_set};
            LineData cad_chart_data = new LineData(cad_dataset_array);
            cad_chart_view.setData(cad_chart_data);

            // Each axis and legend is null-checked before its text color is set to the shared
            // chart_text_color.
            if (!Utils.isNull(altitude_chart_view.getXAxis())) {
                altitude_chart_view.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(altitude_chart_view.getAxisLeft())) {
                altitude_chart_view.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(altitude_chart_view.getLegend())) {
                altitude_chart_view.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(speed_chart_view.getXAxis())) {
                speed_chart_view.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(speed_chart_view.getAxisLeft())) {
                speed_chart_view.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(speed_chart_view.getLegend())) {
                speed_chart_view.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(pace_chart_view.getXAxis())) {
                pace_chart_view.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(pace_chart_view.getAxisLeft())) {
                pace_chart_view.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(pace_chart_view.getLegend())) {
                pace_chart_view.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(hr_chart_view.getXAxis())) {
                hr_chart_view.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(hr_chart_view.getAxisLeft())) {
                hr_chart_view.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(hr_chart_view.getLegend())) {
                hr_chart_view.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(cad_chart_view.getXAxis())) {
                cad_chart_view.getXAxis().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(cad_chart_view.getAxisLeft())) {
                cad_chart_view.getAxisLeft().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }
            if (!Utils.isNull(cad_chart_view.getLegend())) {
                cad_chart_view.getLegend().setTextColor(ContextCompat.getColor(getContext(), R.color.chart_text_color));
            }

            // fitScreen resets any zoom or pan, so a rebuild with a different x scale does not
            // keep the viewport of the old one.
            altitude_chart_view.fitScreen();
            speed_chart_view.fitScreen();
            pace_chart_view.fitScreen();
            hr_chart_view.fitScreen();
            cad_chart_view.fitScreen();
        } catch(Exception ex) {
            Log.e(TAG, "updateChartsUI: " + ex.getMessage() +
                    "\n" + Debug.getStackTrace(ex));
            throw new RuntimeException(ex);
        }
	}

	/**
	 * Fills the title and value labels for a highlight from one chart, which has already been
	 * applied to all five. A null highlight leaves the labels unchanged.
	 */
	private void updateCurrentValuesUI(Highlight highlight){
		if(Utils.isNull(highlight)){
			return;
		}

		// Every label is emptied first, so a chart that yields no entry for this highlight shows
		// blank instead of the previous selection's value.
		altitude_current_title_text_view.setText(StringUtils.EMPTY_STRING);
		speed_current_title_text_view.setText(StringUtils.EMPTY_STRING);
		pace_current_title_text_view.setText(StringUtils.EMPTY_STRING);
		hr_current_title_text_view.setText(StringUtils.EMPTY_STRING);
		cad_current_title_text_view.setText(StringUtils.EMPTY_STRING);

		altitude_current_text_view.setText(StringUtils.EMPTY_STRING);
		speed_current_text_view.setText(StringUtils.EMPTY_STRING);
		pace_current_text_view.setText(StringUtils.EMPTY_STRING);
		hr_current_text_view.setText(StringUtils.EMPTY_STRING);
		cad_current_text_view.setText(StringUtils.EMPTY_STRING);

		String currentTitleStr;
		if(!Utils.isNull(highlight.getX())) {
			if (XAxisTypesDialogFragment.XAxisTypes.TIME.equals(Settings.get(getContext()).getXAxisType())) {
				// In time mode x is a millisecond offset, so it is truncated to a long and
				// formatted as a short duration.
				long value = (long) highlight.getX();
                currentTitleStr = DateUtils.getShortDurationFormatted(value);
			} else {
				// In distance mode x is the running distance in the unit the setting chose,
				// formatted and followed by the distance unit label.
				currentTitleStr = TrackUtils.getDistanceFormatted(Double.valueOf(highlight.getX()), getContext()) //in miles or km
	          		   + " " + getString(R.string.format_metrics, MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, getContext()));
			}

			altitude_current_title_text_view.setText(currentTitleStr);
			speed_current_title_text_view.setText(currentTitleStr);
			pace_current_title_text_view.setText(currentTitleStr);
			hr_current_title_text_view.setText(currentTitleStr);
			cad_current_title_text_view.setText(currentTitleStr);
		}

		Entry altitudeEntry = altitude_chart_view.getData().getEntryForHighlight(highlight);
		if(!Utils.isNull(altitudeEntry)) {
			// Altitude is shown as a whole number by truncating the float: 123.9 displays as 123.
			String altitude_current_str = (long) altitudeEntry.getY() +
					" " +
					getString(R.string.format_metrics, MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext()));
			altitude_current_text_view.setText(altitude_current_str);
		}

		Entry speedEntry = speed_chart_view.getData().getEntryForHighlight(highlight);
		if(!Utils.isNull(speedEntry)) {
            // Speed reuses the distance formatter for its number and appends the speed unit label.
            String speed_current_str = TrackUtils.getDistanceFormatted(Double.valueOf(speedEntry.getY()), getContext()) + " " + MetricsUtils.getStringMetrics(R.string.speed_miles, R.string.speed_metrics, getContext());
			speed_current_text_view.setText(speed_current_str);
		}

		Entry paceEntry = pace_chart_view.getData().getEntryForHighlight(highlight);
		if(!Utils.isNull(paceEntry)) {
			// Pace is stored as minutes per distance unit; times 60 times 1000 gives milliseconds
			// for the duration formatter, so 4.17 becomes 250200 ms.
			String pace_current_str = DateUtils.getDurationFormatted((long) (paceEntry.getY() * 60.0 * 1000.0)) + " " +
				getString(R.string.format_metrics, MetricsUtils.getStringMetrics(R.string.pace_miles, R.string.pace_metrics, getContext()));
			pace_current_text_view.setText(pace_current_str);
		}

		Entry hrEntry = hr_chart_view.getData().getEntryForHighlight(highlight);
		if(!Utils.isNull(hrEntry)) {
			// Heart rate and cadence display as whole numbers, truncated from the float y values.
			String hr_current_str = String.valueOf((long) hrEntry.getY());
			hr_current_text_view.setText(hr_current_str);
		}

		Entry cadEntry = cad_chart_view.getData().getEntryForHighlight(highlight);
		if(!Utils.isNull(cadEntry)) {
			String cad_current_str = String.valueOf((long) cadEntry.getY());
			cad_current_text_view.setText(cad_current_str);
		}
	} // updateCurrentValuesUI

	/**
	 * Reads the stored axis type and shows the clock for TIME and the ruler for any other value.
	 */
	private void updateXAxisTypeImage(){
        int resId =
                XAxisTypesDialogFragment.XAxisTypes.TIME.equals(Settings.get(getContext()).getXAxisType())
                    ? R.mipmap.ic_clock
                    : R.mipmap.ic_ruler;
        UIUtils.setImageResource(x_axis_image_view, resId);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout supplies every id looked up below; a missing id would leave a field null and
		// fail at its first use.
		View view = inflater.inflate(R.layout.fragment_chart, container, false);

		resetTitleAndAddBackButton(view, R.id.top_toolbar);

		final TrackChartFragment thisForCallback = this;
		x_axis_frame = (ViewGroup)view.findViewById(R.id.x_axis_frame);
		// The dialog is given this fragment as its target with REQUEST_X_AXIS_TYPE, so its choice
		// comes back to onActivityResult here.
		x_axis_frame.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  XAxisTypesDialogFragment fragment = new XAxisTypesDialogFragment();
			  fragment.setTargetFragment(thisForCallback, REQUEST_X_AXIS_TYPE);
			  fragment.show(getFragmentManager(), "X Axis type");
		  }
		});

	    x_axis_image_view = (ImageView)view.findViewById(R.id.x_axis_image_view);
        // Sets the icon right away from the stored setting, before any data has loaded.
        updateXAxisTypeImage();

		altitude_outer_frame_view = (ViewGroup)view.findViewById(R.id.altitude_outer_frame_view);
		speed_outer_frame_view = (ViewGroup)view.findViewById(R.id.speed_outer_frame_view);
		pace_outer_frame_view = (ViewGroup)view.findViewById(R.id.pace_outer_frame_view);
		hr_outer_frame_view = (ViewGroup)view.findViewById(R.id.hr_outer_frame_view);
		cad_outer_frame_view = (ViewGroup)view.findViewById(R.id.cad_outer_frame_view);
		// All frames start hidden and are revealed by the loader only after a successful build;
		// with an empty track they stay hidden.
		setVisibility(altitude_outer_frame_view, false);
		setVisibility(speed_outer_frame_view, false);
		setVisibility(pace_outer_frame_view, false);
		setVisibility(hr_outer_frame_view, false);
		setVisibility(cad_outer_frame_view, false);

		altitude_chart_frame = (ViewGroup)view.findViewById(R.id.altitude_chart_frame);
		altitude_expand_image_view = (ImageView)view.findViewById(R.id.altitude_expand_image_view);
		altitude_chart_view = (LineChart)view.findViewById(R.id.altitude_chart_view);
		altitude_inner_frame_view = (ViewGroup)view.findViewById(R.id.altitude_inner_frame_view);
		altitude_current_title_text_view = (TextView)view.findViewById(R.id.altitude_current_title_text_view);
		altitude_current_text_view = (TextView)view.findViewById(R.id.altitude_current_text_view);

		speed_chart_frame = (ViewGroup)view.findViewById(R.id.speed_chart_frame);
		speed_expand_image_view = (ImageView)view.findViewById(R.id.speed_expand_image_view);
		speed_chart_view = (LineChart)view.findViewById(R.id.speed_chart_view);
		speed_inner_frame_view = (ViewGroup)view.findViewById(R.id.speed_inner_frame_view);
		speed_current_title_text_view = (TextView)view.findViewById(R.id.speed_current_title_text_view);
		speed_current_text_view = (TextView)view.findViewById(R.id.speed_current_text_view);

		pace_chart_frame = (ViewGroup)view.findViewById(R.id.pace_chart_frame);
		pace_expand_image_view = (ImageView)view.findViewById(R.id.pace_expand_image_view);
		pace_chart_view = (LineChart)view.findViewById(R.id.pace_chart_view);
		pace_inner_frame_view = (ViewGroup)view.findViewById(R.id.pace_inner_frame_view);
		pace_current_title_text_view = (TextView)view.findViewById(R.id.pace_current_title_text_view);
		pace_current_text_view = (TextView)view.findViewById(R.id.pace_current_text_view);

		hr_chart_frame = (ViewGroup)view.findViewById(R.id.hr_chart_frame);
		hr_expand_image_view = (ImageView)view.findViewById(R.id.hr_expand_image_view);
		hr_chart_view = (LineChart)view.findViewById(R.id.hr_chart_view);
		hr_inner_frame_view = (ViewGroup)view.findViewById(R.id.hr_inner_frame_view);
		hr_current_title_text_view = (TextView)view.findViewById(R.id.hr_current_title_text_view);
		hr_current_text_view = (TextView)view.findViewById(R.id.hr_current_text_view);

		cad_chart_frame = (ViewGroup)view.findViewById(R.id.cad_chart_frame);
		cad_expand_image_view = (ImageView)view.findViewById(R.id.cad_expand_image_view);
		cad_chart_view = (LineChart)view.findViewById(R.id.cad_chart_view);
		cad_inner_frame_view = (ViewGroup)view.findViewById(R.id.cad_inner_frame_view);
		cad_current_title_text_view = (TextView)view.findViewById(R.id.cad_current_title_text_view);
		cad_current_text_view = (TextView)view.findViewById(R.id.cad_current_text_view);

		// Each header toggles only its own chart; the selected state doubles as the expanded flag
		// used for visibility.
		altitude_chart_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				altitude_expand_image_view.setSelected(!altitude_expand_image_view.isSelected());
				UIUtils.setVisibility(altitude_inner_frame_view, altitude_expand_image_view.isSelected());
			}
		});
		// Every chart starts expanded, matching its inner frame being visible after inflation.
		altitude_expand_image_view.setSelected(true);

		speed_chart_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				speed_expand_image_view.setSelected(!speed_expand_image_view.isSelected());
				UIUtils.setVisibility(speed_inner_frame_view, speed_expand_image_view.isSelected());
			}
		});
		speed_expand_image_view.setSelected(true);

		pace_chart_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pace_expand_image_view.setSelected(!pace_expand_image_view.isSelected());
				UIUtils.setVisibility(pace_inner_frame_view, pace_expand_image_view.isSelected());
			}
		});
		pace_expand_image_view.setSelected(true);

		hr_chart_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hr_expand_image_view.setSelected(!hr_expand_image_view.isSelected());
				UIUtils.setVisibility(hr_inner_frame_view, hr_expand_image_view.isSelected());
			}
		});
		hr_expand_image_view.setSelected(true);

		cad_chart_frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cad_expand_image_view.setSelected(!cad_expand_image_view.isSelected());
				UIUtils.setVisibility(cad_inner_frame_view, cad_expand_image_view.isSelected());
			}
		});
		cad_expand_image_view.setSelected(true);

		// One listener is shared by all five charts. highlightValue is called with false so that
		// the other charts do not call this listener again, which would otherwise loop through the
		// five charts.
		OnChartValueSelectedListener chartValueSelectedListener = new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight highlight) {
				// for one of charts highlight change
				// find corresponding x value in all charts and show current values
				altitude_chart_view.highlightValue(highlight, false);
				speed_chart_view.highlightValue(highlight, false);
				pace_chart_view.highlightValue(highlight, false);
				hr_chart_view.highlightValue(highlight, false);
				cad_chart_view.highlightValue(highlight, false);
				updateCurrentValuesUI(highlight);
			}

			@Override
			public void onNothingSelected() {
			}
		};

		// Each chart gets the same listener instance, so a tap on any chart updates all five
		// highlights and the labels.
		altitude_chart_view.setOnChartValueSelectedListener(chartValueSelectedListener);
		speed_chart_view.setOnChartValueSelectedListener(chartValueSelectedListener);
		pace_chart_view.setOnChartValueSelectedListener(chartValueSelectedListener);
		hr_chart_view.setOnChartValueSelectedListener(chartValueSelectedListener);
		cad_chart_view.setOnChartValueSelectedListener(chartValueSelectedListener);

		// Each chart's gesture listener receives that chart plus an array of the other four, so
		// every chart is paired with the rest and none with itself.
		altitude_chart_view.setOnChartGestureListener(
				new CoupleChartGestureListener(
						altitude_chart_view, new Chart[]{speed_chart_view, pace_chart_view, hr_chart_view, cad_chart_view}));
		speed_chart_view.setOnChartGestureListener(
				new CoupleChartGestureListener(
						speed_chart_view, new Chart[]{altitude_chart_view, pace_chart_view, hr_chart_view, cad_chart_view}));
		pace_chart_view.setOnChartGestureListener(
				new CoupleChartGestureListener(
						pace_chart_view, new Chart[]{altitude_chart_view, speed_chart_view, hr_chart_view, cad_chart_view}));
		hr_chart_view.setOnChartGestureListener(
				new CoupleChartGestureListener(
						hr_chart_view, new Chart[]{altitude_chart_view, speed_chart_view, pace_chart_view, cad_chart_view}));
		cad_chart_view.setOnChartGestureListener(
				new CoupleChartGestureListener(
						cad_chart_view, new Chart[]{altitude_chart_view, speed_chart_view, pace_chart_view, hr_chart_view}));

        // Pull-to-refresh reruns the full load, which reuses the cached mTrack and only rebuilds
        // the charts.
        swipe_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(() -> {
            reloadDataAndUpdateUI();
        });
		// The first load starts here, after every view field is bound, since the posted build uses
		// all of them.
		reloadDataAndUpdateUI();

		return view;
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed dialog result leaves the setting and the charts unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		switch(requestCode) {
			case REQUEST_X_AXIS_TYPE:
				// The new type is applied only when the result carries an "XAxisType" extra; it is
				// stored in Settings before the icon and the charts are refreshed, since both read
				// it back from there.
				if(!Utils.isNull(data) && !Utils.isNull(data.getExtras()) && data.getExtras().containsKey("XAxisType")){
					Settings.get(getContext()).setXAxisType((XAxisTypesDialogFragment.XAxisTypes)data.getExtras().getSerializable("XAxisType"));
					updateXAxisTypeImage();
					// Reuses the cached mTrack, so switching axis type rebuilds the entries
					// without another database lookup.
					reloadDataAndUpdateUI();
				}
				break;
			default:
				// Request codes this fragment does not own are passed on to the superclass.
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	//	region Getters & Setters


	public boolean isCadDataExists() {
		// Read on the UI thread right after updateChartsUI returns, so they reflect the pass that
		// just finished.
		return mCadDataExists;
	}

	public boolean isHrDataExists() {
		return mHrDataExists;
	}

    /**
     * Written only by updateChartsUI: reset to false before the loop and set to true on the first
     * positive value.
     */
    public void setCadDataExists(boolean cadDataExists) {
        mCadDataExists = cadDataExists;
    }

    public void setHrDataExists(boolean hrDataExists) {
        mHrDataExists = hrDataExists;
    }

    //	endregion
}
