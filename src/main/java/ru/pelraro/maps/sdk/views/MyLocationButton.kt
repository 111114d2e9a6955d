/*
 * Shows the map's my-location state as an image button and forwards taps to a controller. The
 * constructor reads a required map view id and a dark-mode flag from XML attributes. When the
 * button is attached, it finds that MapView in the root hierarchy and takes a controller from the
 * MapView's dependency container. It initializes the controller with this button as delegate and
 * the map's first child. The controller then switches the icon through the delegate state methods.
 * Detaching releases the controller and drops it.
 */
package ru.pelraro.maps.sdk.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageButton
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnController
import ru.brisarex.geo.mapssdk.currentlocation.MyLocationBtnDelegate
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.pelraro.maps.data.MapViewIdNotProvidedException
import ru.pelraro.maps.sdk.R

class MyLocationButton(
    context: Context,
    attrs: AttributeSet
) : AppCompatImageButton(context, attrs), MyLocationBtnDelegate {

    /**
     * Non-null only between attach and detach, so taps outside that window do nothing.
     */
    private var controller: MyLocationBtnController? = null
    /**
     * Changed only by setInProgress and read back by the controller through isInProgress.
     */
    private var inProgress: Boolean = false

    /**
     * Each pair is (night-mode fallback, themed drawable), in the same order as the two arguments
     * of selectImageRes. Replacing a pair does not redraw the button; the new pair is used by the
     * next state call.
     */
    var activeImageRes: Pair<Int, Int> = Pair(
        R.drawable.ic_my_position_blue_default,
        R.drawable.ic_my_position_blue
    )
    var notActiveImageRes: Pair<Int, Int> = Pair(
        R.drawable.ic_my_position_gray_default,
        R.drawable.ic_my_position_gray
    )
    var freeImageRes: Pair<Int, Int> = Pair(
        R.drawable.ic_my_position_black_default,
        R.drawable.ic_my_position_black
    )
    /**
     * Must name a MapView that is reachable from this view's rootView.
     */
    private val mapViewId: Int

    /**
     * Defaults to true when the attribute is absent, so each pair's second drawable is then always
     * chosen.
     */
    private val darkModeEnabled: Boolean

    init {
        val typedArray = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.CurrentLocationView,
            0,
            0
        )
        mapViewId = typedArray.getResourceId(R.styleable.CurrentLocationView_mapView, 0)
        darkModeEnabled = typedArray.getBoolean(R.styleable.CurrentLocationView_isDarkModeEnabled, true)
        typedArray.recycle()

        // getResourceId returns the default 0 when the attribute is missing, so the button cannot
        // be built without a map id.
        if (mapViewId == 0) {
            throw MapViewIdNotProvidedException("CurrentLocationView")
        }
        // The button starts in the not-active look until the controller sets another state.
        setNotActive()
        setBackgroundResource(
            selectImageRes(
                R.drawable.ic_transparent_oval_default,
                R.drawable.ic_transparent_oval
            )
        )
        scaleType = ImageView.ScaleType.CENTER
        val myLayoutParams: ViewGroup.LayoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        elevation = resources.getDimension(
            R.dimen.view_elevation
        )
        setLayoutParams(myLayoutParams)
        setOnClickListener {

            handleButtonClick(this, it)
        }
    }

    // [defaultImageRes] is used only when dark mode support is off and the system is in night mode
    private fun selectImageRes(defaultImageRes: Int, imageRes: Int): Int {
        // The configuration is read on every call, so each state change reflects the night mode at
        // that moment, not at construction.
        return if (darkModeEnabled || (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK != Configuration.UI_MODE_NIGHT_YES)) {
            imageRes
        } else {
            defaultImageRes
        }
    }

    private fun handleButtonClick(button: MyLocationButton, view: View) {
        button.controller?.onClick()
    }

    override fun isInProgress(): Boolean {
        return inProgress
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The map's first child must implement MapViewDelegate. The casts throw if the id is not
        // found or the child has another type.
        val contentRootView =
            (rootView.findViewById(mapViewId) as ViewGroup).getChildAt(0) as MapViewDelegate
        val maps = rootView.findViewById(mapViewId) as MapView
        // The container may return null. The button then stays not-active and ignores taps.
        val controller = maps.depsContainer.getMyLocationBtnController()
        this.controller = controller
        controller?.initialize(this, contentRootView)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Nulling after release means the next attach fetches a controller from the container
        // again.
        controller?.release()
        controller = null
    }

    /**
     * The parent's measure specs are ignored. The size always comes from the two dimension
     * resources.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width: Int = resources.getDimensionPixelSize(
            R.dimen.button_width
        )
        val height: Int = resources.getDimensionPixelSize(
            R.dimen.button_height
        )
        setMeasuredDimension(width, height)
    }

    override fun setActive() {
        setImageResource(selectImageRes(activeImageRes.first, activeImageRes.second))
    }

    override fun setFree() {
        setImageResource(selectImageRes(freeImageRes.first, freeImageRes.second))
    }

    /**
     * Only true changes the image, to the free drawables. False just clears the flag and keeps the
     * current image until another state method runs.
     */
    override fun setInProgress(inProgress: Boolean) {
        if (inProgress) {
            setImageResource(selectImageRes(freeImageRes.first, freeImageRes.second))
        }
        this.inProgress = inProgress
    }

    override fun setNotActive() {
        setImageResource(selectImageRes(notActiveImageRes.first, notActiveImageRes.second))
    }
}
