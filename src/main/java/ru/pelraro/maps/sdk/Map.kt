package ru.pelraro.maps.sdk

import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.map.MapController
import ru.pelraro.maps.data.Cluster
import ru.pelraro.maps.data.LatLon
import ru.pelraro.maps.data.LocationSource
import ru.pelraro.maps.data.MapBounds
import ru.pelraro.maps.data.MapCameraOptions
import ru.pelraro.maps.data.MapCommonEvent
import ru.pelraro.maps.data.MapError
import ru.pelraro.maps.data.MapLocation
import ru.pelraro.maps.data.MapMode
import ru.pelraro.maps.data.MapStyle
import ru.pelraro.maps.data.MarkerEntity
import ru.pelraro.maps.data.OrientationSource
import ru.pelraro.maps.data.ScreenLocation
import ru.pelraro.maps.data.layers.Layer
import ru.pelraro.maps.data.layers.MapDataSource
import ru.pelraro.maps.sdk.internal.toCommonCluster
import ru.pelraro.maps.sdk.internal.toCommonLatLon
import ru.pelraro.maps.sdk.internal.toCommonLayer
import ru.pelraro.maps.sdk.internal.toCommonMapCameraOptions
import ru.pelraro.maps.sdk.internal.toCommonMapDataSource
import ru.pelraro.maps.sdk.internal.toCommonMapLocation
import ru.pelraro.maps.sdk.internal.toCommonMapMode
import ru.pelraro.maps.sdk.internal.toCommonMapStyle
import ru.pelraro.maps.sdk.internal.toCommonMarkerEntity
import ru.pelraro.maps.sdk.internal.toCommonScreenLocation
import ru.pelraro.maps.sdk.internal.toMailLatLon
import ru.pelraro.maps.sdk.internal.toMailMapBounds

/**
 * Thin facade: every call converts SDK data types to their common counterparts and delegates; the
 * two optional controllers are used only by setMapFollowMode.
 */
