/*
 * Adapts a web-view-backed map to the MapViewDelegate interface, turning most public calls into JS
 * command objects passed to runJsCommand, some only after off-thread conversion through
 * asyncRunner. It keeps Kotlin-side copies of map state (follow flags, style, current location,
 * marker colour and the last Move, Zoom and Rotate events) so getters answer without asking the
 * page and some setters skip commands that would change nothing. Layers, clusters and confirmed
 * data sources are also kept in lists, so that onMapEvent can send them again when a StyleLoaded
 * event follows AllResourcesLoaded. Events from webViewEventBus reach onMapEvent, which updates
 * the cached events first and then calls the one handler stored for each listener kind in
 * externalListeners. onCreate must run before touch handling, because it creates the gesture
 * detector and subscribes onMapEvent to the bus.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.core.view.GestureDetectorCompat
import ru.brisarex.geo.data.BitmapSrc
import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.ImageSrcValue
import ru.brisarex.geo.data.InternalMapError
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.data.PresetSrc
import ru.brisarex.geo.data.ResourceSrc
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.layers.CircleSource
import ru.brisarex.geo.data.layers.GeojsonSource
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PolylineSource
import ru.brisarex.geo.mapssdk.IUrlResolver
import ru.brisarex.geo.mapssdk.async.AsyncRunner
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.logger.Logger
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.AllResourcesLoaded
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.Move
import ru.brisarex.geo.mapssdk.map.event.Rotate
import ru.brisarex.geo.mapssdk.map.event.StyleLoaded
import ru.brisarex.geo.mapssdk.map.event.Zoom
import ru.brisarex.geo.mapssdk.map.webview.js.AddCircleSource
import ru.brisarex.geo.mapssdk.map.webview.js.AddCluster
import ru.brisarex.geo.mapssdk.map.webview.js.AddGeojsonSource
import ru.brisarex.geo.mapssdk.map.webview.js.AddLayer
import ru.brisarex.geo.mapssdk.map.webview.js.AddMarker
import ru.brisarex.geo.mapssdk.map.webview.js.AddPolylineSource
import ru.brisarex.geo.mapssdk.map.webview.js.AddSourcesAndLayers
import ru.brisarex.geo.mapssdk.map.webview.js.ChangeStyle
import ru.brisarex.geo.mapssdk.map.webview.js.EnableDragPan
import ru.brisarex.geo.mapssdk.map.webview.js.EnableZoomRotate
import ru.brisarex.geo.mapssdk.map.webview.js.FitBounds
import ru.brisarex.geo.mapssdk.map.webview.js.FlyTo
import ru.brisarex.geo.mapssdk.map.webview.js.GetCoordinates
import ru.brisarex.geo.mapssdk.map.webview.js.GetScreenCoordinates
import ru.brisarex.geo.mapssdk.map.webview.js.HidePopUp
import ru.brisarex.geo.mapssdk.map.webview.js.MapLongTap
import ru.brisarex.geo.mapssdk.map.webview.js.MoveMarker
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveAllMarkers
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveCluster
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveLayer
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveMarker
import ru.brisarex.geo.mapssdk.map.webview.js.RemoveSource
import ru.brisarex.geo.mapssdk.map.webview.js.SetBearing
import ru.brisarex.geo.mapssdk.map.webview.js.SetCurrentLocation
import ru.brisarex.geo.mapssdk.map.webview.js.SetCurrentLocationHidden
import ru.brisarex.geo.mapssdk.map.webview.js.SetCurrentLocationImage
import ru.brisarex.geo.mapssdk.map.webview.js.SetDriveMode
import ru.brisarex.geo.mapssdk.map.webview.js.SetFollowBearing
import ru.brisarex.geo.mapssdk.map.webview.js.SetFollowLocation
import ru.brisarex.geo.mapssdk.map.webview.js.SetMinMaxZoomLevel
import ru.brisarex.geo.mapssdk.map.webview.js.SetNextPadding
import ru.brisarex.geo.mapssdk.map.webview.js.SetPadding
import ru.brisarex.geo.mapssdk.map.webview.js.SetZoom
import ru.brisarex.geo.mapssdk.map.webview.js.ShowPopUp
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomIn
import ru.brisarex.geo.mapssdk.map.webview.js.ZoomOut
import ru.brisarex.geo.mapssdk.map.webview.utils.MarkersToJsonConverter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.ByteArrayToBase64Converter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageToMapMarkerConverter
import ru.brisarex.geo.mapssdk.mapGlobalConfig

/**
 * Extends MapWebView for the page and the command channel (runJsCommand, schemeHandler) and
 * implements MapViewDelegate on top of it; every command goes through the same runJsCommand path.
 */
internal class MapWebViewDelegate : MapWebView, MapViewDelegate {

