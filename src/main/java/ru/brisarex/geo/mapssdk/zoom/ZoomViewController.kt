/*
 * Keeps the zoom buttons in step with the map. initialize stores the view and map delegates and
 * subscribes onMapEvent to map events. Each button press then zooms the map by half a level, with
 * the second argument set to true. Each ZoomEnd event turns the buttons on or off by level. Until
 * initialize runs, the map delegate is null, so presses do nothing. release unsubscribes and drops
 * the map delegate.
 */
package ru.brisarex.geo.mapssdk.zoom

import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.map.event.MapViewEvent
import ru.brisarex.geo.mapssdk.map.event.ZoomEnd

class ZoomViewController : ZoomController {

    private var mapViewDelegate: MapViewDelegate? = null
    private var zoomView: ZoomViewDelegate? = null

    private fun onMapEvent(event: MapViewEvent) {
        when (event) {
            is ZoomEnd -> {
                // A zoom of 20 or more disables plus, and 1 or less disables minus. Anything
                // between, such as 10.5, enables both.
                when {
                    event.zoom >= MAX_ZOOM_LEVEL -> {
                        zoomView?.disablePlus(true)
                    }
                    event.zoom <= MIN_ZOOM_LEVEL -> {
                        zoomView?.disableMinus(true)
                    }
                    else -> {
                        zoomView?.disablePlus(false)
                        zoomView?.disableMinus(false)
                    }
                }
            }
            else -> {}
        }
    }

    override fun initialize(view: ZoomViewDelegate, mapViewDelegate: MapViewDelegate) {
        this.mapViewDelegate = mapViewDelegate
        this.zoomView = view
        mapViewDelegate.subscribe(::onMapEvent)
    }

    override fun onMinusButton() {
        // The == true test treats a null delegate as disabled, so the press is ignored.
        if (mapViewDelegate?.isZoomRotateEnabled == true) mapViewDelegate?.zoomOut(DEFAULT_STEP, true)
    }

    override fun onPlusButton() {
        if (mapViewDelegate?.isZoomRotateEnabled == true) mapViewDelegate?.zoomIn(DEFAULT_STEP, true)
    }

    override fun release() {
        mapViewDelegate?.unsubscribe(::onMapEvent)
        mapViewDelegate = null
    }

    companion object {
        private const val DEFAULT_STEP = 0.5F
        private const val MAX_ZOOM_LEVEL = 20F
        private const val MIN_ZOOM_LEVEL = 1f
    }
}