class Map(
    private val mapController: MapController,
    private val myLocationBtnController: MyLocationBtnController? = null,
    private val compassController: CompassController? = null,
) {

    /**
     * Current map bearing (rotation) angle
     */
    val bearing: Double?
        get() = mapController.getBearing()

    /**
     * Current center point
     */
    val centerCoordinates: LatLon?
        get() = mapController.getCenterCoordinates()?.toMailLatLon()

    /**
     * Current custom color for current location marker
     */
    val currentLocationMarkerColor: String
        get() = mapController.getCurrentLocationMarkerColor()

    /**
     * Current visible map area bounds
     */
    val mapBounds: MapBounds?
        get() = mapController.getMapBounds()?.toMailMapBounds()

    /**
     * Current scale
     */
    val scale: Double?
        get() = mapController.getScale()

    /**
     * Current map zoom level
     */
    val zoom: Double?
        get() = mapController.getZoom()

    /**
     * Adds cluster to the map
     *
     * @param cluster created cluster class instance
     */
    fun addCluster(cluster: Cluster) {
        mapController.addCluster(cluster.toCommonCluster())
    }

    /**
     * Adds custom layer on the map
     *
     * @param layer created layer class instance that will be added to the map.
     */
    fun addLayer(layer: Layer) {
        mapController.addLayer(layer.toCommonLayer())
    }

    /**
     * Adds a data source onto the map.
     *
     * @param source MapDataSource class instance that will be added to the map.
     */
    fun addMapDataSource(source: MapDataSource) {
        mapController.addMapDataSource(source.toCommonMapDataSource())
    }

    /**
     * Draw a custom marker on the map
     *
     * @param marker markerEntity for adding
     */
    fun addMarker(marker: MarkerEntity) {
        mapController.addMarker(marker.toCommonMarkerEntity())
    }

    /**
     * Draw custom markers on the map
     *
     * @param markers array of markerEntity for adding
     */
    fun addMarkers(markers: List<MarkerEntity>) {
        // The controller takes an ArrayList, so the converted markers are wrapped in one; an empty
        // list is passed on as an empty ArrayList.
        mapController.addMarkers(ArrayList(markers.map { it.toCommonMarkerEntity() }))
    }

    /**
     * Add map error listener
     *
     * @param onErrorListener error listener that will be invoked
     */
    fun addOnErrorListener(onErrorListener: (MapError) -> Unit) {
        // Each call wraps the lambda in a new adapter, so adding the same lambda twice hands the
        // controller two distinct listener objects.
        mapController.addOnErrorListener(MapErrorListenerAdapter(onErrorListener))
    }

    /**
     * Adds both data sources and layers onto the map.
     *
     * @param sources array of MapDataSource class instances that will be added to the map.
     * @param layers array of created Layer class instances that will be added to the map.
     */
    fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) {
        // Sources and layers are converted separately and keep their list order; either list may
        // be empty.
        mapController.addSourcesAndLayers(
            ArrayList(sources.map { it.toCommonMapDataSource() }),
            ArrayList(layers.map { it.toCommonLayer() })
        )
    }

    /**
     * Changes the map style
     * @param style map style for changing
     */
    fun changeStyle(style: MapStyle) {
        mapController.changeStyle(style.toCommonMapStyle())
    }

    fun enableDragPan(enable: Boolean) {
        mapController.enableDragPan(enable)
    }

    fun enableZoomRotate(enable: Boolean) {
        mapController.enableZoomRotate(enable)
    }

    /**
     * Adjust zoom level and center latLon so that both points lie within the current map bounds.
     *
     * @param northWest LatLon of north-west bound that current map bounds should include
     * @param southEast LatLon of south-east bound that current map bounds should include
     * @param animated true if movement should be animated, otherwise false
     */
    fun fitBounds(northWest: LatLon, southEast: LatLon, animated: Boolean) {
        // Each corner is converted on its own; nothing here checks that northWest actually lies
        // north-west of southEast.
        mapController.fitBounds(northWest.toCommonLatLon(), southEast.toCommonLatLon(), animated)
    }

    /**
     * Moves to the given latlon and sets milliseconds duration
     * @param latLon latitude and longitude
     * @param animated true if movement should be animated, otherwise false
     * @param durationMs animation duration, in ms
     * @param cameraOptions camera options
     */
    fun flyTo(latLon: LatLon, animated: Boolean, durationMs: Int? = null, cameraOptions: MapCameraOptions = MapCameraOptions()) {
        // A null durationMs is passed through unchanged, and the default cameraOptions is a fresh
        // instance created on every call.
        mapController.flyTo(latLon.toCommonLatLon(), animated, durationMs, cameraOptions.toCommonMapCameraOptions())
    }

    /**
     * Get latlon coordinates by current screen location
     *
     * @param point screen location
     * @param onResult listener that will be invoked
     *
     * @see MapController.getScreenCoordinates
     */
    fun getCoordinates(point: ScreenLocation, onResult: (ScreenLocation, MapLocation) -> Unit) {
        // The result arrives through the callback together with the queried point rather than as a
        // return value.
        mapController.getCoordinates(point.toCommonScreenLocation(), ScreenLocationListenerAdapter(onResult))
    }

    fun hidePopUp(markerId: String) {
        mapController.hidePopUp(markerId)
    }

    /**
     * Performs movement of the marker on the map
     *
     * @param id marker unique id needed for marker identification
     * @param location coordinates of the marker to be moved to
     * @param animated true if movement should be animated, otherwise false
     * @param duration movement duration
     */
    fun moveMarker(id: String, location: MapLocation, animated: Boolean, duration: Double) {
        // duration is forwarded as given, with no range check here.
        mapController.moveMarker(id, location.toCommonMapLocation(), animated, duration)
    }

    fun removeAllMarkers() {
        mapController.removeAllMarkers()
    }

    fun removeCluster(id: String) {
        mapController.removeCluster(id)
    }

    fun removeLayer(layerId: String) {
        mapController.removeLayer(layerId)
    }

    fun removeMapCommonEventsListener() {
        mapController.removeMapCommonEventsListener()
    }

    /**
     * Remove a custom marker from the map by its id
     *
     * @param id marker unique id needed for marker identification
     */
    fun removeMarker(id: String) {
        mapController.removeMarker(id)
    }

    fun removeMarkerClickListener() {
        mapController.removeMarkerClickListener()
    }

    fun removeOnMapMoveListener() {
        mapController.removeOnMapMoveListener()
    }

    fun removeSource(sourceId: String) {
        mapController.removeSource(sourceId)
    }

    fun removeZoomChangedListener() {
        mapController.removeZoomChangedListener()
    }

    /**
     * Sets map bearing
     *
     * @param bearing new rotation angle
     * @param animated true if movement should be animated, otherwise false
     */
    fun setBearing(bearing: Float, animated: Boolean = true) {
        mapController.setBearing(bearing, animated)
    }

    /**
     * Moves to the given location
     *
     * @param center location to move to (centerCoordinates in the map)
     * @param animated true if movement should be animated, otherwise false
     */
    @Deprecated("Use flyTo() instead", ReplaceWith("flyTo(latLon = center, animated = animated, durationMs = null)"))
    fun setCenter(center: MapLocation, animated: Boolean) {
        // Still delegates to the controller's own setCenter, not to flyTo, so behaviour follows
        // that controller method.
        mapController.setCenter(center.toCommonMapLocation(), animated)
    }

    /**
     * Moves to the given location and sets zoom
     *
     * @param mapLocation predefined lat and lon
     * @param zoom predefined zoom level
     * @param animated true if movement should be animated, otherwise false
     */
    @Deprecated("Use flyTo() instead", replaceWith = ReplaceWith("flyTo(mapLocation = mapLocation, animated = animated, durationMs = null)"))
    fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animated: Boolean) {
        // Like setCenter, this keeps its own controller path; zoom is forwarded unchanged.
        mapController.setCenterWithZoom(mapLocation.toCommonMapLocation(), zoom, animated)
    }

    fun setCurrentLocation(mapLocation: MapLocation) {
        mapController.setCurrentLocation(mapLocation.toCommonMapLocation())
    }

    fun setCurrentLocationHidden(isHidden: Boolean) {
        mapController.setCurrentLocationHidden(isHidden)
    }

    fun setCurrentLocationMarkerColor(hex: String) {
        mapController.setCurrentLocationMarkerColor(hex)
    }

    fun setDriveMode(isDriveModeOn: Boolean) {
        mapController.setDriveMode(isDriveModeOn)
    }

    /**
     * Sets your implementation that provides location data
     *
     * @param source your implementation to provide location data
     *
     * @see LocationSource
     */
    fun setLocationSource(source: LocationSource) {
        mapController.setLocationSource(LocationSourceAdapter(source))
    }

    fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) {
        mapController.setMapCommonEventsListener(CommonEventListenerAdapter(listener))
    }

    /**
     * Sets the follow mode of the my-location button and compass controllers
     *
     * @param mode map follow mode
     */
    fun setMapFollowMode(mode: MapMode) {
        // Both controllers get the same converted mode; a controller not supplied at construction
        // is skipped silently, and the map camera itself is not touched here.
        myLocationBtnController?.setMode(mode.toCommonMapMode())
        compassController?.setMode(mode.toCommonMapMode())
    }

    /**
     * Set min and max zoom level
     *
     * @param minZoom min zoom level
     * @param maxZoom max zoom level
     */
    fun setMinMaxZoom(minZoom: Float, maxZoom: Float) {
        mapController.setMinMaxZoom(minZoom, maxZoom)
    }

    /**
     * Sets the padding around map for the next camera move.
     *
     * @param top padding to the top of the map
     * @param left padding to the left of the map
     * @param right padding to the right of the map
     * @param bottom padding to the bottom of the map
     *
     * @see setPadding
     */
    fun setNextPadding(top: Double, left: Double, right: Double, bottom: Double) {
        // Unlike setPadding, this applies only to the next camera move and takes no animated flag.
        mapController.setNextPadding(top, left, right, bottom)
    }

    /**
     * Add map cluster click callback to handle map cluster clicks.
     *
     * @param onCLickListener cluster click callback
     *
     * @see MapLocation
     */
    fun setOnClusterClickListener(onCLickListener: (MapLocation) -> Unit) {
        // The callback receives only the location of the clicked cluster, not its id.
        mapController.setOnClusterClickListener(MapLocationListenerAdapter(onCLickListener))
    }

    /**
     * Add map click callback to handle map view taps.
     *
     * @param onClickListener map click callback
     */
    fun setOnMapClickListener(onClickListener: (MapLocation, ScreenLocation) -> Unit) {
        // Taps and long taps use different adapter types even though both callbacks share the same
        // signature.
        mapController.setOnMapClickListener(MapLocationScreenListenerAdapter(onClickListener))
    }

    /**
     * Add map long click callback to handle map view long taps.
     *
     * @param onClickListener map long click callback
     */
    fun setOnMapLongClickListener(onClickListener: (MapLocation, ScreenLocation) -> Unit) {
        mapController.setOnMapLongClickListener(MapLocationScreenCallbackAdapter(onClickListener))
    }

    fun setOnMapMoveListener(onMapMoveListener: (MapLocation, Double, MapBounds) -> Unit) {
        mapController.setOnMapMoveListener(BoundsChangeListenerAdapter(onMapMoveListener))
    }

    fun setOnMarkerClickListener(onCLickListener: (String, MapLocation) -> Unit) {
        mapController.setOnMarkerClickListener(MarkerLocationListenerAdapter(onCLickListener))
    }

    /**
     * Add zoom change callback.
     *
     * @param listener callback invoked on map zoom level changes.
     */
    fun setOnZoomChangedListener(listener: (Double, Double) -> Unit) {
        // Passed straight through without an adapter, because the controller accepts the Kotlin
        // function type directly.
        mapController.setOnZoomChangedListener(listener)
    }

    /**
     * Set orientation source for current location bearing
     */
    fun setOrientationSource(source: OrientationSource) {
        mapController.setOrientationSource(OrientationSourceAdapter(source))
    }

    /**
     * Sets the padding around map
     *
     * @param top padding to the top of the map
     * @param left padding to the left of the map
     * @param right padding to the right of the map
     * @param bottom padding to the bottom of the map
     * @param animated true if the change should be animated, otherwise false
     *
     * @see setNextPadding
     */
    fun setPadding(top: Double, left: Double, right: Double, bottom: Double, animated: Boolean = false) {
        mapController.setPadding(top, left, right, bottom, animated)
    }

    fun setZoom(zoom: Float, animated: Boolean = true) {
        mapController.setZoom(zoom, animated)
    }

    fun showPopUp(markerId: String, content: String) {
        mapController.showPopUp(markerId, content)
    }

    fun viewPointByCoordinates(latLon: LatLon, onResult: (LatLon, ScreenLocation) -> Unit) {
        // The inverse of getCoordinates: it maps a LatLon to a screen point through the
        // controller's getScreenCoordinates.
        mapController.getScreenCoordinates(latLon.toCommonLatLon(), LatLonScreenListenerAdapter(onResult))
    }

    /**
     * Without arguments, each call zooms by 0.5 with animation.
     */
    fun zoomIn(step: Float = 0.5f, animated: Boolean = true) {
        mapController.zoomIn(step, animated)
    }

    /**
     * Mirrors zoomIn, with the same 0.5 default step and animation on.
     */
    fun zoomOut(step: Float = 0.5f, animated: Boolean = true) {
        mapController.zoomOut(step, animated)
    }

}
