/*
 * Shows the live figures of the track that the bound GPS service is recording, and drives the
 * recording. Pause stops the service but keeps the track's UUID, Continue restarts the service
 * with that UUID, and Finish stops the service and closes the activity. A Timer runs from onResume
 * to onPause and refreshes the views once a second on the UI thread; binding the service and
 * selecting this page refresh them too. Every control that acts on the recording reads the running
 * state through getRunningTrack. The photo flow keeps the pending file name across the camera
 * activity and instance-state saves.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import valnovex.phototracker.GenericFileProvider;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.others.ViewPageUpdater;
import valnovex.phototracker.service.BindTrackerGPSService;
import valnovex.phototracker.service.TrackerGPSService;
import valnovex.phototracker.service.TrackerGPSServiceHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.CameraUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * First page of the running track pager: the figures of the track being recorded (time,
 * distance, climbs) and its controls: pause / continue, finish, photo, location comment, live
 * (online) upload and the way to the map page.
 */
public class TrackRunningControlsFragment extends BaseFragment implements ViewPageUpdater, BindTrackerGPSService {
    /**
     * Tag for Log calls, Bundle keys for the saved state, the request code that onActivityResult
     * matches, and the Timer period in milliseconds (1000, so one refresh per second).
     */
    private static final String TAG = "TrackRunningControls";
    private static final String EXTRA_TRACK_UUID = "EXTRA_TRACK_UUID";
    private static final String EXTRA_PHOTO_FILE = "EXTRA_PHOTO_FILE";
    private static final int REQUEST_TAKE_PHOTO = 100;
    private static final int UPDATE_INTERVAL_UI = 1000;

    /**
     * Set in onBindService and null until then, so getRunningTrack and updateUI check it before
     * any use.
     */
    private TrackerGPSService mService;
    /**
     * The recorded track's UUID, kept after a pause stops the service so that it can be continued.
     */
    private UUID mTrackUUID;
    /**
     * Name of the photo file the camera is writing. It is set only once startActivityForResult has
     * returned, read and cleared in onActivityResult, and saved in instance state so it survives
     * recreation while the camera is open.
     */
    private String mPhotoFileName;
    /**
     * Exists only between onResume and onPause.
     */
    private Timer mTimerUI;

    private TextView duration_text_view;
    private TextView distance_text_view;
    private TextView distance_metrics_text_view;
    private TextView total_climb_text_view;
    private TextView total_climb_up_text_view;
    private TextView total_climb_down_text_view;
    private TextView max_climb_text_view;
    private TextView climb_metrics_text_view;
    private Button pause_button;
    private Button photo_button;
    private Button comment_button;
    private CompoundButton online_switch;

