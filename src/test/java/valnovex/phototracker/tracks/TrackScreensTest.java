/*
 * Covers four track screens under Robolectric, each test first inserting a track that newTrack
 * builds for a signed-in user. The editor test reaches into the map fragment's edit callback to
 * move the last point, then confirms and saves, and checks the stored point, distance and
 * northeast bound. The chart test reads the LineChart data sets and the texts filled when a value
 * is highlighted. The hidden-tracks test marks the track hidden on the current user and restores
 * it from its row. The link test resolves shared links through the package manager to the activity
 * that opens them, and checks that a track link lists just that track.
 */
package valnovex.phototracker.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valnovex.phototracker.tracks.TracksTestSupport.await;
import static valnovex.phototracker.tracks.TracksTestSupport.newTrack;
import static valnovex.phototracker.tracks.TracksTestSupport.signIn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.POIListActivity;
import valnovex.phototracker.activity.TrackChartActivity;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.activity.UserInfoActivity;
import valnovex.phototracker.backend.PhotoTrackerBackend;
import valnovex.phototracker.activity.TrackEditMapActivity;
import valnovex.phototracker.activity.HiddenTracksListActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.User;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapBaseFragment;
import valnovex.phototracker.fragment.OnMapSupportEditTrackPointsCallback;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;

/** Jobs 13 (edit a track's points), 14 (charts), 16 (restore hidden tracks) and shared links. */
@RunWith(RobolectricTestRunner.class)
public class TrackScreensTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aPointMovedOnTheEditorMapIsSavedWithNewTotals() throws Exception {
        Track track = newTrack(signIn(context));
        TrackDbHelper.get(context).insert(track);
        // The OPEN_STREET_MAP engine is chosen before the editor opens, so that setting applies
        // when the map container is filled.
        Settings.get(context).setMapEngine(Settings.MapEngines.OPEN_STREET_MAP);

