/*
 * Hosts the map in an Android WebView. It loads the tile page and listens, through an event bus,
 * for events sent by page scripts. Once all resources have loaded, it submits a map-creation
 * script, followed by a controller script that is read from assets in the background. Caller
 * commands are merged into a queue and run one at a time, but only after a map-load event marks
 * the view loaded. Page requests are answered by a scheme handler or a request runner, and load
 * failures report an error and release the ready callback early.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.http.SslError
import android.os.Message
import android.util.AttributeSet
import android.util.Base64
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import java.util.LinkedList
import java.util.Queue

import ru.brisarex.geo.data.WebError
import ru.brisarex.geo.mapssdk.ConfigResolver
import ru.brisarex.geo.mapssdk.DepsContainer
import ru.brisarex.geo.mapssdk.IMapView
import ru.brisarex.geo.mapssdk.IUrlResolver
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.async.AsyncRunner
import ru.brisarex.geo.mapssdk.error.ErrorDispatcher
import ru.brisarex.geo.mapssdk.eventbus.EventBus
import ru.brisarex.geo.mapssdk.logger.Logger
import ru.brisarex.geo.mapssdk.map.event.AllResourcesLoaded
import ru.brisarex.geo.mapssdk.map.event.MapLoad
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.webview.header.AdditionalHeadersProvider
import ru.brisarex.geo.mapssdk.map.webview.js.CreateMap
import ru.brisarex.geo.mapssdk.map.webview.js.InitializeController
import ru.brisarex.geo.mapssdk.map.webview.js.JsLogger
import ru.brisarex.geo.mapssdk.map.webview.js.JsMapViewCommand
import ru.brisarex.geo.mapssdk.map.webview.js.WebViewEventBus
import ru.brisarex.geo.mapssdk.map.webview.merge.MapCommandsMerger
import ru.brisarex.geo.mapssdk.map.webview.request.WebViewRequestRunner
import ru.brisarex.geo.mapssdk.map.webview.utils.AssetsReader

internal open class MapWebView : WebView {

    /**
     * Supplies both the tile page URL loaded in initialize and the API base URL passed to
     * CreateMap; each constructor sets it.
     */
    private val urlResolver: IUrlResolver

    constructor(
        context: Context,
        attrs: AttributeSet,
        urlResolver: IUrlResolver,
    ) : super(context, attrs) {
        this.urlResolver = urlResolver
    }

    /**
     * Each dependency is fetched on first use from the parent's container, so the view must
     * already sit inside a parent implementing IMapView, otherwise depsContainer returns null and
     * the !! throws.
     */
    private val assetsReader: AssetsReader by lazy {
        depsContainer()!!.getAssetReader(context)
    }

    private val errorDispatcher: ErrorDispatcher by lazy {
        depsContainer()!!.getErrorDispatcher()
    }

    private val webViewEventBus: EventBus<MapViewEvent> by lazy {
        depsContainer()!!.getWebViewEventBus()
    }

    private val logger: Logger by lazy {
        depsContainer()!!.getLogger(context)
    }

    private val jsLogger: JsLogger by lazy {
        JsLogger(logger)
    }

    private val headersProvider: AdditionalHeadersProvider by lazy {
        AdditionalHeadersProvider()
    }

    private val requestRunner: WebViewRequestRunner by lazy {
        depsContainer()!!.getWebViewRequestRunner()
    }

    private val mapCommandsReducer: MapCommandsMerger by lazy {
        MapCommandsMerger()
    }

    private val asyncRunner: AsyncRunner by lazy {
        depsContainer()!!.getAsyncRunner()
    }

    protected val schemeHandler: SchemeHandler by lazy {
        depsContainer()!!.getSchemeHandler()
    }

    constructor(context: Context, urlResolver: IUrlResolver) : super(context) {
        this.urlResolver = urlResolver
    }

    /**
     * Replaced rather than mutated whenever mergeCommands returns, so always read it through this
     * field.
     */
    private var queue: Queue<JsMapViewCommand> = LinkedList()

    /**
     * Becomes true either on MapLoad or on the first load failure, and from then on it gates
     * runQueue and blocks map creation.
     */
    private var isLoaded: Boolean = false
    /**
     * True while a chain of evaluateJavascript callbacks is draining the queue, so runJsCommand
     * does not start a second chain.
     */
    private var queueRunning: Boolean = false
    private var isDestroyed: Boolean = false
    /**
     * Holds the controller script text until it has been submitted; it is empty both before the
     * asset read finishes and after the script has run.
     */
    private var controller: String = ""
    private var isMapCreated: Boolean = false
    /**
     * Invoked at most once, because each caller clears it right after invoking it.
     */
    private var onMapReady: (() -> Unit)? = null

    private inner class MapsWebViewClient : WebViewClient() {
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            // After onDestroy, failures from a page still loading are ignored.
            if (isDestroyed) return
            view?.let {
                // Replaces the failed page with a blank page built locally, so nothing from the
                // failed URL stays on screen.
                loadErrorPage(view)
            }
            mapReadyWithError()
            errorDispatcher.reportError(
                WebError.WebResourceLoadingError(errorCode, description, failingUrl)
            )
        }

        private fun loadErrorPage(view: WebView) {
            // The markup is Base64-encoded and passed with the "base64" encoding argument, which
            // loadData requires for that form of data.
            view.loadData(
                Base64.encodeToString(
                    ("<html><body>" +
                            "<div style=\"display: table; width: 100%; height: 100%\">" +
                            "<div style=\"display: table-cell; vertical-align: middle; height: 100px; border: 1px solid white\">" +
                            "</div>" +
                            "</div>" +
                            "</body></html>").toByteArray(), Base64.NO_PADDING
                ),
                "text/html",
                "base64"
            )
        }

        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            if (isDestroyed) return
            mapReadyWithError()
            errorDispatcher.reportError(
                WebError.HttpError(request, errorResponse)
            )
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            if (isDestroyed) return
            mapReadyWithError()
            errorDispatcher.reportError(
                WebError.SslError(handler, error)
            )
        }

        override fun onTooManyRedirects(
            view: WebView?,
            cancelMsg: Message?,
            continueMsg: Message?
        ) {
            if (isDestroyed) return
            mapReadyWithError()
            errorDispatcher.reportError(
                WebError.TooManyRedirects(cancelMsg, continueMsg)
            )
        }

        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            if (isDestroyed || request == null) return null
            return when {
                // Data pages, such as the error page above, are left to the WebView itself instead
                // of being sent over the network runner.
                request.url.toString().contains("data:text/html;base64") -> {
                    null
                }
                // Requests with the SDK's own scheme are answered locally
                request.url.toString().startsWith("mapssdk") -> {
                    schemeHandler.createResponse(request.url)
                }
                else -> {
                    // Any other request is fetched by the runner, and whatever response it returns
                    // is handed to the page.
                    requestRunner.executeRequest(request)
                }
            }
        }
    }

    private fun initializeController() {
        // Runs only once the script text is known; when it is empty, the asset-read handler calls
        // this again later.
        if (controller.isNotEmpty()) {
            runJsSingleCommand(InitializeController(controller)) {
                if (!isDestroyed) {
                    logger.log("InitializeController: $controller")
                    // Cleared after the script result returns, so a second call does not submit
                    // the controller twice.
                    controller = ""
                }
            }
        }
    }

    private fun mapReadyWithError() {
        // Marking the view loaded here stops a later AllResourcesLoaded from creating the map, and
        // it also lets the next runJsCommand call drain the queue, although nothing here starts
        // that drain.
        if (isLoaded.not()) {
            isLoaded = true
            onMapReady?.invoke()
            onMapReady = null
        }
    }

    private fun onMapEvent(event: MapViewEvent) {
        when (event) {
            is AllResourcesLoaded -> {
                if (isLoaded.not()) {
                    // Its callback is empty because CreateMap needs no follow-up here; any result
                    // goes to the command's own onResult.
                    runJsSingleCommand(CreateMap(mapGlobalConfig, urlResolver.getApiBaseUrl())) {}
                    // Set when CreateMap is submitted, not when it returns: scripts run in the
                    // order submitted, so a controller started from here or from a later read
                    // still follows CreateMap.
                    isMapCreated = true
                    // If the controller script is not read yet, controller is empty and the
                    // read's completion handler starts it.
                    initializeController()
                }
            }
            is MapLoad -> {
                onMapReady?.invoke()
                onMapReady = null
                // After load, later bus events are no longer needed, so the view stops listening.
                webViewEventBus.unsubscribe(::onMapEvent)
                // Set before runQueue because runQueue returns at once while isLoaded is false;
                // commands queued before load are drained here.
                isLoaded = true
                runQueue()
                logger.log("onMapReady")
            }
            else -> {}
        }
    }

    private fun prepareDarkModeSettings() {
        // Masks out the night bits of uiMode, for example 0x21 & 0x30 = 0x20, which equals
        // UI_MODE_NIGHT_YES, so dark settings apply.
        if (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true)
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                // Where the strategy can be set, the page's own dark theme is used rather than
                // automatic inversion.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                    WebSettingsCompat.setForceDarkStrategy(
                        settings,
                        WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY
                    )
                }
                WebSettingsCompat.setForceDark(
                    settings,
                    WebSettingsCompat.FORCE_DARK_ON
                )
                // The background is set black only when force-dark is supported, which prevents a
                // white flash before content draws.
                setBackgroundColor(Color.BLACK)
            }
        }
    }

    protected fun initialize(onMapReady: () -> Unit) {
        if (ConfigResolver.isDebugConfig()) {
            setWebContentsDebuggingEnabled(true)
        }
        // Subscribing before loadUrl means events the page sends while loading already reach
        // onMapEvent.
        webViewEventBus.subscribe(::onMapEvent)
        settings.apply {
            javaScriptEnabled = true
        }
        prepareDarkModeSettings()

        // Page scripts reach the event bus under this name; onDestroy removes it again.
        addJavascriptInterface(webViewEventBus as WebViewEventBus, "MapsMessageHandler")
        loadUrl(urlResolver.getTilesBaseUrl(), headersProvider.getHeaders())
        webViewClient = MapsWebViewClient()
        addJavascriptInterface(jsLogger, "LoggerHandler")
        this.onMapReady = onMapReady

        // The asset is read off the calling thread, and the success handler starts the controller
        // only if CreateMap was already submitted; otherwise AllResourcesLoaded starts it.
        asyncRunner.runAsync(
            { assetsReader.readFromFile("MapController.js") },
            {
                if (!isDestroyed) {
                    controller = it
                    if (isMapCreated) {
                        initializeController()
                    }
                }
            },
            {
                // A failed read is reported but not retried, so the controller script is never
                // submitted in that case.
                errorDispatcher.reportError(WebError.CommonWebError(it))
                logger.logE("MapWebView: $it")
            })
    }

    open fun onDestroy() {
        // Set first, so that script results and client callbacks still in flight return without
        // acting.
        isDestroyed = true
        removeJavascriptInterface("MapsMessageHandler")
        webViewEventBus.unsubscribe(::onMapEvent)
        // Disposes the runner so that background work such as the controller read does not
        // continue for this view.
        asyncRunner.dispose()
    }

    private fun runJsSingleCommand(command: JsMapViewCommand, callback: () -> Unit) {
        // The internal callback runs before the command's own onResult, and both are skipped once
        // the view is destroyed.
        evaluateJavascript(command.script) { result ->
            if (!isDestroyed) {
                callback.invoke()
                command.onResult?.invoke(result)
            }
        }
    }

    // Runs queued commands one after another, each after the previous script has finished
    private fun runQueue() {
        // Before load, commands stay queued and queueRunning stays false, so MapLoad must start
        // the drain.
        if (!isLoaded) return
        // poll removes the head; on an empty queue nothing runs and queueRunning keeps its value.
        queue.poll()?.let { command ->
            queueRunning = true
            logger.log("runQueue, command: ${command::class.java.name}")
            evaluateJavascript(command.script) { result ->
                if (!isDestroyed) {
                    command.onResult?.invoke(result)
                    // Each finished script starts the next one, so a queue of three takes three
                    // callbacks, and the flag clears when the queue is empty.
                    if (queue.isNotEmpty().not()) queueRunning = false else runQueue()
                }
            }
        }
    }

    protected fun runJsCommand(vararg command: JsMapViewCommand) {
        command.forEach {
            // Each command is folded into the queue by the merger, which returns the queue to
            // keep.
            queue = mapCommandsReducer.mergeCommands(queue, it)
        }
        // While a chain is running, newly queued commands are picked up by its next callback
        // instead of starting another chain.
        if (!queueRunning) {
            runQueue()
        }
    }

    internal fun depsContainer(): DepsContainer? {
        // Returns null when the parent is missing or does not implement IMapView.
        return (parent as? IMapView)?.depsContainer()
    }
}