    public static TrackRunningControlsFragment newInstance() {
        return new TrackRunningControlsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle is null on first creation, so both fields stay null. Restoring mTrackUUID
        // keeps Continue usable after recreation while paused.
        if (!Utils.isNull(savedInstanceState)) {
            mTrackUUID = (UUID) savedInstanceState.getSerializable(EXTRA_TRACK_UUID);
            mPhotoFileName = savedInstanceState.getString(EXTRA_PHOTO_FILE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EXTRA_TRACK_UUID, mTrackUUID);
        outState.putString(EXTRA_PHOTO_FILE, mPhotoFileName);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_track_running_controls, container, false);
        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        duration_text_view = v.findViewById(R.id.duration_text_view);
        distance_text_view = v.findViewById(R.id.distance_text_view);
        distance_metrics_text_view = v.findViewById(R.id.distance_metrics_text_view);
        total_climb_text_view = v.findViewById(R.id.total_climb_text_view);
        total_climb_up_text_view = v.findViewById(R.id.total_climb_up_text_view);
        total_climb_down_text_view = v.findViewById(R.id.total_climb_down_text_view);
        max_climb_text_view = v.findViewById(R.id.max_climb_text_view);
        climb_metrics_text_view = v.findViewById(R.id.climb_metrics_text_view);

        pause_button = v.findViewById(R.id.pause_button);
        pause_button.setOnClickListener(view -> pauseOrContinue());
        v.findViewById(R.id.stop_button).setOnClickListener(view -> finishTrack());
        photo_button = v.findViewById(R.id.photo_button);
        photo_button.setOnClickListener(view -> takePhoto());
        comment_button = v.findViewById(R.id.comment_button);
        comment_button.setOnClickListener(view -> addComment());
        online_switch = v.findViewById(R.id.online_switch);
        // A click listener, unlike a checked-change listener, does not fire on the setChecked
        // calls in updateUI, so a refresh never switches the mode. It receives the state after the
        // click.
        online_switch.setOnClickListener(view -> switchOnline(online_switch.isChecked()));
        // Moves the activity's pager to item 1, the page after this first one.
        v.findViewById(R.id.map_button).setOnClickListener(view -> getAvailableActivity((FragmentActivity activity) -> {
            ViewPager2 pageParent = (ViewPager2) activity.findViewById(R.id.activity_pager_running_track_view_pager);
            pageParent.setCurrentItem(1);
        }));
        // Before the service binds, mService is null, so this only sets the button states.
        updateUI();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled Timer cannot be rescheduled, so each resume makes a new one. The first run
        // has no delay, then it repeats every UPDATE_INTERVAL_UI ms on the Timer's own thread,
        // which is why the refresh is posted to the UI thread.
        mTimerUI = new Timer();
        mTimerUI.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> updateUI());
            }
        }, 0, UPDATE_INTERVAL_UI);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling stops the background thread while the page is not in front. Setting the field
        // to null makes a repeated onPause harmless.
        if (!Utils.isNull(mTimerUI)) {
            mTimerUI.cancel();
            mTimerUI = null;
        }
    }

    @Override
    public void onBindService(TrackerGPSService service) {
        mService = service;
        // When binding to a service that is already recording, the UUID is captured here so
        // Continue can restart that track after a later pause.
        if (!Utils.isNull(getRunningTrack())) {
            mTrackUUID = getRunningTrack().getUUID();
        }
        // The refresh is posted to the UI thread because it touches views.
        runOnUiThread(this::updateUI);
    }

    @Override
    public void onPageSelected() {
        updateUI();
    }

    /**
     * The service's track while it is recording; null when paused or not bound yet.
     */
    private Track getRunningTrack() {
        // Null in three cases: not bound, no current track, or a current track that is not
        // running.
        if (Utils.isNull(mService) || Utils.isNull(mService.getCurrentTrack()) || !mService.getCurrentTrack().isRunning()) {
            return null;
        }
        return mService.getCurrentTrack();
    }

    @Override
    public void updateUI() {
        // Refreshes can arrive from the timer, from binding or from page selection before the
        // views exist (duration_text_view is null) or after the fragment is detached (getContext
        // is null).
        if (Utils.isNull(getContext()) || Utils.isNull(duration_text_view)) {
            return;
        }
        // The track can be non-null yet not running, for example while still bound after a pause.
        // In that case the figures below still show its values while the controls are disabled.
        Track track = Utils.isNull(mService) ? null : mService.getCurrentTrack();
        boolean running = !Utils.isNull(getRunningTrack());
        pause_button.setText(running ? R.string.track_running_pause : R.string.track_running_continue);
        // Example: after a pause, running is false and mTrackUUID is set, so the button reads
        // Continue and stays enabled. With neither a running track nor a UUID it is disabled.
        pause_button.setEnabled(running || !Utils.isNull(mTrackUUID));
        photo_button.setEnabled(running);
        // When running is true, getRunningTrack has already checked that the current track is
        // non-null, so the dereference only happens behind the short-circuit.
        comment_button.setEnabled(running && !Utils.isNull(track.getLastTrackItem()));
        online_switch.setEnabled(running);
        online_switch.setChecked(running && track.isOnline());
        // The return comes after the button states so that they are updated even when there is no
        // track.
        if (Utils.isNull(track)) {
            return;
        }
        duration_text_view.setText(track.getDurationTimeStillRunningFormatted());
        distance_text_view.setText(TrackUtils.getDistanceFormatted(track, getContext()));
        distance_metrics_text_view.setText(
                MetricsUtils.getStringMetrics(R.string.miles_title, R.string.metrics_title, getContext()));
        // Each climb value goes through MetricsUtils.toFeet, and longValue drops the fraction
        // before printing as a whole number, so 12.9 shows as 12.
        total_climb_text_view.setText(String.format(Locale.getDefault(), "%d",
                MetricsUtils.toFeet(track.getTotalClimb(), getContext()).longValue()));
        total_climb_up_text_view.setText(String.format(Locale.getDefault(), "%d",
                MetricsUtils.toFeet(track.getTotalClimbUp(), getContext()).longValue()));
        total_climb_down_text_view.setText(String.format(Locale.getDefault(), "%d",
                MetricsUtils.toFeet(track.getTotalClimbDown(), getContext()).longValue()));
        max_climb_text_view.setText(String.format(Locale.getDefault(), "%d",
                MetricsUtils.toFeet(track.getMaxClimb(), getContext()).longValue()));
        climb_metrics_text_view.setText(getString(R.string.total_climb,
                MetricsUtils.getStringMetrics(R.string.altitude_miles, R.string.altitude_metrics, getContext())));
    }

    /**
     * Pause ends the recording (the service saves the end time and stops); continue restarts the
     * service on the same track, which clears its end time.
     */
    private void pauseOrContinue() {
        // The UUID is read before stopping, because afterwards getRunningTrack returns null. With
        // no running track, the remembered UUID restarts the service on the same track.
        if (!Utils.isNull(getRunningTrack())) {
            mTrackUUID = getRunningTrack().getUUID();
            mService.stopTrackService();
            updateUI();
        } else if (!Utils.isNull(mTrackUUID)) {
            getAvailableActivity(activity -> TrackerGPSServiceHelper.startService(mTrackUUID, activity, false));
        }
    }

    private void finishTrack() {
        // The service is stopped only if it is recording, but the activity closes either way,
        // paused included.
        if (!Utils.isNull(getRunningTrack())) {
            mService.stopTrackService();
        }
        getAvailableActivity(Activity::finish);
    }

    private void switchOnline(boolean online) {
        // Clicks while not recording are ignored. The switch is disabled then, and the next
        // updateUI unchecks it.
        if (Utils.isNull(getRunningTrack())) {
            return;
        }
        if (online) {
            mService.switchToOnlineMode();
        } else {
            mService.switchToOfflineMode(true);
        }
    }

    /**
     * A comment on the last recorded point, stored with the track's comments.
     */
    private void addComment() {
        // Needs a running track with at least one recorded point, whose coordinates the comment
        // takes. The callback does nothing on either outcome.
        Track track = getRunningTrack();
        if (Utils.isNull(track) || Utils.isNull(track.getLastTrackItem())) {
            return;
        }
        TrackLocation location = track.getLastTrackItem();
        TrackUtils.addLocationComment(track, location.getLatitude(), location.getLongitude(), getContext(),
                new SyncUploadHelper.OnFinished() {
                    @Override
                    public void onCompleted(TrackComment trackComment) {
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
    }

    /**
     * The camera writes into a new photo file; the photo joins the track when the camera returns.
     */
    private void takePhoto() {
        // If the file cannot be made, no camera starts. The camera app is the system one when that
        // setting is on, otherwise the configured default.
        getAvailableActivity(activity -> {
            try {
                String photoFileName = Track.getNewPhotoFileName();
                File photoFile = BitmapUtils.getFile(photoFileName, BitmapUtils.BitmapSourceTypes.PICTURES_DIRECTORY, activity);
                if (Utils.isNull(photoFile)) {
                    return;
                }
                Intent intent = CameraUtils.getCameraIntent(Settings.get(getContext()).isSystemPhotoApp() ? null : Settings.get(getContext()).getPhotoDefaultApp());
                // The file is passed as a provider URI in EXTRA_OUTPUT, so the camera writes the
                // image straight into it.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, GenericFileProvider.getUriForFile(activity, photoFile));
                startActivityForResult(intent, REQUEST_TAKE_PHOTO);
                // Set only after startActivityForResult, so a camera that fails to start (the
                // exception is logged) leaves no stale name.
                mPhotoFileName = photoFileName;
            } catch (Exception e) {
                Log.e(TAG, "takePhoto: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // The photo is attached to the last point at the moment the camera returns, and only
            // if the track is still running. forceWriteToDb then stores the change.
            Track track = getRunningTrack();
            if (resultCode == Activity.RESULT_OK && !Utils.isNullVarArgs(track, mPhotoFileName)) {
                track.getPhotoFiles().add(new TrackPhoto(mPhotoFileName, track.getLastTrackItem()));
                mService.forceWriteToDb();
            }
            // Cleared on every result, cancel included. Any other request code goes to the
            // superclass.
            mPhotoFileName = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
