/*
 * Exercises track recording and the track list under Robolectric. The first test feeds two GPS
 * readings through the shadow LocationManager into a started TrackerGPSService. It binds
 * TrackRunningPagerActivity to that same service instance, checks the distance shown, pauses, and
 * reads the saved track back from TrackDbHelper. The second test inserts a finished track and
 * finds its row in the MY_TRACKS list by start date and distance. It then checks that the row's
 * map button opens TrackViewMapActivity for that track's UUID.
 */
package valnovex.phototracker.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.tracks.TracksTestSupport.await;
import static valnovex.phototracker.tracks.TracksTestSupport.newTrack;
import static valnovex.phototracker.tracks.TracksTestSupport.setWalkIntervalIndex;
import static valnovex.phototracker.tracks.TracksTestSupport.signIn;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.TrackRunningPagerActivity;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.fragment.TrackRunningControlsFragment;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.service.TrackerGPSService;

/** Jobs 6, 7 (record, watch and pause the running track) and 10, 12 (the list shows a track and opens its map). */
@RunWith(RobolectricTestRunner.class)
public class TrackRecordingTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Builds a GPS location with 50 m altitude and 5 m accuracy, stamped with the current
     * wall-clock and elapsed times, so each later reading carries later stamps.
     */
    private Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(50);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(System.nanoTime());
        return location;
    }

    @Test
    public void aTrackRecordedByTheServiceFromTheLocationManagerIsSavedWithItsDistanceWhenPaused() throws Exception {
        User user = signIn(context);
        // The walk interval is set to its index 0 choice before the service starts, since this
        // test records a WALK_TRACK_TYPE track.
        setWalkIntervalIndex(context, 0);
        Settings.get(context).setGPSProvider(Settings.GPSProviders.LOCATION_MANAGER_PROVIDER);
        LocationManager locationManager = (LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The first reading is set before the service starts; the wait for one point below relies
        // on it reaching the track.
        shadowOf(locationManager).simulateLocation(fix(59.9000, 30.3000));

        Intent start = TrackerGPSService.newIntent(Track.TrackTypes.WALK_TRACK_TYPE, context);
        // Calling create and then startCommand runs onCreate and onStartCommand. The started
        // service already holds a current track and has stored it, as the next assertion checks.
        ServiceController<TrackerGPSService> service = Robolectric.buildService(TrackerGPSService.class, start).create().startCommand(0, 1);
        Track track = service.get().getCurrentTrack();
        assertNotNull(TrackDbHelper.get(context).getTrack(track.getUUID()));
        // Registering this instance's binder means a bindService for TrackerGPSService reaches
        // this very service, so the pager sees the same track.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, TrackerGPSService.class), service.get().onBind(start));

        try (ActivityController<TrackRunningPagerActivity> pager =
                     Robolectric.buildActivity(TrackRunningPagerActivity.class, TrackRunningPagerActivity.newIntent(context)).setup()) {
            // Readings reach the track asynchronously, so each step waits for the point count to
            // grow.
            await(() -> track.getTrackData().size() == 1);
            // This reading is 0.0018° further north, about 0.2 km at roughly 111 km per degree of
            // latitude, which the saved distance is checked against below.
            shadowOf(locationManager).simulateLocation(fix(59.9018, 30.3000));
            await(() -> track.getTrackData().size() == 2);

            // The controls are the pager's first page, looked up by the fragment tag f0.
            TrackRunningControlsFragment controls = (TrackRunningControlsFragment) pager.get().getSupportFragmentManager().findFragmentByTag("f0");
            // Calling updateUI directly makes the distance text cover both readings before it is
            // read.
            controls.updateUI();
            // The screen formats distance with %.03f, so 0.2 km shows as 0.200.
            assertEquals(String.format("%.03f", track.getDistance()),
                    ((TextView) controls.getView().findViewById(R.id.distance_text_view)).getText().toString());
            // Pausing ends the recording: afterwards the stored track has an end time, is no
            // longer running, and the service has stopped itself.
            controls.getView().findViewById(R.id.pause_button).performClick();
        }

        Track saved = TrackDbHelper.get(context).getTrack(track.getUUID());
        assertNotNull(saved.getEndTime());
        assertFalse(saved.isRunning());
        assertEquals(user.getUUID(), saved.getUserUUID());
        assertEquals(2, saved.getTrackData().size());
        // 0.0018° of latitude gives about 0.200 km; the 0.005 km tolerance absorbs the earth
        // model.
        assertEquals(0.2, saved.getDistance(), 0.005);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void theTrackListShowsAStoredTrackAndOpensItOnTheMap() throws Exception {
        User user = signIn(context);
        Track track = newTrack(user);
        TrackDbHelper.get(context).insert(track);

        try (ActivityController<TrackListActivity> list = Robolectric.buildActivity(TrackListActivity.class,
                TrackListActivity.newIntent(TrackListFragment.Modes.MY_TRACKS, (valnovex.phototracker.PageItemContent) null, context)).setup()) {
            RecyclerView rows = list.get().findViewById(R.id.recycler_view);
            // Both the adapter count and the laid-out children are awaited, because the rows are
            // read as child views.
            await(() -> rows.getAdapter().getItemCount() > 0 && rows.getChildCount() > 0);
            int position = -1;
            // Only laid-out child views are searched. A row matches when both its start date and
            // its %.03f distance equal the track's; the last match wins, and -1 means none was
            // found.
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView date = rows.getChildAt(i).findViewById(R.id.list_item_start_date_text_view);
                if (track.getStartDateFormatted().equals(date.getText().toString())
                        && String.format("%.03f", track.getDistance()).equals(
                        ((TextView) rows.getChildAt(i).findViewById(R.id.distance_text_view)).getText().toString())) {
                    position = i;
                }
            }
            assertTrue("the stored track is listed", position >= 0);

            // The map button starts an activity; the assertions check its target class and the
            // EXTRA_TRACK_UUID it carries.
            rows.getChildAt(position).findViewById(R.id.list_item_track_map_button).performClick();
            Intent opened = shadowOf(list.get()).getNextStartedActivity();
            assertEquals(TrackViewMapActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(track.getUUID(), (UUID) opened.getSerializableExtra("EXTRA_TRACK_UUID"));
        }
    }
}
