/*
 * Serializes a list of map sources through SourcesAndLayersAdapter, which is backed by Moshi with
 * one adapter per source and layer kind, and compares the output with the exact JSON expected.
 */
package valnovex.phototracker.mapssdk;

import static org.junit.Assert.assertEquals;

import com.squareup.moshi.Moshi;

import org.junit.Test;

import java.util.Collections;

import ru.brisarex.geo.data.LatLon;
import ru.brisarex.geo.data.layers.CircleSource;
import ru.brisarex.geo.mapssdk.map.webview.JsonCircleSourceAdapter;
import ru.brisarex.geo.mapssdk.map.webview.JsonFillLayerAdapter;
import ru.brisarex.geo.mapssdk.map.webview.JsonGeojsonSourceAdapter;
import ru.brisarex.geo.mapssdk.map.webview.JsonLineLayerAdapter;
import ru.brisarex.geo.mapssdk.map.webview.JsonPolylineSourceAdapter;
import ru.brisarex.geo.mapssdk.map.webview.SourcesAndLayersAdapter;

/** Map sources are written as the JSON the map page reads. */
public class SourcesAndLayersAdapterTest {

    private final SourcesAndLayersAdapter mAdapter = newAdapter();

    private static SourcesAndLayersAdapter newAdapter() {
        // built as DepsContainer builds it
        return new SourcesAndLayersAdapter(new Moshi.Builder().build().newBuilder()
                .add(new JsonPolylineSourceAdapter())
                .add(new JsonGeojsonSourceAdapter())
                .add(new JsonCircleSourceAdapter())
                .add(new JsonLineLayerAdapter())
                .add(new JsonFillLayerAdapter())
                .build());
    }

    @Test
    public void circleSourceIsWrittenWithItsIdCenterRadiusAndSteps() {
        // Radius 500.0 and 64 steps.
        CircleSource circle = new CircleSource("area", new LatLon(55.75, 37.61), 500.0, 64);

        String json = mAdapter.toJson(Collections.singletonList(circle));

        // The circle is written under type.circle, with the centre as [longitude, latitude], so
        // 37.61 comes first. Comparing the whole string also fixes key order and number
        // formatting.
        assertEquals("[{\"id\":\"area\",\"type\":{\"circle\":"
                + "{\"center\":[37.61,55.75],\"radius\":500.0,\"steps\":64}}}]", json);
    }
}
