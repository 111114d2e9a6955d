/*
 * Wraps a map SDK's MapView and Map objects in stateless companion helpers that the rest of the
 * app calls to set up, draw on, move and query the map. Helpers taking a MapView defer their work
 * through getMapAsync until the Map is ready, while overloads taking a Map act at once for callers
 * already holding one, such as inside an OnZoomResult callback. Map center, zoom and style
 * round-trip through Settings: saveMapState writes them from a live map, and restoreMapState feeds
 * them into the global start options. Tracks become PolylineSource data plus a LineLayer that
 * refers to it by id, and markers are MarkerEntity objects addressed by a string id.
 */
package valnovex.phototracker.maps.vk

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.google.android.gms.maps.model.LatLng
import org.osmdroid.util.GeoPoint
import ru.pelraro.maps.data.BitmapSrc
import ru.pelraro.maps.data.CompassLocationMode
import ru.pelraro.maps.data.ImageAlignment
import ru.pelraro.maps.data.LatLon
import ru.pelraro.maps.data.MapBounds
import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.data.MapStyle
import ru.pelraro.maps.data.MarkerEntity
import ru.pelraro.maps.data.layers.LineLayer
import ru.pelraro.maps.data.layers.LinePaintProperties
import ru.pelraro.maps.data.layers.PaintColor
import ru.pelraro.maps.data.layers.PolylineSource
import ru.pelraro.maps.sdk.LogoConfig
import ru.pelraro.maps.sdk.Map
import ru.pelraro.maps.sdk.MapGlobalConfig
import ru.pelraro.maps.sdk.MapStartOptions
import ru.pelraro.maps.sdk.models.MapViewConfig
import ru.pelraro.maps.sdk.views.MapView
import valnovex.phototracker.Settings
import valnovex.phototracker.maps.openstreet.DistanceMarker
import valnovex.phototracker.utils.ProtectUtils
import valnovex.phototracker.utils.StringUtils
import valnovex.phototracker.utils.Utils

class VKMapHelper {

