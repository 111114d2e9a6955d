/*
 * Declares what a map implementation must provide to the SDK: camera moves and zoom, gesture
 * switches, current-location display, lifecycle calls, coordinate conversion, event listeners, and
 * adding or removing markers, clusters, data sources, layers and styles. Nothing is implemented
 * here, so each call goes to whichever class implements the interface. onCreate takes an
 * onMapReady callback. The coordinate lookups answer only through callbacks, never as return
 * values. Events reach callers in two ways: through subscribe as MapViewEvent objects, and through
 * per-kind listener setters.
 */
package ru.brisarex.geo.mapssdk.map

import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent

interface MapViewDelegate {
    fun setCurrentLocation(mapLocation: MapLocation)
    fun setCurrentLocationHidden(hidden: Boolean)
    fun setCurrentLocationMarkerColor(hex: String)
    val currentLocationMarkerColor: String
    val isMyPositionVisible: Boolean
    fun setMyPositionIcon()
    val centerCoordinates: LatLon?
    /**
     * zoom and bearing are nullable, so read them with a fallback; so is centerCoordinates until
     * the first move.
     */
    val zoom: Double?
    val bearing: Double?
    fun setDriveMode(isDriveModeOn: Boolean)

    @Deprecated(
        "Use flyTo() instead",
        ReplaceWith("flyTo(mapLocation = mapLocation, animated = animated, durationMs = null)"),
    )
    fun setCenter(mapLocation: MapLocation, animated: Boolean)

    @Deprecated(
        "Use flyTo() instead",
        ReplaceWith("flyTo(mapLocation = mapLocation, animated = animated, durationMs = null)"),
    )
    fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animated: Boolean)
    /**
     * flyTo is the replacement the deprecated setCenter methods name. durationMs defaults to null
     * and cameraOptions to a new MapCameraOptions, so a short call needs only position and
     * animation.
     */
    fun flyTo(
        latLon: LatLon,
        animated: Boolean,
        durationMs: Int? = null,
        cameraOptions: MapCameraOptions = MapCameraOptions(),
    )
    /**
     * The zoom setters take Float but the zoom getter returns Double?, so convert a value you read
     * before passing it back in.
     */
    fun zoomIn(step: Float, animated: Boolean)
    fun zoomOut(step: Float, animated: Boolean)
    fun setMinMaxZoom(minZoom: Float, maxZoom: Float)
    fun setZoom(zoom: Float, animated: Boolean)
    fun followLocation(follow: Boolean)
    fun followBearing(follow: Boolean)
    fun enableDragPan(enable: Boolean)
    val isDragPanEnabled: Boolean
    fun enableZoomRotate(enable: Boolean)
    val isZoomRotateEnabled: Boolean
    fun setBearing(bearing: Float, animated: Boolean)
    /**
     * Takes the same four insets as setPadding but has no animated flag.
     */
    fun setNextPadding(top: Double, left: Double, right: Double, bottom: Double)
    fun setPadding(top: Double, left: Double, right: Double, bottom: Double, animated: Boolean)

    fun onCreate(onMapReady: () -> Unit)
    fun onResume()
    fun onPause()
    fun onDestroy()

    /**
     * mapBounds and mapScale are nullable as well and need the same fallback when read.
     */
    val mapBounds: MapBounds?
    val mapScale: Double?

    fun getScreenCoordinates(latLon: LatLon, onResult: (latLon: LatLon, screenLocation: ScreenLocation) -> Unit)
    /**
     * This lookup and getScreenCoordinates above both pass their input back into onResult next to
     * the answer, so one shared callback can tell several requests apart.
     */
    fun getCoordinates(point: ScreenLocation, onResult: (screenLocation: ScreenLocation, mapLocation: MapLocation) -> Unit)

    // Map view events
    fun subscribe(onEvent: (MapViewEvent) -> Unit)
    /**
     * Pass the same function reference that was given to subscribe. A new lambda with the same
     * body is a different object and is not equal to the first.
     */
    fun unsubscribe(onEvent: (MapViewEvent) -> Unit)
    /**
     * Each listener setter has a matching remove method for its kind. The zoom listener receives
     * zoom and scale, and the move listener receives the center, zoom and bounds.
     */
    fun setOnMapClickListener(onCLickListener: (mapLocation: MapLocation, screenLocation: ScreenLocation) -> Unit)
    fun setOnClusterClickListener(onCLickListener: (mapLocation: MapLocation) -> Unit)
    fun removeClusterClickListener()
    fun setOnMapLongClickListener(onCLickListener: (mapLocation: MapLocation, screenLocation: ScreenLocation) -> Unit)
    fun removeMapLongClickListener()
    fun setOnMarkerClickListener(onCLickListener: (markerId: String, mapLocation: MapLocation) -> Unit)
    fun removeMarkerClickListener()
    fun removeMapClickListener()
    fun setOnMapMoveListener(onMoveListener: (mapLocation: MapLocation, zoom: Double, mapBounds: MapBounds) -> Unit)
    fun removeOnMapMoveListener()
    fun setOnZoomChangedListener(listener: (zoom: Double, scale: Double) -> Unit)
    fun removeZoomChangedListener()

    fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit)
    fun removeMapCommonEventsListener()
    fun moveMarker(id: String, location: MapLocation, animated: Boolean, duration: Double)

    // Map entities
    fun addMarker(marker: MarkerEntity)
    fun removeMarker(id: String)
    fun showPopUp(markerId: String, content: String)
    fun hidePopUp(markerId: String)
    fun removeAllMarkers()
    fun addMarkers(markers: List<MarkerEntity>)
    fun addCluster(cluster: Cluster)
    fun removeCluster(id: String)
    fun addMapDataSource(mapDataSource: MapDataSource)
    fun addLayer(layer: Layer)
    fun removeSource(sourceId: String)
    fun removeLayer(layerId: String)
    /**
     * Takes the north-west corner first, then the south-east corner.
     */
    fun fitBounds(northWest: LatLon, southEast: LatLon, animated: Boolean)
    fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>)

    fun changeStyle(style: MapStyle)
}
