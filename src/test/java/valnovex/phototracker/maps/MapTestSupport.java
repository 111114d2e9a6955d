/*
 * Helpers shared by the map tests. storedTrack builds a walk and inserts it through TrackDbHelper,
 * and openTrackView builds TrackViewMapActivity for a track UUID or null and idles the main
 * looper. mapFragment reads the fragment in map_container, and await polls the main looper until a
 * condition holds or 15 seconds pass. The tests use them in that order: store, open, await, then
 * inspect.
 */
package valnovex.phototracker.maps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackViewMapActivity;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;

/** Stores a walk, opens the track view screen (a BaseMapContainerFragment) and waits for background work. */
final class MapTestSupport {
    private MapTestSupport() { }

    static ActivityController<TrackViewMapActivity> openTrackView(UUID trackUUID) {
        ActivityController<TrackViewMapActivity> controller = Robolectric.buildActivity(TrackViewMapActivity.class,
                TrackViewMapActivity.newIntent(RuntimeEnvironment.getApplication(), trackUUID, true)).setup();
        // Idles once after setup so work posted during creation has run before the caller inspects
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A stored walk of 31 points northwards, 0.001 degrees apart, with the given photos. */
    static Track storedTrack(TrackPhoto... photos) {
        List<TrackLocation> locations = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
            // Point i lies at latitude 55.7 + i * 0.001, so point 0 is at 55.700 and point 30 at
            // 55.730. Timestamps are one minute apart from a fixed epoch millisecond value.
            locations.add(new TrackLocation(37.6, 55.7 + i * 0.001, 150, 5, new Date(1_700_000_000_000L + i * 60_000L)));
        }
        Track track = new Track(UUID.randomUUID());
        track.setTrackType(Track.TrackTypes.WALK_TRACK_TYPE);
        // The start time is taken from the first point.
        track.setStartTime(locations.get(0).getTimeStamp());
        track.setTrackData(locations);
        // The photos are copied into an ArrayList, which unlike List.of can be changed later, for
        // example when a photo is deleted. List.of throws on a null photo.
        track.setPhotoFiles(new ArrayList<>(List.of(photos)));
        // Totals are recomputed after the points and photos are set, before the track is inserted.
        track.recalculateTotals();
        TrackDbHelper.get(RuntimeEnvironment.getApplication()).insert(track);
        return track;
    }

    static Fragment mapFragment(ActivityController<TrackViewMapActivity> controller) {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.map_container);
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Deadline 15 seconds from now.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that holds at the last
            // round still passes. fail ends the loop by throwing.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            // A short sleep lets background threads make progress before the next idle.
            Thread.sleep(20);
        }
    }
}