        try (ActivityController<TrackEditMapActivity> editor = Robolectric.buildActivity(TrackEditMapActivity.class,
                TrackEditMapActivity.newIntent(context, track.getUUID(), false)).setup()) {
            TrackEditMapActivity activity = editor.get();
            // The map fragment is added asynchronously, so the test waits for it to land in
            // R.id.map_container.
            await(() -> activity.getSupportFragmentManager().findFragmentById(R.id.map_container) instanceof MapBaseFragment);
            MapBaseFragment map = (MapBaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_container);
            // what the map does when a point is moved by a tap: it changes the point and tells the editor
            Field field = map.getClass().getDeclaredField("mOnMapSupportEditTrackPointsCallback");
            field.setAccessible(true);
            OnMapSupportEditTrackPointsCallback callback = (OnMapSupportEditTrackPointsCallback) field.get(map);
            // The point is moved on the map's own Track object, as a tap would move it, and that
            // same object is passed to onTrackChanged.
            Track shown = map.getTrack();
            // Move mode is entered before the change, matching the order the map follows for a
            // tap: mode on, point changed, editor told.
            callback.onEnterMoveTrackPointMode();
            TrackLocation last = shown.getTrackData().get(2);
            // 0.0036° north is about 0.4 km; the assertion below expects the track's distance to
            // grow by about that much.
            last.setLatitude(last.getLatitude() + 0.0036);
            callback.onTrackChanged(shown);
            // Runs the tasks posted to the main looper, so the editor's reaction to onTrackChanged
            // is done before the buttons are pressed.
            shadowOf(android.os.Looper.getMainLooper()).idle();

            // Confirming the move must reveal save_confirm_frame; pressing save then has to set
            // RESULT_OK.
            activity.findViewById(R.id.move_point_confirm_button).performClick();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.save_confirm_frame).getVisibility());
            activity.findViewById(R.id.save_button).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }

        Track saved = TrackDbHelper.get(context).getTrack(track.getUUID());
        // The original track object still holds the old latitude, so adding 0.0036 gives the
        // expected stored value.
        assertEquals(track.getTrackData().get(2).getLatitude() + 0.0036, saved.getTrackData().get(2).getLatitude(), 1e-9);
        assertEquals(track.getDistance() + 0.4, saved.getDistance(), 0.01);
        // The moved point is now the northernmost, so the saved northeast bound equals its
        // latitude only if the bounds were recalculated on save.
        assertEquals(saved.getTrackData().get(2).getLatitude(), saved.getNortheast_latitude(), 1e-9);
    }

    @Test
    public void theChartScreenFillsItsDataSetsFromTheTrackAndShowsTheValuesUnderAHighlight() throws Exception {
        Track track = newTrack(signIn(context));
        TrackDbHelper.get(context).insert(track);

        try (ActivityController<TrackChartActivity> charts = Robolectric.buildActivity(TrackChartActivity.class,
                TrackChartActivity.newIntent(context, track.getUUID())).setup()) {
            Activity activity = charts.get();
            LineChart altitude = activity.findViewById(R.id.altitude_chart_view);
            LineChart speed = activity.findViewById(R.id.speed_chart_view);
            LineChart heartRate = activity.findViewById(R.id.hr_chart_view);
            // The altitude frame turning visible is the sign that the chart data is in.
            await(() -> activity.findViewById(R.id.altitude_outer_frame_view).getVisibility() == View.VISIBLE);

            LineData altitudes = altitude.getData();
            // Each chart has one data set with one entry per track point, three here; index 2 is
            // the last point.
            assertEquals(3, altitudes.getDataSetByIndex(0).getEntryCount());
            assertEquals(12f, altitudes.getDataSetByIndex(0).getEntryForIndex(2).getY(), 1e-3);
            assertEquals(3, speed.getData().getDataSetByIndex(0).getEntryCount());
            // 400 m in 2 minutes is 12 km/h
            assertEquals(12f, speed.getData().getDataSetByIndex(0).getEntryForIndex(2).getY(), 0.2);
            // Heart rate at the last point is 102; the heart-rate frame must be visible and the
            // cadence frame must not.
            assertEquals(102f, heartRate.getData().getDataSetByIndex(0).getEntryForIndex(2).getY(), 1e-3);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.hr_outer_frame_view).getVisibility());
            assertFalse(activity.findViewById(R.id.cad_outer_frame_view).getVisibility() == View.VISIBLE);

            // The highlight uses the last entry's own x value, whatever the x axis measures, so it
            // lands on that entry.
            float lastX = altitudes.getDataSetByIndex(0).getEntryForIndex(2).getX();
            // Passing true makes the chart call its value-selected listener, which is what fills
            // the current-value texts checked next.
            altitude.highlightValue(new Highlight(lastX, 12f, 0), true);
            // For altitude only a non-empty text is checked, while the heart-rate text must start
            // with 102, the highlighted point's value.
            assertNotEquals("", ((TextView) activity.findViewById(R.id.altitude_current_text_view)).getText().toString());
            assertTrue(((TextView) activity.findViewById(R.id.hr_current_text_view)).getText().toString().startsWith("102"));
        }
    }

    @Test
    public void aHiddenTrackIsListedOnTheHiddenTracksScreenAndRestoredFromIt() throws Exception {
        User user = signIn(context);
        Track track = newTrack(user);
        TrackDbHelper.get(context).insert(track);
        // The hidden list lives on the User, so the user must be saved back through CurrentUser
        // before the screen reads it.
        user.addHideTrack(track.getUUID());
        CurrentUser.get(context).saveCurrentUser(user);

        try (ActivityController<HiddenTracksListActivity> hidden = Robolectric.buildActivity(HiddenTracksListActivity.class,
                HiddenTracksListActivity.newIntent(context)).setup()) {
            RecyclerView rows = hidden.get().findViewById(R.id.restore_hide_tracks_recycler_view);
            // One row is expected, because only this track was hidden.
            await(() -> rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
            assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.list_item_track_description_text_view)).getText()
                    .toString().startsWith(track.getStartDateFormatted()));

            // Restore must empty the list and take the UUID off the stored user's hide list.
            rows.getChildAt(0).findViewById(R.id.list_item_restore_button).performClick();
            await(() -> rows.getAdapter().getItemCount() == 0);
            assertFalse(CurrentUser.get(context).getCurrentUser().isTrackInHideTracks(track.getUUID()));
        }
    }

    /**
     * Returns the activity class the package manager picks for a link, or null when none matches,
     * which makes the caller's assertEquals fail.
     */
    private Class<?> screenFor(Intent link) throws ClassNotFoundException {
        ResolveInfo resolved = context.getPackageManager().resolveActivity(link, 0);
        return resolved == null ? null : Class.forName(resolved.activityInfo.name);
    }

    @Test
    public void eachSharedLinkOpensTheScreenThatReadsItAndATrackLinkShowsThatTrack() throws Exception {
        User user = signIn(context);
        Track other = newTrack(user);
        // A second track with an earlier start time, so that the database holds two tracks and the
        // link must narrow the list to one.
        other.setStartTime(new java.util.Date(1_000_000_000_000L));
        TrackDbHelper.get(context).insert(other);
        Track track = newTrack(user);
        TrackDbHelper.get(context).insert(track);
        // the links as TrackUtils.shareTrack, POIUtils and TrackUtils.shareUser write them
        Intent trackLink = new Intent(Intent.ACTION_VIEW, Uri.parse(PhotoTrackerBackend.URL_MAP_TRACK
                + "?track_id=" + track.getUUID() + "&smooth_track=false&locale=en"));
        assertEquals(POIListActivity.class, screenFor(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.backend-host.example/poi?poi_uuid=" + java.util.UUID.randomUUID()))));
        assertEquals(UserInfoActivity.class, screenFor(new Intent(Intent.ACTION_VIEW,
                Uri.parse(PhotoTrackerBackend.URL_GET_USER + "?user_uuid=" + java.util.UUID.randomUUID()))));
        assertEquals(TrackListActivity.class, screenFor(trackLink));

        // The link intent itself starts the list, as it would after resolving it.
        try (ActivityController<TrackListActivity> screen = Robolectric.buildActivity(TrackListActivity.class, trackLink).setup()) {
            RecyclerView rows = screen.get().findViewById(R.id.recycler_view);
            // Waiting for exactly one item shows that the other track is left out.
            await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1 && rows.getChildCount() == 1);
            assertEquals(track.getStartDateFormatted(),
                    ((TextView) rows.getChildAt(0).findViewById(R.id.list_item_start_date_text_view)).getText().toString());
        }
    }
}
