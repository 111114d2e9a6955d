/*
 * Builds and wires the SDK's collaborators by hand, with no injection library. Event buses, the
 * error dispatcher, the async runner and the compass and location-button controllers are each
 * built once, on first use, and then shared. Because they are shared, the compass controller, the
 * location-button controller, the location marker and the map controller all publish and listen on
 * the same bus instances. Most other helpers, such as Moshi instances, converters and compass
 * states, are built fresh on every call. Callers reach the graph through the public and internal
 * getters, which create anything missing on demand.
 */
package ru.brisarex.geo.mapssdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.EnumJsonAdapter

import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import okhttp3.OkHttpClient

import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.mapssdk.async.AsyncRunner
import ru.brisarex.geo.mapssdk.async.AsyncRunnerImpl
import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.compass.CompassViewController
import ru.brisarex.geo.mapssdk.compass.handlers.map.CompassMapHandlerSelector
import ru.brisarex.geo.mapssdk.compass.handlers.map.LiveArrowMapHandler
import ru.brisarex.geo.mapssdk.compass.handlers.map.LiveBackgroundMapHandler
import ru.brisarex.geo.mapssdk.compass.handlers.map.PairedMapHandler
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.CompassSensorHandlerSelector
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.LiveArrowSensorHandler
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.LiveBackgroundSensorHandler
import ru.brisarex.geo.mapssdk.compass.handlers.sensor.PairedSensorHandler
import ru.brisarex.geo.mapssdk.compass.mode.ModeSwitcher
import ru.brisarex.geo.mapssdk.compass.mode.state.LiveArrowState
import ru.brisarex.geo.mapssdk.compass.mode.state.LiveBackgroundState
import ru.brisarex.geo.mapssdk.compass.mode.state.PairedState
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnControllerImpl
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnEventBus
import ru.brisarex.geo.mapssdk.currentlocation.marker.MyLocationMarker
import ru.brisarex.geo.mapssdk.currentlocation.marker.MyLocationMarkerImpl
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.error.ErrorDispatcherImpl
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.eventbus.LocationEventBus
import ru.brisarex.geo.mapssdk.eventbus.OrientationEventBus
import ru.brisarex.geo.mapssdk.logger.Logger
import ru.brisarex.geo.mapssdk.logger.TimberLogger
import ru.brisarex.geo.mapssdk.map.MapController
import ru.brisarex.geo.mapssdk.map.MapViewController
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.MapViewEventConverter
import ru.brisarex.geo.mapssdk.map.webview.JsResultsConverter
import ru.brisarex.geo.mapssdk.map.webview.JsonCircleSourceAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonEvent
import ru.brisarex.geo.mapssdk.map.webview.JsonFillLayerAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonGeojsonSourceAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonLineLayerAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonPolylineSourceAdapter
import ru.brisarex.geo.mapssdk.map.webview.JsonPropertiesMapAdapter
import ru.brisarex.geo.mapssdk.map.webview.MapJsonEventConverter
import ru.brisarex.geo.mapssdk.map.webview.MapWebViewDelegate
import ru.brisarex.geo.mapssdk.map.webview.SchemeHandler
import ru.brisarex.geo.mapssdk.map.webview.SourcesAndLayersAdapter
import ru.brisarex.geo.mapssdk.map.webview.TypeJson
import ru.brisarex.geo.mapssdk.map.webview.header.AdditionalHeadersProvider
import ru.brisarex.geo.mapssdk.map.webview.js.WebViewEventBus
import ru.brisarex.geo.mapssdk.map.webview.request.WebViewRequestRunner
import ru.brisarex.geo.mapssdk.map.webview.utils.AssetsReader
import ru.brisarex.geo.mapssdk.map.webview.utils.MarkersToJsonConverter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.ByteArrayToBase64Converter
import ru.brisarex.geo.mapssdk.map.webview.utils.base64converters.MarkerImageToMapMarkerConverter
import ru.brisarex.geo.mapssdk.zoom.ZoomController
import ru.brisarex.geo.mapssdk.zoom.ZoomViewController

/**
 * Holds one object graph per instance, so two containers share no buses, controllers or executor.
 */
class DepsContainer {

    /**
     * Filled by the first getLogger call and returned from then on.
     */
    private var logger: Logger? = null
    /**
     * Filled by the first getMapController call; later calls return this value whatever delegate
     * they pass.
     */
    private var mapController: MapController? = null

    /**
     * LazyThreadSafetyMode.NONE builds the value without locking on first read, so sharing holds
     * only while reads come from one thread at a time.
     */
    private val _myLocationBtnEventBus: MyLocationBtnEventBus by lazy(LazyThreadSafetyMode.NONE) {
        MyLocationBtnEventBus(getCallbackHandler())
    }

    /**
     * Built from the same location-button bus and orientation bus that the marker and the map
     * controller receive, which is how compass changes and map-side changes reach each other.
     */
    private val _compassController: CompassController by lazy(LazyThreadSafetyMode.NONE) {
        CompassViewController(
            getLocationBtnEventBus(),
            getModeSwitcher(),
            getCompassMapHandlerSelector(),
            getOrientationEventBus(),
            getSensorHandlerSelector()
        )
    }