    /**
     * Holds the last value sent with SetFollowLocation, so followLocation sends only on a change;
     * starting at false means a first call with false sends nothing.
     */
    private var isFollowLocation: Boolean = false
    /**
     * Same rule for SetFollowBearing: followBearing compares against this before sending.
     */
    private var isFollowBearing: Boolean = false

    //optimization for markers
    private var currentLocation: MapLocation? = null

    /**
     * Color of the current location marker
     */
    private var currentLocationBaseColorHex = "#2688EB"

    /**
     * Kept only on this side and set by enableZoomRotate; the getter reports it without reading
     * the page, and it starts as true.
     */
    private var _isZoomRotateEnabled: Boolean = true
    /**
     * Set by enableDragPan and reported by isDragPanEnabled; starts as true, like the zoom/rotate
     * flag.
     */
    private var _isDragPanEnabled: Boolean = true

    /**
     * Replaced as a whole in onMapEvent through copy; each field stays null until the first event
     * of its kind arrives, which is why the camera getters can return null.
     */
    private var lastEventsHolder = LastMapEventsHolder()

    /**
     * A data class so that onMapEvent can swap one event with copy and keep the other two
     * unchanged.
     */
    private data class LastMapEventsHolder(
        val move: Move? = null,
        val zoom: Zoom? = null,
        val rotate: Rotate? = null,
    )

    /**
     * Set to true by setMyPositionIcon and reported by isMyPositionVisible.
     */
    private var myPositionVisible: Boolean = false

    /**
     * Starts from the global start options; changeStyle compares against it, so asking for the
     * style already in use sends no ChangeStyle.
     */
    private var currentStyle: MapStyle = mapGlobalConfig.run { startOptions.style }
    /**
     * Fallback for the zoom getter before any Zoom event has been cached.
     */
    private val startZoomLvl: Double = mapGlobalConfig.run { startOptions.zoomLevel.toDouble() }

    /**
     * Dependencies and event listeners:
     */
    private val webViewEventBus: EventBus<MapViewEvent>
    private val asyncRunner: AsyncRunner
    private val imageConverter: MarkerImageToMapMarkerConverter
    private val propertiesMapAdapter: JsonPropertiesMapAdapter
    private val sourcesAndLayersAdapter: SourcesAndLayersAdapter
    private val markersToJsonConverter: MarkersToJsonConverter
    private val errorDispatcher: ErrorDispatcher
    private val logger: Logger
    private val jsResultsConverter: JsResultsConverter

    /**
     * One handler per MapEventListener key, so setting a listener of some kind replaces the
     * previous one of that kind; onMapEvent calls every stored handler for every event.
     */
    private val externalListeners = mutableMapOf<MapEventListener, (MapViewEvent) -> Unit>()

    /**
     * Base64-encodes payloads (sources, layers, GeoJSON, polyline text) before they are placed in
     * JS commands.
     */
    private val byteArrayToBase64Converter: ByteArrayToBase64Converter
    //--------------------------------------------------------------

    /**
     * Layers:
     */
    private val mapDataSources = mutableListOf<MapDataSource>()
    /**
     * Layers added through addLayer; kept so onMapEvent can send them again after a style reload,
     * and so removeSource can find layers that use a source.
     */
    private val mapLayers = mutableListOf<Layer>()
    /**
     * Clusters added through addCluster, kept for the style-reload replay and for releasing their
     * markers' schemeHandler entries in removeCluster.
     */
    private val clusters = mutableListOf<Cluster>()
    //----------------------------------------

    //Map things
    private var allResourcesLoaded = false
    //----------------------------------------

    //use for remove listener:
    private sealed class MapEventListener {
        /**
         * Each object serves only as a key in externalListeners, which gives each kind of listener
         * a single slot.
         */
        object MapClick : MapEventListener()
        object MapLongClick : MapEventListener()
        object ClusterClick : MapEventListener()
        object MarkerClick : MapEventListener()
        object CommonEventListener : MapEventListener()
        object MapMove : MapEventListener()
        object Zoom : MapEventListener()
    }
    //--------------------------------------------------------------

    // MotionEvent detector:
    private lateinit var detector: GestureDetectorCompat
    //--------------------------------------------------------------

