/*
 * Feeds JSON strings into WebViewEventBus and checks the MapViewEvent subtype and fields its
 * subscriber receives. Each post runs the main looper to flush delivery, then reads the newest
 * event from the list the subscriber fills. The last test passes those events to
 * MapCommonEventForwarder to see which of them reach the common listener.
 */
package valnovex.phototracker.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.squareup.moshi.Moshi;
import com.squareup.moshi.adapters.EnumJsonAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import ru.brisarex.geo.data.MapCommonEvent;
import ru.brisarex.geo.data.MapEventType;
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent;
import ru.brisarex.geo.mapssdk.map.event.MoveEnd;
import ru.brisarex.geo.mapssdk.map.event.None;
import ru.brisarex.geo.mapssdk.map.event.OnMapClicked;
import ru.brisarex.geo.mapssdk.map.event.OnMarkerClicked;
import ru.brisarex.geo.mapssdk.map.event.ZoomEnd;
import ru.brisarex.geo.mapssdk.map.webview.JsonEvent;
import ru.brisarex.geo.mapssdk.map.webview.MapCommonEventForwarder;
import ru.brisarex.geo.mapssdk.map.webview.MapJsonEventConverter;
import ru.brisarex.geo.mapssdk.map.webview.TypeJson;
import ru.brisarex.geo.mapssdk.map.webview.js.WebViewEventBus;

/** A message the map page posts to the bridge becomes the matching map event. */
@RunWith(RobolectricTestRunner.class)
public class MapJsonEventConverterTest {

    /**
     * Filled by the bus subscriber in arrival order. It is shared by every post within one test,
     * since JUnit creates a new instance per test.
     */
    private final List<MapViewEvent> mEvents = new ArrayList<>();
    private final WebViewEventBus mBus = newBus();

    private WebViewEventBus newBus() {
        // built as DepsContainer builds it
        Moshi moshi = new Moshi.Builder().build().newBuilder()
                .add(TypeJson.class, EnumJsonAdapter.create(TypeJson.class))
                .build();
        WebViewEventBus bus = new WebViewEventBus(new MapJsonEventConverter(), moshi.adapter(JsonEvent.class),
                new Handler(Looper.getMainLooper()));
        bus.subscribe(event -> {
            mEvents.add(event);
            return Unit.INSTANCE;
        });
        return bus;
    }

    /**
     * Returns the last recorded event, so it assumes the post produced one; with an empty list it
     * throws.
     */
    private MapViewEvent post(String json) {
        mBus.postMessage(json);
        shadowOf(Looper.getMainLooper()).idle();
        return mEvents.get(mEvents.size() - 1);
    }

    @Test
    public void moveEndCarriesPositionZoomAndBounds() {
        // Bounds arrive as _sw and _ne corners, each with lat and lng; coords become the event's
        // lat and lon.
        MapViewEvent event = post("{\"type\":\"MoveEnd\",\"userInitiated\":true,\"coords\":{\"lat\":55.75,\"lng\":37.61},"
                + "\"zoom\":12.5,\"bounds\":{\"_sw\":{\"lat\":55.7,\"lng\":37.5},\"_ne\":{\"lat\":55.8,\"lng\":37.7}}}");

        assertTrue(event instanceof MoveEnd);
        MoveEnd moveEnd = (MoveEnd) event;
        assertTrue(moveEnd.getUserInitiated());
        assertEquals(55.75, moveEnd.getLat(), 0.0);
        assertEquals(37.61, moveEnd.getLon(), 0.0);
        assertEquals(12.5, moveEnd.getZoom(), 0.0);
        assertEquals(55.7, moveEnd.getMapBounds().getSouthwest().getLatitude(), 0.0);
        assertEquals(37.7, moveEnd.getMapBounds().getNortheast().getLongitude(), 0.0);
    }

    @Test
    public void clicksCarryScreenPointOrMarkerIdAndAnEmptyMessageIsNone() {
        // A Touch message becomes OnMapClicked, with uiCoords read as the x and then the y of the
        // screen location.
        OnMapClicked click = (OnMapClicked) post("{\"type\":\"Touch\",\"userInitiated\":true,"
                + "\"coords\":{\"lat\":1.5,\"lng\":2.5},\"uiCoords\":[10.0,20.0]}");
        assertEquals(1.5, click.getLat(), 0.0);
        assertEquals(10.0, click.getScreenLocation().getX(), 0.0);
        assertEquals(20.0, click.getScreenLocation().getY(), 0.0);

        // The markerId is passed through as given.
        OnMarkerClicked markerClick = (OnMarkerClicked) post("{\"type\":\"OnMarkerClicked\",\"markerId\":\"PHOTO_a.jpg\","
                + "\"coords\":{\"lat\":3.0,\"lng\":4.0}}");
        assertEquals("PHOTO_a.jpg", markerClick.getMarkerId());
        assertEquals(4.0, markerClick.getLon(), 0.0);

        // The JSON literal null, meaning no message, yields None rather than an exception.
        assertTrue(post("null") instanceof None);
    }

    @Test
    public void commonListenerGetsTheFlatEvent() {
        List<MapCommonEvent> common = new ArrayList<>();
        MapCommonEventForwarder forwarder = new MapCommonEventForwarder(event -> {
            common.add(event);
            return Unit.INSTANCE;
        });

        // Both messages go through post first, so mEvents holds ZoomEnd and then the Load event.
        forwarder.invoke(post("{\"type\":\"ZoomEnd\",\"zoom\":9.0,\"scale\":2.0}"));
        forwarder.invoke(post("{\"type\":\"Load\"}"));

        // Only ZoomEnd reached the common listener; forwarding the Load event produced no common
        // event.
        assertEquals(1, common.size());
        assertSame(MapEventType.ZoomEnd, common.get(0).getEventType());
        assertEquals(9.0, common.get(0).getZoom(), 0.0);
        assertEquals(2.0, common.get(0).getScale(), 0.0);
        // The bus still delivered ZoomEnd as its own type before the forwarder flattened it.
        assertTrue(mEvents.get(0) instanceof ZoomEnd);
    }
}