    /**
     * Shared by the compass controller, the map controller and the location marker; delivery goes
     * through a Handler on the main looper.
     */
    private val _orientationEventBus: EventBus<Vector3> by lazy(LazyThreadSafetyMode.NONE) {
        OrientationEventBus(getCallbackHandler())
    }

    /**
     * Links the shared location bus to the shared location-button bus, so button state follows the
     * same location stream the map uses.
     */
    private val _myLocationBtnController: MyLocationBtnController by lazy(LazyThreadSafetyMode.NONE) {
        MyLocationBtnControllerImpl(getLocationEventBus(), getLocationBtnEventBus())
    }

    private val _locationEventBus: EventBus<MapLocation> by lazy(LazyThreadSafetyMode.NONE) {
        LocationEventBus(getCallbackHandler())
    }

    /**
     * Turns raw web view messages into MapViewEvent using the JsonEvent adapter and
     * MapJsonEventConverter, then posts them on the main looper.
     */
    private val _webViewEventBus: EventBus<MapViewEvent> by lazy(LazyThreadSafetyMode.NONE) {
        WebViewEventBus(getJsonConverter(), getAdapter(), getCallbackHandler())
    }

    /**
     * Holds a single worker thread, so tasks run one at a time in the order they were submitted.
     */
    private val _executorService: ExecutorService by lazy(LazyThreadSafetyMode.NONE) {
        Executors.newSingleThreadExecutor()
    }

    /**
     * Shared by the asset reader, the map controller, the web view delegate and the request
     * runner, so all their errors go through one dispatcher.
     */
    private val _errorDispatcher: ErrorDispatcher by lazy(LazyThreadSafetyMode.NONE) {
        ErrorDispatcherImpl(getCallbackHandler())
    }

    /**
     * Runs work on the single-thread executor and takes a main-looper Handler, so work stays off
     * the main thread while callbacks can come back on it.
     */
    private val _asyncRunner: AsyncRunner by lazy(LazyThreadSafetyMode.NONE) {
        AsyncRunnerImpl(getExecutorService(), getCallbackHandler())
    }

    /**
     * Uses the default synchronized lazy, unlike the fields above, and is shared by every request
     * runner.
     */
    private val _headersProvider: AdditionalHeadersProvider by lazy {
        AdditionalHeadersProvider()
    }

    /**
     * Derives a new Moshi with an EnumJsonAdapter registered for TypeJson, so the type field of
     * incoming JsonEvent messages is read through that enum adapter.
     */
    private fun getAdapter(): JsonAdapter<JsonEvent> =
        getMoshi()
            .newBuilder()
            .add(TypeJson::class.java, EnumJsonAdapter.create(TypeJson::class.java))
            .build()
            .adapter(JsonEvent::class.java)

    private fun getByteArrayToBase64Converter(): ByteArrayToBase64Converter =
        ByteArrayToBase64Converter()

    /**
     * Returns a new Handler on each call, but every one posts to the main looper, so all bus and
     * dispatcher callbacks arrive on the main thread.
     */
    private fun getCallbackHandler(): Handler =
        Handler(Looper.getMainLooper())

    /**
     * The handlers passed here are object singletons, so every selector wraps the same three
     * handler instances.
     */
    private fun getCompassMapHandlerSelector(): CompassMapHandlerSelector =
        CompassMapHandlerSelector(
            getLiveArrowMapHandler(),
            getLiveBackgroundMapHandler(),
            getPairedMapHandler()
        )

    private fun getExecutorService(): ExecutorService =
        _executorService

    /**
     * Holds the context through a WeakReference, so this converter does not by itself keep an
     * Activity alive.
     */
    private fun getImageConverter(context: Context): MarkerImageToMapMarkerConverter =
        MarkerImageToMapMarkerConverter(WeakReference(context))

    private fun getJsResultsConverter(): JsResultsConverter =
        JsResultsConverter(getMoshi())

    private fun getJsonConverter(): MapViewEventConverter<JsonEvent?> =
        MapJsonEventConverter()

    private fun getLiveArrowHandler(): LiveArrowSensorHandler =
        LiveArrowSensorHandler

    private fun getLiveArrowMapHandler(): LiveArrowMapHandler =
        LiveArrowMapHandler

    /**
     * Compass states are new per call, so each ModeSwitcher owns its own three states.
     */
    private fun getLiveArrowState(): LiveArrowState =
        LiveArrowState()

    private fun getLiveBackgroundHandler(): LiveBackgroundSensorHandler =
        LiveBackgroundSensorHandler

    private fun getLiveBackgroundMapHandler(): LiveBackgroundMapHandler =
        LiveBackgroundMapHandler

    private fun getLiveBackgroundState(): LiveBackgroundState =
        LiveBackgroundState()

    private fun getLocationBtnEventBus(): MyLocationBtnEventBus =
        _myLocationBtnEventBus

    private fun getLocationEventBus(): EventBus<MapLocation> =
        _locationEventBus

    private fun getMarkersToJsonConverter(context: Context): MarkersToJsonConverter =
        MarkersToJsonConverter(getMoshi(), getImageConverter(context))