    /**
     * Constructor:
     */
    constructor(
        context: Context,
        attrs: AttributeSet,
        webViewEventBus: EventBus<MapViewEvent>,
        asyncRunner: AsyncRunner,
        imageConverter: MarkerImageToMapMarkerConverter,
        errorDispatcher: ErrorDispatcher,
        propertiesMapAdapter: JsonPropertiesMapAdapter,
        sourcesAndLayersAdapter: SourcesAndLayersAdapter,
        logger: Logger,
        urlResolver: IUrlResolver,
        markersToJsonConverter: MarkersToJsonConverter,
        jsResultsConverter: JsResultsConverter,
        byteArrayToBase64Converter: ByteArrayToBase64Converter
    ) : super(context, attrs, urlResolver) {
        // Both constructors assign the same dependencies; they differ only in whether an
        // AttributeSet is passed to MapWebView.
        this.webViewEventBus = webViewEventBus
        this.asyncRunner = asyncRunner
        this.imageConverter = imageConverter
        this.errorDispatcher = errorDispatcher
        this.propertiesMapAdapter = propertiesMapAdapter
        this.sourcesAndLayersAdapter = sourcesAndLayersAdapter
        this.markersToJsonConverter = markersToJsonConverter
        this.logger = logger
        this.jsResultsConverter = jsResultsConverter
        this.byteArrayToBase64Converter = byteArrayToBase64Converter
    }

    /**
     * Constructor for creating the view from code without XML attributes; the dependencies are
     * otherwise the same as in the first one.
     */
    constructor(
        context: Context,
        webViewEventBus: EventBus<MapViewEvent>,
        asyncRunner: AsyncRunner,
        imageConverter: MarkerImageToMapMarkerConverter,
        errorDispatcher: ErrorDispatcher,
        propertiesMapAdapter: JsonPropertiesMapAdapter,
        sourcesAndLayersAdapter: SourcesAndLayersAdapter,
        logger: Logger,
        urlResolver: IUrlResolver,
        markersToJsonConverter: MarkersToJsonConverter,
        jsResultsConverter: JsResultsConverter,
        byteArrayToBase64Converter: ByteArrayToBase64Converter
    ) : super(context, urlResolver) {
        this.webViewEventBus = webViewEventBus
        this.asyncRunner = asyncRunner
        this.imageConverter = imageConverter
        this.errorDispatcher = errorDispatcher
        this.propertiesMapAdapter = propertiesMapAdapter
        this.sourcesAndLayersAdapter = sourcesAndLayersAdapter
        this.logger = logger
        this.markersToJsonConverter = markersToJsonConverter
        this.jsResultsConverter = jsResultsConverter
        this.byteArrayToBase64Converter = byteArrayToBase64Converter
    }
    //----------------------------------------

    override fun removeAllMarkers() {
        // Removes the markers on the page, then clears the schemeHandler entries that the
        // addMarker overloads registered, so both sides are emptied.
        runJsCommand(RemoveAllMarkers())
        schemeHandler.removeAll()
    }

    override fun showPopUp(markerId: String, content: String) {
        runJsCommand(ShowPopUp(markerId = markerId, content = content))
    }

    override fun hidePopUp(markerId: String) {
        runJsCommand(HidePopUp(markerId = markerId))
    }

    override fun setZoom(zoom: Float, animated: Boolean) {
        runJsCommand(SetZoom(zoom = zoom, animated = animated))
    }

    override fun zoomIn(step: Float, animated: Boolean) {
        runJsCommand(ZoomIn(step = step, animated = animated))
    }

    override fun zoomOut(step: Float, animated: Boolean) {
        runJsCommand(ZoomOut(step = step, animated = animated))
    }

    override fun setBearing(bearing: Float, animated: Boolean) {
        runJsCommand(SetBearing(bearing = bearing, animated = animated))
    }

    override fun setNextPadding(
        top: Double,
        left: Double,
        right: Double,
        bottom: Double
    ) {
        runJsCommand(SetNextPadding(top = top, left = left, right = right, bottom = bottom))
    }

    override fun setPadding(
        top: Double,
        left: Double,
        right: Double,
        bottom: Double,
        animated: Boolean,
    ) {
        runJsCommand(
            SetPadding(
                top = top,
                left = left,
                right = right,
                bottom = bottom,
                animated = animated,
            )
        )
    }

    /**
     * Only latitude, longitude and bearing are taken from the location; zoom and any other camera
     * option keep MapCameraOptions defaults.
     */
    override fun setCenter(mapLocation: MapLocation, animated: Boolean) {
        runJsCommand(
            FlyTo(
                latLon = LatLon(latitude = mapLocation.latitude, longitude = mapLocation.longitude),
                animated = animated,
                cameraOptions = MapCameraOptions(bearing = mapLocation.bearing)
            )
        )
    }

