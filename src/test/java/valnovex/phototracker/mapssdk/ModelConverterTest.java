/*
 * Converts values with ModelConverterKt between two model packages: the LatLon, MapBounds,
 * MarkerEntity and layer types imported here, and their same-named counterparts written with fully
 * qualified names. Coordinates and bounds are converted both ways and compared by equality;
 * markers and layers are converted one way and checked field by field. The fully qualified names
 * show which side each value belongs to, because both packages use the same simple names.
 */
package valnovex.phototracker.mapssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kotlin.Pair;
import ru.brisarex.geo.data.layers.RenderingType;
import ru.pelraro.maps.data.ImageAlignment;
import ru.pelraro.maps.data.LatLon;
import ru.pelraro.maps.data.MapBounds;
import ru.pelraro.maps.data.MapLocation;
import ru.pelraro.maps.data.MarkerEntity;
import ru.pelraro.maps.data.MarkerImage;
import ru.pelraro.maps.data.PresetSrc;
import ru.pelraro.maps.data.layers.FillLayer;
import ru.pelraro.maps.data.layers.FillPaintProperties;
import ru.pelraro.maps.data.layers.LineLayer;
import ru.pelraro.maps.data.layers.LinePaintProperties;
import ru.pelraro.maps.data.layers.PaintColor;
import ru.pelraro.maps.data.layers.PaintOpacity;
import ru.pelraro.maps.sdk.internal.ModelConverterKt;

/** The facade's model and the web-view engine's model convert into each other. */
public class ModelConverterTest {

    @Test
    public void coordinatesAndBoundsConvertBothWays() {
        LatLon latLon = new LatLon(55.75, 37.61);
        ru.brisarex.geo.data.LatLon common = ModelConverterKt.toCommonLatLon(latLon);
        assertEquals(55.75, common.getLatitude(), 0.0);
        assertEquals(37.61, common.getLongitude(), 0.0);
        // After the round trip the result equals the original, so latitude and longitude come back
        // unchanged.
        assertEquals(latLon, ModelConverterKt.toMailLatLon(common));

        // The first corner is the southwest and the second the northeast, as the converted bounds'
        // getters show.
        MapBounds bounds = new MapBounds(new LatLon(55.7, 37.5), new LatLon(55.8, 37.7));
        ru.brisarex.geo.data.MapBounds commonBounds = ModelConverterKt.toCommonMapBounds(bounds);
        assertEquals(55.7, commonBounds.getSouthwest().getLatitude(), 0.0);
        assertEquals(37.7, commonBounds.getNortheast().getLongitude(), 0.0);
        assertEquals(bounds, ModelConverterKt.toMailMapBounds(commonBounds));
    }

    @Test
    public void markerKeepsIdLocationImageAndAlignment() {
        // Only latitude and longitude are set on the location; the alignment is Center with
        // offsets 3 and 4.
        MarkerEntity marker = new MarkerEntity("PHOTO_1", new MapLocation(55.75, 37.61, null, null, null, null),
                new PresetSrc(MarkerImage.Pin), new ImageAlignment.Center(3, 4));

        ru.brisarex.geo.data.MarkerEntity common = ModelConverterKt.toCommonMarkerEntity(marker);

        assertEquals("PHOTO_1", common.getId());
        assertEquals(55.75, common.getCoordinates().getLatitude(), 0.0);
        assertEquals(37.61, common.getCoordinates().getLongitude(), 0.0);
        // A preset image maps onto the same-named enum constant on the other side, compared by
        // identity.
        assertSame(ru.brisarex.geo.data.MarkerImage.Pin, ((ru.brisarex.geo.data.PresetSrc) common.getImageSrc()).getImage());
        ru.brisarex.geo.data.ImageAlignment alignment = common.getAlignment();
        // Center alignment becomes the string value center, with its offsets carried over.
        assertEquals("center", alignment.getValue());
        assertEquals(3, alignment.get_offsetX());
        assertEquals(4, alignment.get_offsetY());
    }

    @Test
    public void layersKeepTheirKindAndPaint() {
        // Line paint is a custom colour, width 3, custom opacity 0.5, dash array pair (2, 1) and
        // no gradient.
        LineLayer line = new LineLayer("layer", "source", new LinePaintProperties(
                new PaintColor.CustomColor("#AE3478"), 3, new PaintOpacity.CustomOpacity(0.5f), new Pair<>(2f, 1f), null));
        ru.brisarex.geo.data.layers.Layer commonLine = ModelConverterKt.toCommonLayer(line);
        assertTrue(commonLine instanceof ru.brisarex.geo.data.layers.LineLayer);
        // The rendering type follows the layer's class: Line here, Fill for the fill layer below.
        assertSame(RenderingType.Line, commonLine.getType());
        assertEquals("layer", commonLine.getLayerId());
        assertEquals("source", commonLine.getSourceId());
        ru.brisarex.geo.data.layers.LinePaintProperties linePaint =
                (ru.brisarex.geo.data.layers.LinePaintProperties) commonLine.getPaintProperties();
        // Paint values are compared by equality after conversion, so each variant keeps its
        // contents.
        assertEquals(new ru.brisarex.geo.data.layers.PaintColor.CustomColor("#AE3478"), linePaint.getLineColor());
        assertEquals(3, linePaint.getLineWidth());
        assertEquals(new ru.brisarex.geo.data.layers.PaintOpacity.CustomOpacity(0.5f), linePaint.getLineOpacity());
        assertEquals(new Pair<>(2f, 1f), linePaint.getLineDasharray());
        // A null gradient stays null.
        assertNull(linePaint.getLineGradient());

        // This fill paint takes its colour and opacity from the source fields color and alpha
        // instead of fixed values.
        FillLayer fill = new FillLayer("fill", "area", new FillPaintProperties(
                new PaintColor.SourceColor("color"), new PaintOpacity.SourceOpacity("alpha")));
        ru.brisarex.geo.data.layers.Layer commonFill = ModelConverterKt.toCommonLayer(fill);
        assertSame(RenderingType.Fill, commonFill.getType());
        ru.brisarex.geo.data.layers.FillPaintProperties fillPaint =
                (ru.brisarex.geo.data.layers.FillPaintProperties) commonFill.getPaintProperties();
        // Source-driven variants keep their field names.
        assertEquals("color", ((ru.brisarex.geo.data.layers.PaintColor.SourceColor) fillPaint.getFillColor()).getColorField());
        assertEquals("alpha", ((ru.brisarex.geo.data.layers.PaintOpacity.SourceOpacity) fillPaint.getFillOpacity()).getOpacityField());
    }
}
