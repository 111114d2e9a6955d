/*
 * Table-driven check of DistanceMarker.isDistanceMarkerVisible. For each zoom from 13 down to 4,
 * the table pairs a distance that is just hidden with the smallest distance that is still shown.
 */
package valnovex.phototracker.maps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valnovex.phototracker.maps.openstreet.DistanceMarker;

/** Distance markers thin out as the map zooms out (the rule every engine applies). */
@RunWith(RobolectricTestRunner.class)
public class DistanceMarkerRuleTest {

    @Test
    public void coarserUnitsShowAsTheZoomFalls() {
        // For example, at zoom 12 distance 7 is hidden and 8 is shown; at zoom 11 distance 8 is
        // hidden too, and 15 is needed.
        Object[][] cases = {
                // zoom, distance, visible
                {13.0, 7L, true},
                {12.0, 7L, false}, {12.0, 8L, true},
                {11.0, 8L, false}, {11.0, 15L, true},
                {10.0, 15L, false}, {10.0, 30L, true},
                {9.0, 30L, false}, {9.0, 40L, true},
                {8.0, 40L, false}, {8.0, 150L, true},
                {7.0, 150L, false}, {7.0, 300L, true},
                {6.0, 300L, false}, {6.0, 400L, true},
                {5.0, 400L, false}, {5.0, 1000L, true},
                {4.0, 1000L, false},
        };
        for (Object[] c : cases) {
            // The message names the zoom and distance of a failing row; the Boolean in c[2] is
            // compared with the boxed result.
            assertEquals("zoom " + c[0] + " distance " + c[1], c[2],
                    DistanceMarker.isDistanceMarkerVisible((Long) c[1], (Double) c[0]));
        }
    }
}
