package valnovex.phototracker.tracks;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.UUID;
import java.util.function.BooleanSupplier;


import valnovex.phototracker.BaseSettings;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;

/** Shared set-up of the track tests: a signed-in user, a stored-track shape, waiting on the main looper, popup menus. */
final class TracksTestSupport {
    private TracksTestSupport() {
    }

    static User signIn(Context context) {
        Settings.get(context).setAccessDenied(false);
        Settings.get(context).setDistanceUnits(Settings.DistanceUnits.METRICS);
        User user = new User(UUID.randomUUID());
        user.setAccessToken(UUID.randomUUID());
        user.setName("walker");
        CurrentUser.get(context).saveCurrentUser(user);
        return CurrentUser.get(context).getCurrentUser();
    }

    /** A finished track of the user: 3 points 200 m apart going north, one a minute, with heart rate. */
    static Track newTrack(User owner) {
        Track track = new Track();
        track.setUserUUID(owner.getUUID());
        track.setActive(DbSchema.ACTIVE);
        track.setSync(DbSchema.NOT_SYNC);
        track.setOnline(0);
        long start = System.currentTimeMillis() - 600_000L;
        for (int i = 0; i < 3; i++) {
            track.addTrackItem(new TrackLocation(30.3, 59.9 + i * 0.0018, 10 + i, 5, 100 + i, 0, new Date(start + i * 60_000L)));
        }
        track.setStartTime(new Date(start));
        track.setEndTime(new Date(start + 120_000L));
        track.recalculateTotals();
        return track;
    }

    /** The settings screen stores the point interval as an index into 1, 2, 3, 5, 10 ... seconds. */
    static void setWalkIntervalIndex(Context context, int index) throws Exception {
        Method setInt = BaseSettings.class.getDeclaredMethod("setInt", String.class, int.class);
        setInt.setAccessible(true);
        setInt.invoke(Settings.get(context), Settings.KEY_MAP_WALK_TIMER_INTERVAL, index);
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }
}
