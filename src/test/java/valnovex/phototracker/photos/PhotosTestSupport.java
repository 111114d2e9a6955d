/*
 * Static helpers shared by the photo tests: one writes a small fixed JPEG to a file, one saves a
 * fresh user as the current user, one builds an active two-point track, and one polls a condition
 * while draining the main looper. Tests call signIn before newTrack so the track can carry the
 * owner's UUID, and they insert the track themselves, since newTrack never touches the database.
 */
package valnovex.phototracker.photos;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;

/** Shared set-up of the photo tests: a signed-in user, a track of theirs, a small JPEG file. */
final class PhotosTestSupport {
    /** A 2x2 grey baseline JPEG without EXIF data. */
    private static final String JPEG = "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/wAALCAACAAIBAREA/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/9oACAEBAAA/APJK/9k=";

    private PhotosTestSupport() {
    }

    /**
     * Overwrites any existing file and returns the same File, so callers can pass it straight to
     * Uri.fromFile.
     */
    static File writeJpeg(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.getDecoder().decode(JPEG));
        }
        return file;
    }

    /**
     * Random UUIDs for the id and access token make each call a distinct user; the user returned
     * is the one read back from CurrentUser, not the object built here, so tests work with
     * whatever the store keeps.
     */
    static User signIn(Context context) {
        User user = new User(UUID.randomUUID());
        user.setAccessToken(UUID.randomUUID());
        user.setEmail("walker@users.example");
        user.setName("walker");
        CurrentUser.get(context).saveCurrentUser(user);
        return CurrentUser.get(context).getCurrentUser();
    }

    /** An active track of the user whose last point is at the given place. */
    static Track newTrack(User owner, double latitude, double longitude) {
        Track track = new Track(UUID.randomUUID());
        track.setUserUUID(owner.getUUID());
        track.setStartTime(Calendar.getInstance().getTime());
        track.setEndTime(Calendar.getInstance().getTime());
        track.setActive(DbSchema.ACTIVE);
        List<TrackLocation> points = new ArrayList<>();
        // TrackLocation takes longitude first: the first point sits 0.01 degrees west of the given
        // place and the second exactly on it, so the last point is (latitude, longitude), e.g.
        // 59.93, 30.31 in the tests.
        points.add(new TrackLocation(longitude - 0.01, latitude, 100));
        points.add(new TrackLocation(longitude, latitude, 120));
        track.setTrackData(points);
        return track;
    }

    /**
     * Polls every 20 ms for up to 20 seconds; each round first runs pending main-looper tasks so
     * callbacks posted to the main thread can fire, then checks the condition.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition that turns true on the final round still
            // passes.
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }
}