    private fun getModeSwitcher(): ModeSwitcher =
        ModeSwitcher(getLiveArrowState(), getLiveBackgroundState(), getPairedState())

    /**
     * Returns a fresh default Moshi each time, so adapters added through newBuilder elsewhere stay
     * local to that derived instance.
     */
    private fun getMoshi(): Moshi = Moshi.Builder().build()

    /**
     * Uses the same mapView that the map controller is built with, so the marker draws on that
     * controller's view.
     */
    private fun getMyLocationMarker(mapView: MapViewDelegate): MyLocationMarker =
        MyLocationMarkerImpl(
            getLocationBtnEventBus(),
            getLocationEventBus(),
            mapView,
            getOrientationEventBus()
        )

    private fun getOrientationEventBus(): EventBus<Vector3> =
        _orientationEventBus

    private fun getPairedHandler(): PairedSensorHandler =
        PairedSensorHandler

    private fun getPairedMapHandler(): PairedMapHandler =
        PairedMapHandler

    private fun getPairedState(): PairedState =
        PairedState()

    private fun getPropertiesMapAdapter(): JsonPropertiesMapAdapter =
        JsonPropertiesMapAdapter(getMoshi())

    private fun getSensorHandlerSelector(): CompassSensorHandlerSelector =
        CompassSensorHandlerSelector(
            getLiveArrowHandler(),
            getLiveBackgroundHandler(),
            getPairedHandler()
        )

    /**
     * Each call builds a new SourcesAndLayersAdapter whose Moshi knows the three source adapters
     * and the two layer adapters.
     */
    private fun getSourcesAndLayersAdapter(): SourcesAndLayersAdapter = SourcesAndLayersAdapter(
        getMoshi().newBuilder()
            .add(JsonPolylineSourceAdapter())
            .add(JsonGeojsonSourceAdapter())
            .add(JsonCircleSourceAdapter())
            .add(JsonLineLayerAdapter())
            .add(JsonFillLayerAdapter())
            .build()
    )

    /**
     * Reports read failures through the shared error dispatcher.
     */
    internal fun getAssetReader(context: Context): AssetsReader =
        AssetsReader(context, getErrorDispatcher())

    internal fun getAsyncRunner(): AsyncRunner = _asyncRunner

    fun getCompassController(): CompassController = _compassController

    internal fun getErrorDispatcher(): ErrorDispatcher = _errorDispatcher

    /**
     * The context given on the first call builds the logger; contexts passed later are ignored.
     */
    internal fun getLogger(context: Context): Logger =
        logger ?: TimberLogger(context).also {
            logger = it
        }

    /**
     * The first mapView wins: after the first build the argument is not used, so a second view
     * gets the controller and marker bound to the first one.
     */
    fun getMapController(mapView: MapViewDelegate): MapController =
        mapController ?: MapViewController(
            mapView,
            getLocationEventBus(),
            getOrientationEventBus(),
            getErrorDispatcher(),
            getMyLocationMarker(mapView)
        ).also {
            mapController = it
        }

    /**
     * Returns a new delegate on each call, but all of them share the web view event bus, async
     * runner and error dispatcher.
     */
    fun getMapViewDelegate(context: Context, attrs: AttributeSet?, urlResolver: IUrlResolver): MapViewDelegate {
        // A non-null attrs picks the constructor for XML inflation; otherwise the constructor
        // without attributes is used, with the same collaborators in both cases.
        return if (attrs != null) {
            MapWebViewDelegate(
                context,
                attrs,
                getWebViewEventBus(),
                getAsyncRunner(),
                getImageConverter(context),
                getErrorDispatcher(),
                getPropertiesMapAdapter(),
                getSourcesAndLayersAdapter(),
                getLogger(context),
                urlResolver,
                getMarkersToJsonConverter(context),
                getJsResultsConverter(),
                getByteArrayToBase64Converter()
            )
        } else {
            MapWebViewDelegate(
                context,
                getWebViewEventBus(),
                getAsyncRunner(),
                getImageConverter(context),
                getErrorDispatcher(),
                getPropertiesMapAdapter(),
                getSourcesAndLayersAdapter(),
                getLogger(context),
                urlResolver,
                getMarkersToJsonConverter(context),
                getJsResultsConverter(),
                getByteArrayToBase64Converter()
            )
        }
    }

    fun getMyLocationBtnController(): MyLocationBtnController = _myLocationBtnController

    internal fun getSchemeHandler(): SchemeHandler = SchemeHandler()

    internal fun getWebViewEventBus(): EventBus<MapViewEvent> = _webViewEventBus

    /**
     * Each call builds a new runner and OkHttpClient, but all runners share the headers provider
     * and the error dispatcher.
     */
    internal fun getWebViewRequestRunner(): WebViewRequestRunner =
        WebViewRequestRunner(OkHttpClient.Builder().build(), _headersProvider, getErrorDispatcher())

    /**
     * Returns a new ZoomViewController on every call, so zoom state is not shared between callers.
     */
    fun getZoomController(): ZoomController = ZoomViewController()

}
