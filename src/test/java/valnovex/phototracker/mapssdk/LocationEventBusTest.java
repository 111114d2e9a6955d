/*
 * Checks that LocationEventBus activates its location source when someone subscribes and
 * deactivates it when the last subscriber leaves, whether or not a fix arrived in between. The
 * recording source keeps the listener the bus hands it. The test can then push a fix through that
 * listener and see it delivered once the main looper runs.
 */
package valnovex.phototracker.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ru.brisarex.geo.data.LocationSource;
import ru.brisarex.geo.data.MapError;
import ru.brisarex.geo.data.MapLocation;
import ru.brisarex.geo.mapssdk.eventbus.LocationEventBus;

/** The location bus runs its source only while someone listens. */
@RunWith(RobolectricTestRunner.class)
public class LocationEventBusTest {

    /** Records activation and keeps the listener so a fix can be pushed through it. */
    private static final class RecordingLocationSource implements LocationSource {
        /**
         * Set only by the activate that takes a listener. The test invokes it to push a fix as if
         * it came from the source.
         */
        Function1<? super MapLocation, Unit> listener;
        /**
         * Flipped by activate and deactivate; the assertions read it to see which calls the bus
         * made.
         */
        boolean active;

        @Override
        public void setMapErrorListener(Function1<? super MapError, Unit> onMapError) {
        }

        @Override
        public void activate(Function1<? super MapLocation, Unit> listener) {
            this.listener = listener;
            active = true;
        }

        @Override
        public void activate() {
            active = true;
        }

        @Override
        public void deactivate() {
            active = false;
        }
    }

    @Test
    public void lastUnsubscribeDeactivatesTheSource() {
        // as DepsContainer builds it
        LocationEventBus bus = new LocationEventBus(new Handler(Looper.getMainLooper()));
        RecordingLocationSource source = new RecordingLocationSource();
        bus.setLocationSource(source);
        List<MapLocation> received = new ArrayList<>();
        Function1<MapLocation, Unit> onLocation = location -> {
            received.add(location);
            return Unit.INSTANCE;
        };

        bus.subscribe(onLocation);
        assertTrue(source.active);
        // Only latitude, longitude and the 5f value are set; the other fields are null.
        MapLocation fix = new MapLocation(55.75, 37.61, null, null, 5f, null);
        source.listener.invoke(fix);
        // The fix is counted as received only after idling the main looper, which runs work the
        // bus posted to its handler.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        bus.unsubscribe(onLocation);
        // This subscriber was the only one, so unsubscribing stops the source.
        assertFalse(source.active);

        // again, leaving before any fix arrives
        bus.subscribe(onLocation);
        assertTrue(source.active);
        bus.unsubscribe(onLocation);
        assertFalse(source.active);
    }
}