    companion object {
        /**
         * Callback for retrieveZoom; it also receives the ready Map, so the caller can go on with
         * the Map overloads such as addMarker or getMapBounds without another async wait.
         */
        interface OnZoomResult {
            fun onComplete(zoom: Double, map: Map)
        }

        /**
         * Callback for getMapBounds; it is not called at all when the map reports no bounds.
         */
        interface OnMapBoundsResult {
            fun onComplete(bounds: MapBounds)
        }

        /**
         * The when has a branch for each RuStoreMapLayers value, so a new layer value will not
         * compile here until it is given a style.
         */
        private fun getMapStyleByMapLayer(mapLayer: Settings.RuStoreMapLayers): MapStyle {
            return when (mapLayer) {
                Settings.RuStoreMapLayers.DEFAULT -> MapStyle.Main
                Settings.RuStoreMapLayers.DARK -> MapStyle.Dark
                Settings.RuStoreMapLayers.SIMPLE -> MapStyle.Simple
            }
        }

        /**
         * Sets these values as global start options through MapGlobalConfig rather than moving an
         * existing map; the compass mode and logo corner are fixed here and are not taken from
         * Settings.
         */
        private fun initStartOptions(initPos: LatLon, initZoomLevel: Float, initStyle: MapStyle){
            MapGlobalConfig.setMapStartOptions(
                MapStartOptions(
                    center = initPos,
                    zoomLevel = initZoomLevel,
                    style = initStyle,
                    compassLocationMode = CompassLocationMode.FreeArrow,
                    logoConfig = LogoConfig(LogoConfig.Alignment.BottomLeft)
                )
            )
        }

        /**
         * One helper serves both directions: step goes straight to zoomIn with animation, so a
         * negative step zooms out.
         */
        private fun zoom(mapView: MapView, step: Float) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.zoomIn(step, true)
            }
        }

        /**
         * Returns null when either coordinate is null; for example LatLon(55.75, null) gives null,
         * while LatLon(55.75, 37.61) gives LatLng(55.75, 37.61).
         */
        fun toStandardLatLon(source: LatLon): LatLng? {
            if ((source.latitude != null) && (source.longitude != null)) {
                return LatLng(source.latitude!!, source.longitude!!)
            } else
                return null
        }

        /**
         * sKey must match the id the marker was given in createMarker, since the map looks the
         * marker up by that id.
         */
        fun moveMarker(sKey: String, lat: Double, lon: Double, mapView: MapView) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.moveMarker(sKey, MapLocation(lat, lon), true, 0.0)
            }
        }

        fun zoomIn(mapView: MapView) {
            zoom(mapView, 1.0F)
        }

        /**
         * Reuses zoom with a step of -1.
         */
        fun zoomOut(mapView: MapView) {
            zoom(mapView, -1.0F)
        }

        /**
         * The main track is drawn in black at width 3, heavier than the width 1 used for other
         * tracks.
         */
        fun addMainTrackPolyline(
            points: List<com.google.android.gms.maps.model.LatLng>,
            polylineId: String,
            layerId: String,
            mapView: MapView
        ) {
            addPolyline(points, polylineId, layerId, "#000000", 3, mapView)
        }

        /**
         * The Int color is turned into a string by StringUtils.formatHexColor before being used as
         * a custom paint color; here the caller picks the layer id, which may differ from
         * polylineId.
         */
        fun addOtherTrackPolyline(
            points: List<com.google.android.gms.maps.model.LatLng>,
            polylineId: String,
            layerId: String,
            color: Int,
            mapView: MapView
        ) {
            val colorString = StringUtils.formatHexColor(color)
            addPolyline(points, polylineId, layerId, colorString, 1, mapView)
        }

        /**
         * The layer takes polylineId as its own id as well, so removeLayer with polylineId removes
         * it.
         */
        fun addOtherTrackPolyline(
            polyline: PolylineSource,
            polylineId: String,
            color: Int,
            mapView: MapView
        ) {
            val colorString = StringUtils.formatHexColor(color)
            addPolyline(polyline, polylineId, colorString, 1, mapView)
        }

        /**
         * Same as the MapView overload but draws at once on a Map the caller already holds.
         */
        fun addOtherTrackPolyline(
            polyline: PolylineSource,
            polylineId: String,
            color: Int,
            map: Map
        ) {
            val colorString = StringUtils.formatHexColor(color)
            addPolyline(polyline, polylineId, colorString, 1, map)
        }

        /**
         * The saved latitude, longitude and zoom come from Settings, and the style comes from
         * ruStoreMapLayer through getMapStyle.
         */
        fun restoreMapState(context: Context){
            initStartOptions(
                LatLon(Settings.get(context).ruStoreLat, Settings.get(context).ruStoreLon),
                Settings.get(context).ruStoreZoom.toFloat(),
                getMapStyle(context)
            )
        }

        fun getMapStyle(context: Context): MapStyle {
            return getMapStyleByMapLayer(Settings.get(context).ruStoreMapLayer)
        }

        /**
         * Settings are updated only once the map is ready, so they may still hold old values when
         * this call returns; the center is stored only when present, while zoom is written each
         * time.
         */
        fun saveMapState(mapView: MapView, context: Context) {
            mapView.getMapAsync { map ->
                if (!Utils.isNull(map.centerCoordinates)) {
                    Settings.get(context).ruStoreLat = map.centerCoordinates?.latitude
                    Settings.get(context).ruStoreLon = map.centerCoordinates?.longitude
                }
                Settings.get(context).ruStoreZoom = map.zoom
            }
        }

        /**
         * Points are encoded into a PolylineSource on the calling thread before waiting for the
         * map; the source is added before the layer because the layer refers to it by sourceId.
         */
        private fun addPolyline(
            points: List<LatLng>,
            polylineId: String,
            layerId: String,
            colorString: String,
            lineWidth: Int,
            mapView: MapView
        ) {
            val polyline = createPolyline(points, polylineId)
            mapView.getMapAsync { ruStoreMap ->
                runOnUiThread {
                    ruStoreMap.addMapDataSource(polyline)
                    val lineLayerOptions = LinePaintProperties(
                        lineColor = PaintColor.CustomColor(colorString),
                        lineWidth = lineWidth
                    )
                    // layerId and sourceId may differ here; sourceId must equal the id of the
                    // source added just above.
                    ruStoreMap.addLayer(LineLayer(layerId = layerId, sourceId = polylineId, paintProperties = lineLayerOptions))
                }
            }
        }

        /**
         * polylineId must equal the id inside the given PolylineSource, since the layer finds its
         * data by that id.
         */
        fun addPolyline(
            polyline: PolylineSource,
            polylineId: String,
            colorString: String,
            lineWidth: Int,
            mapView: MapView
        ) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.addMapDataSource(polyline)
                val lineLayerOptions = LinePaintProperties(
                    lineColor = PaintColor.CustomColor(colorString),
                    lineWidth = lineWidth
                )
                ruStoreMap.addLayer(LineLayer(layerId = polylineId, sourceId = polylineId, paintProperties = lineLayerOptions))
            }
        }

        /**
         * Acts on the Map directly, with no deferral and no thread switch.
         */
        fun addPolyline(
            polyline: PolylineSource,
            polylineId: String,
            colorString: String,
            lineWidth: Int,
            map: Map
        ) {
            map.addMapDataSource(polyline)
            val lineLayerOptions = LinePaintProperties(
                lineColor = PaintColor.CustomColor(colorString),
                lineWidth = lineWidth
            )
            map.addLayer(LineLayer(layerId = polylineId, sourceId = polylineId, paintProperties = lineLayerOptions))
        }

        /**
         * Draws a fixed nine-point line with source id "1" and layer id "2" in a fixed color at
         * width 4.
         */
        fun addPolylineTest(mapView: MapView) {
            val points = ArrayList<LatLng>()
            points.add(LatLng(55.7505, 37.6165))
            points.add(LatLng(55.7515, 37.6375))
            points.add(LatLng(55.7515, 37.6375))
            points.add(LatLng(55.7545, 37.6650))
            points.add(LatLng(55.7645, 37.7650))
            points.add(LatLng(55.7745, 37.7850))
            points.add(LatLng(55.7645, 37.8030))
            points.add(LatLng(55.7545, 37.8300))
            points.add(LatLng(55.7800, 37.8900))
            val polylineId = "1"
            val polyline = createPolyline(points, polylineId)
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.addMapDataSource(polyline)
                val lineLayerOptions = LinePaintProperties(
                    lineColor = PaintColor.CustomColor("#AE3478"),
                    lineWidth = 4
                )
                val layerId = "2"
                ruStoreMap.addLayer(
                    layer = LineLayer(
                        layerId = layerId,
                        sourceId = polylineId,
                        paintProperties = lineLayerOptions
                    )
                )
            }
        }

        fun applyMapStyle(mapView: MapView, style: MapStyle) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.changeStyle(style)
            }
        }

        /**
         * upLeftPoint becomes the north-west corner and downRightPoint the south-east corner of
         * the fitted area.
         */
        fun fitBounds(
            upLeftPoint: com.google.android.gms.maps.model.LatLng,
            downRightPoint: com.google.android.gms.maps.model.LatLng,
            mapView: MapView,
            animated: Boolean
        ) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.fitBounds(
                    northWest = LatLon(upLeftPoint.latitude, upLeftPoint.longitude),
                    southEast = LatLon(downRightPoint.latitude, downRightPoint.longitude),
                    animated = animated
                )
            }
        }

        /**
         * A new Handler on the main Looper is made per call; post queues the runnable, so it runs
         * later even when called from the main thread.
         */
        fun runOnUiThread(runnable: Runnable) {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(runnable)
        }

        /**
         * If the map has no zoom yet, the callback is dropped without any call.
         */
        fun retrieveZoom(mapView: MapView, callback: OnZoomResult) {
            mapView.getMapAsync { ruStoreMap ->
                val zoom = ruStoreMap.zoom
                if (zoom != null) {
                    callback.onComplete(zoom, ruStoreMap)
                }
            }
        }

        /**
         * Waits for the map, then delegates to the Map overload below.
         */
        fun getMapBounds(mapView: MapView, callback: OnMapBoundsResult) {
            mapView.getMapAsync { ruStoreMap ->
                getMapBounds(ruStoreMap, callback)
            }
        }

        fun getMapBounds(map: Map, callback: OnMapBoundsResult) {
            val mapBounds = map.mapBounds
            if (mapBounds != null) {
                callback.onComplete(mapBounds)
            }
        }

        /**
         * The GeoPoint's latitude and longitude are copied into a LatLon for flyTo, with animation
         * on.
         */
        fun posMapToLocation(position: GeoPoint, mapView: MapView) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.flyTo(LatLon(position.latitude, position.longitude), true)
            }
        }

        /**
         * sKey becomes the marker id that moveMarker, removeMarker and showPopupWindow later use
         * to find it.
         */
        fun createMarker(
            sKey: String,
            lat: Double,
            lon: Double,
            bitmap: Bitmap,
            imageAlignment: ImageAlignment
        ): MarkerEntity {
            return MarkerEntity(
                id = sKey,
                coordinates = MapLocation(lat, lon),
                imageSrc = BitmapSrc(bitmap = bitmap),
                alignment = imageAlignment
            )
        }

        /**
         * Bottom alignment is the one the five-argument addMarker uses.
         */
        fun createMarkerBottom(
            sKey: String,
            lat: Double,
            lon: Double,
            bitmap: Bitmap
        ): MarkerEntity {
            return createMarker(
                sKey,
                lat,
                lon,
                bitmap,
                ImageAlignment.Bottom
            )
        }

        fun createMarkerCenter(
            sKey: String,
            lat: Double,
            lon: Double,
            bitmap: Bitmap
        ): MarkerEntity {
            return createMarker(
                sKey,
                lat,
                lon,
                bitmap,
                ImageAlignment.Center(0, 0)
            )
        }


        /**
         * polylineId becomes the source id that a LineLayer's sourceId must name.
         */
        fun createPolyline(points: List<LatLng>, polylineId: String): PolylineSource {
            return PolylineSource(
                id = polylineId,
                polylineData = PolylineUtils.encode(points)
            )
        }

        /**
         * Builds a bottom-aligned marker and adds it once the map is ready.
         */
        fun addMarker(
            sKey: String,
            lat: Double,
            lon: Double,
            bitmap: Bitmap,
            mapView: MapView
        ) {
            val markerEntity = createMarkerBottom(sKey, lat, lon, bitmap)
            addMarker(markerEntity, mapView)
        }

        fun addMarker(markerEntity: MarkerEntity, mapView: MapView) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.addMarker(markerEntity)
            }
        }

        /**
         * Adds at once to a Map already held.
         */
        fun addMarker(markerEntity: MarkerEntity, map: Map) {
            map.addMarker(markerEntity)
        }

        fun addMarkers(markerEntities: List<MarkerEntity>, mapView: MapView) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.addMarkers(markerEntities)
            }
        }

        /**
         * Each marker id is parsed with toLong and passed with the current zoom to
         * DistanceMarker.isDistanceMarkerVisible, so ids must be numeric strings or toLong throws
         * NumberFormatException; markers not visible at this zoom are skipped rather than added.
         */
        fun addDistanceMarkers(markerEntities: List<MarkerEntity>, mapView: MapView) {
            mapView.getMapAsync { ruStoreMap ->
                for (marker in markerEntities) {
                    val zoom = ruStoreMap.zoom!!
                    if (DistanceMarker.isDistanceMarkerVisible(marker.id.toLong(), zoom)) {
                        ruStoreMap.addMarker(marker)
                    }
                }
            }
        }

        fun removeMarker(markerId: String, map: Map) {
            map.removeMarker(markerId)
        }

        /**
         * markerId must match the id of a marker already on the map.
         */
        fun showPopupWindow(markerId: String, popupText: String, mapView: MapView){
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.showPopUp(markerId, popupText)
            }
        }

        /**
         * Removal is posted to the main thread, as in the addPolyline overload that takes points.
         */
        fun removeLayer(
            layerId: String,
            mapView: MapView
        ) {
            mapView.getMapAsync { ruStoreMap ->
                runOnUiThread {
                    ruStoreMap.removeLayer(layerId = layerId)
                }
            }
        }

        /**
         * zoom here is an absolute level, unlike the relative step used by zoomIn and zoomOut.
         */
        fun setZoom(mapView: MapView, zoom: Float, animated: Boolean) {
            mapView.getMapAsync { ruStoreMap ->
                ruStoreMap.setZoom(zoom, animated)
            }
        }

        /**
         * Both MapViewConfig objects are built, and ProtectUtils.isProVersion picks which one
         * becomes the global config.
         */
        fun initRuStore() {
            val RuStoreConfigFree = MapViewConfig(apiKey = API_RUSTORE_FREE_KEY)
            val RuStoreConfigPro = MapViewConfig(
                apiKey = API_RUSTORE_PRO_KEY
            )
            val RuStoreConfig = if (ProtectUtils.isProVersion()) RuStoreConfigPro else RuStoreConfigFree
            MapGlobalConfig.setMapGlobalConfig(RuStoreConfig)
        }

        /**
         * Key used when isProVersion returns false; the pro key below is used otherwise.
         */
        private const val API_RUSTORE_FREE_KEY = "YOUR_RUSTORE_FREE_API_KEY"
        private const val API_RUSTORE_PRO_KEY = "YOUR_RUSTORE_PRO_API_KEY"
}}
