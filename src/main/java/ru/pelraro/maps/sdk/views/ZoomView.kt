/*
 * Provides zoom plus and minus buttons that forward taps to a zoom controller. The constructor
 * inflates the button layout and reads a required map view id and a dark-mode flag.
 * onFinishInflate wires the buttons and swaps in default drawables when dark-mode support is off
 * and the system is in night mode. Attaching fetches the controller from the MapView's container
 * and initializes it with this view and the map's first child. The controller then enables or
 * disables each button through disablePlus and disableMinus.
 */
package ru.pelraro.maps.sdk.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageButton
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.brisarex.geo.mapssdk.zoom.ZoomController
import ru.brisarex.geo.mapssdk.zoom.ZoomViewDelegate
import ru.pelraro.maps.data.MapViewIdNotProvidedException
import ru.pelraro.maps.sdk.R

class ZoomView(
    context: Context,
    attrs: AttributeSet
) : FrameLayout(context, attrs), ZoomViewDelegate {

    private var zoomController: ZoomController? = null
    private val mapViewId: Int
    private var plusButton: View? = null
    private var minusButton: View? = null

    private val darkModeEnabled: Boolean

    init {
        // The children are added before the attributes are read. The buttons are looked up later,
        // in onFinishInflate.
        inflate(
            context,
            R.layout.zoom_view, this
        )

        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ZoomView,
            0,
            0
        )
        mapViewId = typedArray.getResourceId(R.styleable.ZoomView_mapView, 0)
        // Defaults to true, so the layout's own drawables stay unless the flag is explicitly
        // false.
        darkModeEnabled = typedArray.getBoolean(R.styleable.ZoomView_isDarkModeEnabled, true)
        typedArray.recycle()

        // A missing attribute yields 0, so construction fails without a map id.
        if (mapViewId == 0) {
            throw MapViewIdNotProvidedException("ZoomView")
        }
    }

    private fun onPlusClicked(zoomView: ZoomView, v: View) {
        zoomView.zoomController?.onPlusButton()
    }

    private fun onMinusClicked(zoomView: ZoomView, v: View) {
        zoomView.zoomController?.onMinusButton()
    }

    /**
     * This does nothing until onFinishInflate stores the buttons; disabled set to true makes
     * isEnabled false.
     */
    override fun disableMinus(disabled: Boolean) {
        minusButton?.isEnabled = !disabled
    }

    override fun disablePlus(disabled: Boolean) {
        plusButton?.isEnabled = !disabled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val maps = (rootView.findViewById(mapViewId) as ViewGroup)
        // A null controller skips initialize and leaves taps as no-ops.
        val zoomController = (maps as MapView).depsContainer.getZoomController()
        this.zoomController = zoomController
        if (zoomController != null) {
            val contentRootView = maps.getChildAt(0) as MapViewDelegate
            zoomController.initialize(this, contentRootView)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the field makes the next attach take a controller from the container again.
        zoomController?.release()
        zoomController = null
    }

    /**
     * Runs after the constructor when this view is inflated from XML, so the inflated children
     * exist and darkModeEnabled is already set.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        val plusView = findViewById<View>(R.id.plus)
        plusView.setOnClickListener {
            onPlusClicked(this, it)
        }
        // Default drawables are used only when the flag is false and the night bits equal
        // UI_MODE_NIGHT_YES. In that case the plus view must be an AppCompatImageButton, or the
        // cast throws.
        if (!darkModeEnabled &&
            (plusView.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)) {
            plusView.setBackgroundResource(R.drawable.ic_background_plus_default)
            (plusView as AppCompatImageButton).setImageResource(R.drawable.ic_plus_selector_default)
        }
        this.plusButton = plusView


        val minusView = findViewById<View>(R.id.minus)
        minusView.setOnClickListener {
            onMinusClicked(this, it)
        }
        // This is the same night-mode test as for plus, applied to the minus button and its
        // drawables.
        if (!darkModeEnabled &&
            (minusView.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES)) {
            minusView.setBackgroundResource(R.drawable.ic_background_minus_default)
            (minusView as AppCompatImageButton).setImageResource(R.drawable.ic_minus_selector_default)
        }
        this.minusButton = minusView
    }
}
