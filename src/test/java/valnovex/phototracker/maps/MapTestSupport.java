package valnovex.phototracker.maps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackViewMapActivity;

/** Opens the track view screen (a BaseMapContainerFragment) and waits for background work. */
final class MapTestSupport {
    private MapTestSupport() { }

    static ActivityController<TrackViewMapActivity> openTrackView(UUID trackUUID) {
        ActivityController<TrackViewMapActivity> controller = Robolectric.buildActivity(TrackViewMapActivity.class,
                TrackViewMapActivity.newIntent(RuntimeEnvironment.getApplication(), trackUUID, true)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static Fragment mapFragment(ActivityController<TrackViewMapActivity> controller) {
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.map_container);
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            Thread.sleep(20);
        }
    }
}