    /**
     * Same as setCenter, but the requested zoom is put into the same FlyTo, so the move and zoom
     * happen as one camera change.
     */
    override fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animated: Boolean) {
        runJsCommand(
            FlyTo(
                latLon = LatLon(latitude = mapLocation.latitude, longitude = mapLocation.longitude),
                animated = animated,
                cameraOptions = MapCameraOptions(
                    bearing = mapLocation.bearing,
                    zoom = zoom
                )
            )
        )
    }

    override fun setMinMaxZoom(minZoom: Float, maxZoom: Float) {
        runJsCommand(SetMinMaxZoomLevel(minZoom, maxZoom))
    }

    /**
     * The two corners are passed as given; this method does not check or reorder them.
     */
    override fun fitBounds(northWest: LatLon, southEast: LatLon, animated: Boolean) {
        runJsCommand(
            FitBounds(
                northWest = northWest,
                southEast = southEast,
                animated = animated,
            )
        )
    }

    /**
     * The answer arrives later through the command's onResult; when the converter returns null for
     * the JSON, the caller's callback is not called at all. The requested latLon is handed back
     * with the answer so callers can match replies to requests.
     */
    override fun getScreenCoordinates(latLon: LatLon, onResult: (LatLon, ScreenLocation) -> Unit) {
        runJsCommand(
            GetScreenCoordinates(
                latLon = latLon,
                onResult = { jsonRes ->
                    val result =
                        jsResultsConverter.convertToJsResultScreenLocation(jsonRes) ?: return@GetScreenCoordinates
                    onResult(
                        latLon,
                        ScreenLocation(
                            y = result.y,
                            x = result.x,
                        )
                    )
                }
            )
        )
    }

    /**
     * Like getScreenCoordinates in reverse: a null conversion result drops the callback, and the
     * returned MapLocation holds only latitude and longitude.
     */
    override fun getCoordinates(point: ScreenLocation, onResult: (ScreenLocation, MapLocation) -> Unit) {
        runJsCommand(
            GetCoordinates(
                point = point,
                onResult = { jsonRes ->
                    val result =
                        jsResultsConverter.convertToJsResultGetCoordinates(jsonRes) ?: return@GetCoordinates

                    onResult(
                        point,
                        MapLocation(latitude = result.latitude, longitude = result.longitude),
                    )
                }
            )
        )
    }

    /**
     * Example: followBearing(true) called twice sends one SetFollowBearing(true); a later
     * followBearing(false) sends the second command.
     */
    override fun followBearing(follow: Boolean) {
        if (isFollowBearing != follow) {
            isFollowBearing = follow
            runJsCommand(SetFollowBearing(follow))
        }
    }

    override fun followLocation(follow: Boolean) {
        if (isFollowLocation != follow) {
            isFollowLocation = follow
            runJsCommand(SetFollowLocation(follow))
        }
    }

    /**
     * Location, animation flag and duration go to the page unchanged; this method checks nothing
     * about the id or the duration.
     */
    override fun moveMarker(
        id: String,
        location: MapLocation,
        animated: Boolean,
        duration: Double
    ) {
        runJsCommand(
            MoveMarker(
                markerId = id,
                location = location,
                animated = animated,
                duration = duration
            )
        )
    }

    /**
     * Null until the first Zoom event has been cached in onMapEvent.
     */
    override val mapScale: Double? get() {
        return lastEventsHolder.zoom?.scale
    }

    /**
     * Before any Zoom event this returns startZoomLvl, so the getter yields a number even though
     * its type allows null.
     */
    override val zoom: Double? get() {
        return lastEventsHolder.zoom?.zoom ?: startZoomLvl
    }

    /**
     * Built from the last Move event's lat/lon; null until a Move has been received.
     */
    override val centerCoordinates: LatLon? get() {
        return lastEventsHolder.move?.let { LatLon(latitude = it.lat, longitude = it.lon) }
    }

    /**
     * Bearing from the last Rotate event; null until one has been received.
     */
    override val bearing: Double? get() {
        return lastEventsHolder.rotate?.bearing
    }

    /**
     * Bounds from the last Move event, so they can trail the page by one event.
     */
    override val mapBounds: MapBounds? get() {
        return lastEventsHolder.move?.mapBounds
    }

    /**
     * Unlike setCenter, the caller supplies the full camera options and an optional duration,
     * which are passed to FlyTo unchanged.
     */
    override fun flyTo(latLon: LatLon, animated: Boolean, durationMs: Int?, cameraOptions: MapCameraOptions) {
        runJsCommand(FlyTo(latLon = latLon, animated = animated, durationMs = durationMs, cameraOptions = cameraOptions))
    }

    override val isZoomRotateEnabled: Boolean get() = _isZoomRotateEnabled

    override val isDragPanEnabled: Boolean get() = _isDragPanEnabled

    /**
     * Records the flag and always sends the command, even when the value has not changed, unlike
     * the follow setters.
     */
    override fun enableDragPan(enable: Boolean) {
        _isDragPanEnabled = enable
        runJsCommand(EnableDragPan(enable))
    }

    /**
     * Same pattern as enableDragPan: the cached flag is updated before the command is sent.
     */
    override fun enableZoomRotate(enable: Boolean) {
        _isZoomRotateEnabled = enable
        runJsCommand(EnableZoomRotate(enable))
    }

    /**
     * Unlike addLayer and addMapDataSource, this does not record the items in mapLayers or
     * mapDataSources, so the replay in onMapEvent after a style reload does not include them.
     */
    override fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>) {
        class AddSourcesAndLayersAsyncResult(val sources: String, val layers: String)

        // Both lists become JSON, then UTF-8 bytes, then Base64 off the calling thread; on failure
        // the error is reported and logged, and no command is sent.
        asyncRunner.runAsync(
            asyncFun = {
                val sourcesEncoded =
                    byteArrayToBase64Converter.convert(
                        sourcesAndLayersAdapter.toJson(sources).encodeToByteArray()
                    )
                val layersEncoded =
                    byteArrayToBase64Converter.convert(
                        sourcesAndLayersAdapter.toJson(layers).encodeToByteArray()
                    )

                return@runAsync AddSourcesAndLayersAsyncResult(
                    sources = sourcesEncoded,
                    layers = layersEncoded,
                )
            },
            onResult = { result->
                runJsCommand(AddSourcesAndLayers(result.sources, result.layers))
            },
            onError = {
                errorDispatcher.reportError(
                    InternalMapError(
                        throwable = it
                    )
                )
                logger.logE("MapWebViewDelegate: failed to add list of sources and layers")
            }
        )
    }

    /**
     * Compared with equals against the cached style, so repeated calls with an equal style send
     * nothing; the cache is updated before the command goes out.
     */
    override fun changeStyle(style: MapStyle) {
        if (style != currentStyle) {

            currentStyle = style

            runJsCommand(
                ChangeStyle(style)
            )
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Must be called before touch events arrive: detector is lateinit and is only set here, so
     * onTouchEvent before onCreate would fail with UninitializedPropertyAccessException.
     */
    override fun onCreate(onMapReady: () -> Unit) {
        //Initialize map web view:
        initialize(onMapReady = onMapReady)

        //enable LongClick detecting
        isLongClickable = true

        //Listen to map events
        webViewEventBus.subscribe(::onMapEvent)

        //Initialize long click detector
        val density = context.resources.displayMetrics.density
        // Touch coordinates are in pixels and are divided by display density before being sent;
        // for example x = 300 px on a density of 2.0 becomes 150.0.
        detector = GestureDetectorCompat(
            context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onLongPress(e: MotionEvent) {
                    runJsCommand(
                        MapLongTap(
                            screenLocation = ScreenLocation(
                                x = e.x.toDouble() / density,
                                y = e.y.toDouble() / density,
                            )
                        )
                    )
                }
            }
        )
    }

    /**
     * Goes straight to the bus and not through externalListeners, so it runs alongside the map
     * listeners; unsubscribe needs the same function instance to remove it.
     */
    override fun subscribe(onEvent: (MapViewEvent) -> Unit) {
        webViewEventBus.subscribe(onEvent)
    }

    override fun unsubscribe(onEvent: (MapViewEvent) -> Unit) {
        webViewEventBus.unsubscribe(onEvent)
    }

    /**
     * The async runner is disposed before the superclass tears down the view.
     */
    override fun onDestroy() {
        asyncRunner.dispose()
        super.onDestroy()
    }

    /**
     * The detector sees each event first; when it reports the event as handled, the superclass
     * does not receive it.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (detector.onTouchEvent(event))
            true
        else super.onTouchEvent(event)
    }

    /**
     * OnPress / OnLongPress:
     */
    override fun setOnMapClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {
        // Stored under the MapClick key, replacing any earlier click listener; the forwarder is
        // handed every event that onMapEvent dispatches.
        externalListeners[MapEventListener.MapClick] = MapClickForwarder(onCLickListener)
    }

    override fun setOnMapLongClickListener(onCLickListener: (MapLocation, ScreenLocation) -> Unit) {
        // Same as the click listener but under its own key, so the click and long-click listeners
        // do not replace each other.
        externalListeners[MapEventListener.MapLongClick] = MapLongClickForwarder(onCLickListener)
    }

    override fun removeMapClickListener() {
        removeListener(MapEventListener.MapClick)
    }

    override fun removeMapLongClickListener() {
        removeListener(MapEventListener.MapLongClick)
    }
    //--------------------------------------------------------

    /**
     * Marker & cluster handling:
     */
    override fun setOnMarkerClickListener(onCLickListener: (String, MapLocation) -> Unit) {
        // Marker and cluster listeners use separate keys, so both can be set at the same time.
        externalListeners[MapEventListener.MarkerClick] = MarkerClickListener(onCLickListener)
    }

    override fun setOnClusterClickListener(onCLickListener: (MapLocation) -> Unit) {
        externalListeners[MapEventListener.ClusterClick] = ClusterClickForwarder(onCLickListener)
    }

    override fun removeMarkerClickListener() {
        removeListener(MapEventListener.MarkerClick)
    }

    override fun removeClusterClickListener() {
        removeListener(MapEventListener.ClusterClick)
    }

    /**
     * Removes the marker on the page and then its schemeHandler entry, mirroring what the
     * addMarker overloads registered.
     */
    override fun removeMarker(id: String) {
        runJsCommand(RemoveMarker(id = id))
        schemeHandler.removeMarker(id)
    }
    //-------------------------------------------------------------

    /**
     * Map events subscribe:
     */
    override fun setOnZoomChangedListener(listener: (Double, Double) -> Unit) {
        // The lambda ignores every event except Zoom and passes the zoom and scale from it.
        removeZoomChangedListener()
        externalListeners[MapEventListener.Zoom] = { event ->
            if (event is Zoom) listener(event.zoom, event.scale)
        }
    }

    override fun removeZoomChangedListener() {
        removeListener(MapEventListener.Zoom)
    }

    override fun setMapCommonEventsListener(listener: (MapCommonEvent) -> Unit) {
        // Only one common-events listener is kept; setting another replaces it.
        externalListeners[MapEventListener.CommonEventListener] = MapCommonEventForwarder(listener)
    }

    override fun removeMapCommonEventsListener() {
        removeListener(MapEventListener.CommonEventListener)
    }

    /**
     * Receives only Move events; the location it passes holds just lat/lon, with the zoom and
     * bounds of the same event alongside.
     */
    override fun setOnMapMoveListener(onMoveListener: (MapLocation, Double, MapBounds) -> Unit) {
        removeOnMapMoveListener()
        externalListeners[MapEventListener.MapMove] = { event ->
            if (event is Move) {
                onMoveListener(
                    MapLocation(latitude = event.lat, longitude = event.lon),
                    event.zoom,
                    event.mapBounds
                )
            }
        }
    }

    override fun removeOnMapMoveListener() {
        removeListener(MapEventListener.MapMove)
    }

    /**
     * Removing a key that has no listener does nothing.
     */
    private fun removeListener(key: MapEventListener) {
        externalListeners.remove(key)
    }
    //-------------------------------------------------------------

    /**
     * Current location handling:
     */
    override fun setCurrentLocation(mapLocation: MapLocation) {
        // Compared with ==, so an equal location repeated, as location updates often are, sends no
        // command.
        if (currentLocation == mapLocation)
            return

        currentLocation = mapLocation

        runJsCommand(
            SetCurrentLocation(
                mapLocation = mapLocation,
            )
        )
    }

    /**
     * Reports the colour last accepted by setCurrentLocationMarkerColor, or the default before any
     * change.
     */
    override val currentLocationMarkerColor: String get() {
        return currentLocationBaseColorHex
    }

    override fun setCurrentLocationMarkerColor(hex: String) {
        setCurrentLocationBaseColorHex(hex)
    }

    /**
     * Sends SetCurrentLocationImage only when the hex differs from the cached value, so the marker
     * image is not rebuilt for the same colour.
     */
    private fun setCurrentLocationBaseColorHex(value: String) {
        if (currentLocationBaseColorHex != value) {
            currentLocationBaseColorHex = value
            runJsCommand(SetCurrentLocationImage(value))
        }
    }

    /**
     * Not cached here: every call sends the command.
     */
    override fun setCurrentLocationHidden(hidden: Boolean) {
        runJsCommand(SetCurrentLocationHidden(hidden))
    }

    /**
     * Always sends the image with the current colour, even if it was sent before, and marks the
     * position as visible.
     */
    override fun setMyPositionIcon() {
        myPositionVisible = true
        runJsCommand(SetCurrentLocationImage(currentLocationBaseColorHex))
    }

    override val isMyPositionVisible: Boolean get() {
        return myPositionVisible
    }
    //-------------------------------------------------------------

    override fun setDriveMode(isDriveModeOn: Boolean) {
        runJsCommand(SetDriveMode(isDriveModeOn = isDriveModeOn))
    }

    /**
     * The cluster is recorded before its markers are converted, so it stays in the replay list
     * even if the conversion fails.
     */
    override fun addCluster(cluster: Cluster) {
        clusters.add(cluster)
        addClusterToMap(cluster)
    }

    /**
     * Markers are turned into JSON off-thread together with schemeHandler; only a successful
     * conversion sends AddCluster, and a failure is reported and logged.
     */
    private fun addClusterToMap(cluster: Cluster) {
        asyncRunner.runAsync(
            asyncFun = { markersToJsonConverter.convert(cluster.markers, schemeHandler) },
            onResult = {
                //js func:
                runJsCommand(
                    AddCluster(
                        markersData = it,
                        id = cluster.id,
                        radius = cluster.radius,
                        textColor = cluster.textColor,
                        backgroundColor = cluster.backgroundColor,
                    )
                )
            },
            onError = {
                errorDispatcher.reportError(
                    InternalMapError(
                        throwable = it
                    )
                )
                logger.logE("MapWebViewDelegate: failed to add cluster")
            }
        )
    }

    /**
     * Every stored cluster with this id has its markers' schemeHandler entries released before the
     * clusters are removed from the list; an unknown id only sends the JS removal.
     */
    override fun removeCluster(id: String) {
        runJsCommand(RemoveCluster(id))
        clusters
            .filter { it.id == id }
            .forEach { cluster ->
                cluster.markers.forEach {
                    schemeHandler.removeMarker(it.id)
                }
            }
        clusters.removeAll { it.id == id }
    }

    override fun addMarker(marker: MarkerEntity) {

        // Picks the overload that matches the image source; PresetSrc and BitmapSrc differ only in
        // which convert overload prepares the image.
        when (val img: ImageSrcValue = marker.imageSrc) {
            is BitmapSrc -> addMarker(
                id = marker.id,
                coordinates = marker.coordinates,
                image = img.bitmap,
                alignment = marker.alignment
            )

            is ResourceSrc -> addMarker(
                id = marker.id,
                coordinates = marker.coordinates,
                imageResId = img.resId,
                alignment = marker.alignment
            )

            is PresetSrc -> addMarker(
                id = marker.id,
                coordinates = marker.coordinates,
                image = img.image,
                alignment = marker.alignment,
            )
        }
    }

    /**
     * Each marker goes through its own async conversion and its own AddMarker command.
     */
    override fun addMarkers(markers: List<MarkerEntity>) {
        markers.forEach { addMarker(it) }
    }

    private fun addMarker(
        id: String,
        coordinates: MapLocation,
        image: MarkerImage,
        alignment: ImageAlignment,
    ) {
        // After conversion the image is registered with schemeHandler; if that returns null, no
        // AddMarker is sent and no error is reported. The returned id is passed as
        // markerImageHash.
        asyncRunner.runAsync(
            asyncFun = { imageConverter.convert(image = image, id = id, alignment = alignment) },
            onResult = {
                val iconId: Int = schemeHandler.addMarker(id, it.image) ?: return@runAsync
                runJsCommand(AddMarker(coordinates = coordinates, mapMarker = it, markerImageHash = iconId))
            },
            onError = {
                errorDispatcher.reportError(
                    InternalMapError(
                        throwable = it
                    )
                )
                logger.logE("MapWebViewDelegate: failed to load asset ${image.name}")
            }
        )
    }

    /**
     * Same flow as the MarkerImage overload; only the converter input and the logged message
     * differ.
     */
    private fun addMarker(
        id: String,
        coordinates: MapLocation,
        imageResId: Int,
        alignment: ImageAlignment,
    ) {
        asyncRunner.runAsync(
            asyncFun = { imageConverter.convert(imageResId = imageResId, id = id, alignment = alignment) },
            onResult = {
                val iconId: Int = schemeHandler.addMarker(id, it.image) ?: return@runAsync
                runJsCommand(AddMarker(coordinates = coordinates, mapMarker = it, markerImageHash = iconId))
            },
            onError = {
                errorDispatcher.reportError(
                    InternalMapError(
                        throwable = it
                    )
                )
                logger.logE("MapWebViewDelegate: failed to load asset $imageResId")
            }
        )
    }

    /**
     * Same flow again, for a Bitmap passed in directly.
     */
    private fun addMarker(
        id: String,
        coordinates: MapLocation,
        image: Bitmap,
        alignment: ImageAlignment,
    ) {
        asyncRunner.runAsync(
            asyncFun = {
                imageConverter.convert(
                    image = image,
                    id = id,
                    alignment = alignment
                )
            },
            onResult = {
                val iconId: Int = schemeHandler.addMarker(id, it.image) ?: return@runAsync
                runJsCommand(AddMarker(coordinates = coordinates, mapMarker = it, markerImageHash = iconId))
            },
            onError = {
                errorDispatcher.reportError(
                    InternalMapError(
                        throwable = it
                    )
                )
                logger.logE("MapWebViewDelegate: failed to load bitmap")
            }
        )
    }

    /**
     * data sources and layers:
     */
    override fun addLayer(layer: Layer) {
        // Recorded first so the layer is replayed after a style reload, then sent to the page.
        mapLayers.add(layer)
        addLayerToMap(layer)
    }

    /**
     * Paint properties are flattened to a map and then to JSON, and the layer type is mapped to
     * the string the JS side expects.
     */
    private fun addLayerToMap(layer: Layer) {
        val properties = propertiesMapAdapter
            .toJson(
                MapLayerAdapter.propertiesAsMap(layer.paintProperties)
            )
        runJsCommand(
            AddLayer(
                layerId = layer.layerId,
                sourceId = layer.sourceId,
                renderingType = MapLayerAdapter.toJsType(layer.type),
                paintSettings = properties,
            )
        )
    }

    /**
     * The source is recorded only when the page reports it through onResult; if that never
     * happens, the source is not stored and is not replayed.
     */
    override fun addMapDataSource(mapDataSource: MapDataSource) {
        addMapDataSourceToMap(mapDataSource = mapDataSource) {
            mapDataSources.add(it)
        }
    }

    /**
     * The default no-op callback is used for the replay in onMapEvent, so sources sent again are
     * not added to mapDataSources a second time.
     */
    private fun addMapDataSourceToMap(
        mapDataSource: MapDataSource,
        onSourceAdded: (MapDataSource) -> Unit = { /* do nothing by default */ },
    ) {
        when (mapDataSource) {
            is GeojsonSource -> {
                runJsCommand(
                    AddGeojsonSource(
                        sourceId = mapDataSource.id,
                        geojsonData = byteArrayToBase64Converter.convert(mapDataSource.geojsonData),
                        lineMetrics = mapDataSource.lineMetrics,
                        onResult = {
                            onSourceAdded(mapDataSource)
                        }
                    )
                )
            }

            is PolylineSource -> {
                // Each pair of backslashes in the polyline text becomes one before encoding; for
                // example the characters a\\b become a\b.
                runJsCommand(
                    AddPolylineSource(
                        source = byteArrayToBase64Converter
                            .convert(
                                mapDataSource.polylineData
                                    .replace("""\\""", """\""").encodeToByteArray()
                            ),
                        id = mapDataSource.id,
                        lineMetrics = mapDataSource.lineMetrics,
                        onResult = {
                            onSourceAdded(mapDataSource)
                        }
                    )
                )
            }

            is CircleSource -> {
                // Centre, radius and step count are passed as they are.
                runJsCommand(
                    AddCircleSource(
                        center = mapDataSource.center,
                        radius = mapDataSource.radius,
                        steps = mapDataSource.steps,
                        id = mapDataSource.id,
                        onResult = {
                            onSourceAdded(mapDataSource)
                        }
                    )
                )
            }
        }
    }

    /**
     * The layer is dropped from the list first and then removed on the page; an unknown id still
     * sends the command.
     */
    override fun removeLayer(layerId: String) {
        mapLayers.removeAll { it.layerId == layerId }
        runJsCommand(RemoveLayer(layerId = layerId))
    }

    /**
     * Layers that use the source are removed first so that no stored layer refers to a removed
     * source; filter builds a new list, so removeLayer can change mapLayers while the loop runs.
     */
    override fun removeSource(sourceId: String) {
        mapLayers.filter { it.sourceId == sourceId }
            .map { it.layerId }
            .forEach { layerId -> removeLayer(layerId) }

        mapDataSources.removeAll { it.id == sourceId }

        // Sent after each dependent layer's RemoveLayer, so the page receives the commands in that
        // order.
        runJsCommand(RemoveSource(sourceId = sourceId))
    }

    /**
     * LISTENER DISPATCHERS:
     */
    internal fun onMapEvent(event: MapViewEvent) {
        //Handle map events for control state:
        lastEventsHolder = when (event) {
            is Move -> lastEventsHolder.copy(move = event)
            is Zoom -> lastEventsHolder.copy(zoom = event)
            is Rotate -> lastEventsHolder.copy(rotate = event)
            else -> lastEventsHolder
        }
        //-----------------------------------


        //after a style reload, re-add the stored sources, layers and clusters:
        if (event is AllResourcesLoaded) {
            // Set once and not cleared here; the replay below runs only for StyleLoaded events
            // that arrive after this.
            this.allResourcesLoaded = true
        } else if (allResourcesLoaded && event is StyleLoaded
            && (mapLayers.isNotEmpty() && mapDataSources.isNotEmpty() || clusters.isNotEmpty())
        ) {
            // Runs only when both layers and sources are stored, or when there are clusters; for
            // example one source with no layers and no clusters is not replayed. Sources go first
            // so the layers sent next can refer to them.
            mapDataSources.forEach {
                // Sent without the list-adding callback, so the stored list does not grow on each
                // reload.
                addMapDataSourceToMap(it)
            }
            // Layers are sent straight after the source commands; they are not held back until the
            // page confirms each source.
            mapLayers.forEach { addLayerToMap(it) }
            // Each cluster repeats the async marker conversion, so its AddCluster can arrive after
            // the layer commands.
            clusters.forEach { addClusterToMap(cluster = it) }
        }
        // Handlers run after the cached events are updated, so getters called inside a listener
        // see this event; iterating a copy lets a listener add or remove listeners without
        // breaking the loop.
        externalListeners.toMap().forEach { observer -> observer.value(event) }
    }

}
