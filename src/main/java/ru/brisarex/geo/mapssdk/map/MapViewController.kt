/*
 * Implements MapController as a thin facade that keeps no state of its own. Nearly every map,
 * marker, layer, camera and listener call is forwarded unchanged to the MapViewDelegate, and each
 * getter reads the delegate's matching property. Three calls go elsewhere. The error listener goes
 * to the ErrorDispatcher. The location and orientation sources are installed on their event buses,
 * and setting a location source also shows the current-location marker. Lifecycle calls pass
 * straight through, so the host must still make them at the Activity events MapController names.
 */
package ru.brisarex.geo.mapssdk.map

import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.mapssdk.currentlocation.marker.MyLocationMarker
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.eventbus.LocationEventBus
import ru.brisarex.geo.mapssdk.eventbus.OrientationEventBus

/**
 * Both buses are typed as EventBus, but setLocationSource and setOrientationSource cast them to
 * LocationEventBus and OrientationEventBus. Any other implementation makes those calls fail with
 * ClassCastException.
 */
class MapViewController(
    private val mapView: MapViewDelegate,
    private val locationEventBus: EventBus<MapLocation>,
    private val orientationEventBus: EventBus<Vector3>,
    private val errorDispatcher: ErrorDispatcher,
    private val myLocationMarker: MyLocationMarker
) : MapController {

    /**
     * Additions and removals of markers, clusters, sources and layers are not checked here for
     * duplicate or unknown ids. How such ids behave is decided entirely by MapViewDelegate.
     */
    override fun addCluster(cluster: Cluster) {
        mapView.addCluster(cluster)
    }

    override fun addLayer(layer: Layer) {
        mapView.addLayer(layer)
    }

    override fun addMapDataSource(mapDataSource: MapDataSource) {
        mapView.addMapDataSource(mapDataSource)
    }

    override fun addMarker(marker: MarkerEntity) {
        mapView.addMarker(marker)
    }

    override fun addMarkers(markers: List<MarkerEntity>) {
        mapView.addMarkers(markers)
    }


    /**
     * The listener bypasses the map view and goes to the ErrorDispatcher via
     * setOuterErrorListener. Whether an earlier listener is kept or replaced is decided there.
     */
    override fun addOnErrorListener(onErrorListener: ((MapError) -> Unit)) {
        errorDispatcher.setOuterErrorListener(onErrorListener)
    }

    override fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) {
        mapView.addSourcesAndLayers(sources, layers)
    }

    override fun changeStyle(style: MapStyle) {
        mapView.changeStyle(style)
    }

    override fun enableDragPan(enable: Boolean) {
        mapView.enableDragPan(enable)
    }

    override fun enableZoomRotate(enable: Boolean) {
        mapView.enableZoomRotate(enable)
    }

    override fun fitBounds(northWest: LatLon, southEast: LatLon, animated: Boolean) {
        mapView.fitBounds(northWest, southEast, animated)
    }

    /**
     * An override cannot redeclare default values, so callers of this class still get the
     * interface defaults. For example, flyTo(latLon, true) arrives here with durationMs = null and
     * a fresh MapCameraOptions().
     */
    override fun flyTo(latLon: LatLon, animated: Boolean, durationMs: Int?, cameraOptions: MapCameraOptions) {
        mapView.flyTo(latLon, animated, durationMs, cameraOptions)
    }

    /**
     * Each getter reads the delegate at call time with no caching here, so a null from the
     * delegate reaches the caller unchanged.
     */
    override fun getBearing(): Double? {
        return mapView.bearing
    }

    override fun getCenterCoordinates(): LatLon? {
        return mapView.centerCoordinates
    }

    /**
     * The result comes through onResult rather than a return value. The callback also receives the
     * original point, so a caller with several pending conversions can match each answer to its
     * request.
     */
    override fun getCoordinates(point: ScreenLocation, onResult: (screenLocation: ScreenLocation, mapLocation: MapLocation) -> Unit) {
        mapView.getCoordinates(point, onResult)
    }

    override fun getCurrentLocationMarkerColor(): String {
        return mapView.currentLocationMarkerColor
    }

    override fun getMapBounds(): MapBounds? {
        return mapView.mapBounds
    }

    override fun getScale(): Double? {
        return mapView.mapScale
    }

    override fun getScreenCoordinates(latLon: LatLon, onResult: (latLon: LatLon, screenLocation: ScreenLocation) -> Unit) {
        mapView.getScreenCoordinates(latLon, onResult)
    }

    override fun getZoom(): Double? {
        return mapView.zoom
    }

    override fun hidePopUp(markerId: String) {
        mapView.hidePopUp(markerId)
    }

    override fun moveMarker(id: String, location: MapLocation, animated: Boolean, duration: Double) {
        mapView.moveMarker(id, location, animated, duration)
    }

    /**
     * onMapReady is handed over as is; when it fires is decided by the delegate.
     */
    override fun onCreate(onMapReady: () -> Unit) {
        mapView.onCreate(onMapReady)
    }

    override fun onDestroy() {
        mapView.onDestroy()
    }

    override fun onPause() {
        mapView.onPause()
    }

    override fun onResume() {
        mapView.onResume()
    }

    override fun removeAllMarkers() {
        mapView.removeAllMarkers()
    }

    override fun removeCluster(id: String) {
        mapView.removeCluster(id)
    }

    override fun removeClusterClickListener() {
        mapView.removeClusterClickListener()
    }

    override fun removeLayer(layerId: String) {
        mapView.removeLayer(layerId)
    }

    override fun removeMapCommonEventsListener() {
        mapView.removeMapCommonEventsListener()
    }

    override fun removeMarker(id: String) {
        mapView.removeMarker(id)
    }

    override fun removeMarkerClickListener() {
        mapView.removeMarkerClickListener()
    }

    override fun removeOnMapMoveListener() {
        mapView.removeOnMapMoveListener()
    }

    override fun removeSource(sourceId: String) {
        mapView.removeSource(sourceId)
    }

    override fun removeZoomChangedListener() {
        mapView.removeZoomChangedListener()
    }

    override fun setBearing(bearing: Float, animated: Boolean) {
        mapView.setBearing(bearing, animated)
    }

    /**
     * The deprecated setters still call the delegate's own setCenter and setCenterWithZoom rather
     * than being routed through flyTo.
     */
    override fun setCenter(center: MapLocation, animated: Boolean) {
        mapView.setCenter(center, animated)
    }

    override fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animated: Boolean) {
        mapView.setCenterWithZoom(mapLocation, zoom, animated)
    }

    override fun setCurrentLocation(mapLocation: MapLocation) {
        mapView.setCurrentLocation(mapLocation)
    }

    override fun setCurrentLocationHidden(hidden: Boolean) {
        mapView.setCurrentLocationHidden(hidden)
    }

    override fun setCurrentLocationMarkerColor(hex: String) {
        mapView.setCurrentLocationMarkerColor(hex)
    }

    override fun setDriveMode(isDriveModeOn: Boolean) {
        mapView.setDriveMode(isDriveModeOn)
    }

    /**
     * Installs the source on the location bus first, then shows the current-location marker. The
     * marker is shown on every call, whatever source is passed.
     */
    override fun setLocationSource(source: LocationSource) {
        (locationEventBus as LocationEventBus).setLocationSource(source)
        myLocationMarker.show()
    }

    override fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) {
        mapView.setMapCommonEventsListener(listener)
    }

    /**
     * Named arguments keep the two Float bounds from being swapped. The expression body returns
     * the delegate's result, which must be Unit to satisfy the override.
     */
    override fun setMinMaxZoom(minZoom: Float, maxZoom: Float) = mapView.setMinMaxZoom(minZoom = minZoom, maxZoom = maxZoom)

    override fun setNextPadding(top: Double, left: Double, right: Double, bottom: Double) {
        mapView.setNextPadding(top, left, right, bottom)
    }

    override fun setOnClusterClickListener(onCLickListener: ((MapLocation) -> Unit)) {
        mapView.setOnClusterClickListener(onCLickListener)
    }

    override fun setOnMapClickListener(onCLickListener: (mapLocation: MapLocation, screenLocation: ScreenLocation) -> Unit) {
        mapView.setOnMapClickListener(onCLickListener)
    }

    override fun setOnMapLongClickListener(onCLickListener: (mapLocation: MapLocation, screenLocation: ScreenLocation) -> Unit) {
        mapView.setOnMapLongClickListener(onCLickListener)
    }

    override fun setOnMapMoveListener(onMapMoveListener: (movePoint: MapLocation, zoom: Double, bounds: MapBounds) -> Unit) {
        mapView.setOnMapMoveListener(onMapMoveListener)
    }

    override fun setOnMarkerClickListener(onCLickListener: (markerId: String, MapLocation) -> Unit) {
        mapView.setOnMarkerClickListener(onCLickListener)
    }

    override fun setOnZoomChangedListener(listener: ((zoom: Double, renderFrame: Double) -> Unit)) {
        mapView.setOnZoomChangedListener(listener)
    }

    /**
     * Unlike setLocationSource, this changes only the orientation bus and leaves the marker alone.
     */
    override fun setOrientationSource(source: OrientationSource) {
        (orientationEventBus as OrientationEventBus).setOrientationSource(source)
    }

    override fun setPadding(top: Double, left: Double, right: Double, bottom: Double, animated: Boolean) {
        mapView.setPadding(top, left, right, bottom, animated)
    }

    override fun setZoom(zoom: Float, animated: Boolean) {
        mapView.setZoom(zoom, animated)
    }

    override fun showPopUp(markerId: String, content: String) {
        mapView.showPopUp(markerId, content)
    }

    /**
     * The step is passed unchanged, so any clamping to the limits from setMinMaxZoom happens in
     * the delegate.
     */
    override fun zoomIn(step: Float, animated: Boolean) {
        mapView.zoomIn(step, animated)
    }

    override fun zoomOut(step: Float, animated: Boolean) {
        mapView.zoomOut(step, animated)
    }
}
