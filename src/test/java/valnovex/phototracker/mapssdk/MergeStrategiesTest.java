/*
 * Feeds map commands one at a time into MapCommandsMerger, with each call returning the new queue,
 * and checks how zoom commands combine and what script text results. Relative zoom steps add up
 * into one command, an absolute zoom absorbs steps and replaces an earlier relative one, and other
 * commands keep a place of their own. The last test checks how a marker id is quoted in the
 * generated script.
 */
package valnovex.phototracker.mapssdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.LinkedList;
import java.util.Queue;

import ru.brisarex.geo.mapssdk.map.webview.js.EnableDragPan;
import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand;
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveMarker;
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoom;
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomIn;
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOut;
import ru.brisarex.geo.mapssdk.map.webview.merge.MapCommandsMerger;

/** Zoom commands waiting for the map page fold into one. */
public class MergeStrategiesTest {

    private final MapCommandsMerger mMerger = new MapCommandsMerger();

    /**
     * Starts from an empty queue and merges each command in, replacing the old queue with the
     * returned one, the way commands accumulate while waiting.
     */
    private Queue<JsMapViewCommand> queue(JsMapViewCommand... commands) {
        Queue<JsMapViewCommand> queue = new LinkedList<>();
        for (JsMapViewCommand command : commands) {
            queue = mMerger.mergeCommands(queue, command);
        }
        return queue;
    }

    @Test
    public void relativeZoomsAddUp() {
        // +1 +2 −0.5 = +2.5, so one ZoomIn of 2.5 remains; the resulting animate flag is true.
        Queue<JsMapViewCommand> queue = queue(new ZoomIn(1f, true), new ZoomIn(2f, false), new ZoomOut(0.5f, true));
        assertEquals(1, queue.size());
        assertEquals("controller.zoomIn(2.5, true);", queue.peek().getScript());

        // −3 +1 = −2, and a negative sum comes out as a ZoomOut by its absolute value.
        queue = queue(new ZoomOut(3f, true), new ZoomIn(1f, true));
        assertEquals("controller.zoomOut(2.0, true);", queue.peek().getScript());
    }

    @Test
    public void absoluteZoomAbsorbsStepsAndOtherCommandsQueueApart() {
        // 10 + 2 − 0.5 = 11.5: the later steps fold into the SetZoom, which keeps its animate flag
        // true.
        Queue<JsMapViewCommand> queue = queue(new SetZoom(10f, true), new ZoomIn(2f, false), new ZoomOut(0.5f, false));
        assertEquals(1, queue.size());
        assertEquals("controller.setZoom(11.5, true);", queue.peek().getScript());

        // The SetZoom discards the earlier ZoomIn even across EnableDragPan, since the result is
        // 5.0 rather than 6.0. It also takes the head of the queue, ahead of EnableDragPan.
        queue = queue(new ZoomIn(1f, true), new EnableDragPan(false), new SetZoom(5f, false));
        assertEquals(2, queue.size());
        assertEquals("controller.setZoom(5.0, false);", queue.poll().getScript());
        assertEquals("controller.enableDragPan(false);", queue.poll().getScript());
    }

    @Test
    public void markerIdWithAnApostropheStaysOneString() {
        // The id is written inside a double-quoted script string, so the apostrophe inside it
        // needs no escaping.
        assertEquals("controller.removeMarker(\"photo_Anna's walk.jpg\");",
                new RemoveMarker("photo_Anna's walk.jpg").getScript());
    }
}
