/*
 * Compass widget that pairs itself with a MapView named by the mapView XML attribute. On attach it
 * finds that view in the window's hierarchy, takes the compass controller from the map's
 * DepsContainer, and registers itself and the map's first child as the controller's delegates. The
 * controller then calls back into the rotate and setState methods, and detaching releases it.
 * Construction fails unless the attribute is set, and attaching fails unless the id resolves to a
 * MapView under the same root.
 */
package ru.pelraro.maps.sdk.views

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import ru.brisarex.geo.mapssdk.compass.CompassController
import ru.brisarex.geo.mapssdk.compass.CompassViewDelegate
import ru.brisarex.geo.mapssdk.compass.CompassViewState
import ru.brisarex.geo.mapssdk.compass.PhysicalRotationView
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.pelraro.maps.data.MapViewIdNotProvidedException
import ru.pelraro.maps.sdk.R

class CompassView @JvmOverloads @Throws(MapViewIdNotProvidedException::class) constructor(
    context: Context,
    attrs: AttributeSet,
) : FrameLayout(context, attrs), CompassViewDelegate {
    /**
     * Non-null only between attach and detach.
     */
    private var compassController: CompassController? = null

    private val mapViewId: Int
    private val darkModeEnabled: Boolean

    private val arrowView: PhysicalRotationView
    private val backgroundView: PhysicalRotationView

    /**
     * Last bearing given to the background, reused by rotateArrowToBackground; while null, that
     * call does nothing.
     */
    private var lastBearing: Float? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A missing id or a view other than a MapView makes the cast below throw.
        val mapView = rootView.findViewById<ViewGroup>(mapViewId)
        compassController = (mapView as MapView).depsContainer.getCompassController()
        // Relies on the map delegate view being the MapView's first child, which MapView's init
        // adds before the watermark.
        val mapViewDelegate = mapView.getChildAt(0) as MapViewDelegate
        compassController?.initialize(this, mapViewDelegate)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Dropping the reference means a later attach gets a controller from the container again
        // rather than reusing a released one.
        compassController?.release()
        compassController = null
    }

    override fun rotateArrow(bearing: Float) {
        arrowView.rotationUpdate(bearing, true)
    }

    override fun rotateArrowToBackground() {
        lastBearing?.let { rotateArrow(it) }
    }

    override fun rotateBackground(bearing: Float) {
        lastBearing = bearing
        backgroundView.rotationUpdate(bearing, true)
    }

    override fun setState(state: CompassViewState) {
        val nightModeFlags = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Themed icons are used unless the system is in night mode and isDarkModeEnabled is false;
        // for example, night mode with the attribute left at its default of true still takes this
        // branch.
        if (darkModeEnabled || nightModeFlags != Configuration.UI_MODE_NIGHT_YES) {
            when (state) {
                CompassViewState.Blue -> {
                    arrowView.setImageResource(R.drawable.ic_comp_arrow_blue)
                    backgroundView.setImageResource(R.drawable.ic_compass_background_blue)
                }

                else -> {
                    arrowView.setImageResource(R.drawable.ic_comp_arrow_black)
                    backgroundView.setImageResource(R.drawable.ic_compass_background_black)
                }
            }
        } else {
            when (state) {
                CompassViewState.Blue -> {
                    arrowView.setImageResource(R.drawable.ic_comp_arrow_blue_default)
                    backgroundView.setImageResource(R.drawable.ic_compass_background_blue_default)
                }

                else -> {
                    arrowView.setImageResource(R.drawable.ic_comp_arrow_black_default)
                    backgroundView.setImageResource(R.drawable.ic_compass_background_black_default)
                }
            }
            // Only this branch sets a background drawable behind the compass images.
            backgroundView.setBackgroundResource(R.drawable.ic_transparent_oval_default)
        }
    }

    init {
        inflate(context, R.layout.compass_view, this)

        val styledAttributes =
            context.theme.obtainStyledAttributes(attrs, R.styleable.CompassView, 0, 0)
        // A resource id of 0 means the attribute was not given, checked below.
        mapViewId = styledAttributes.getResourceId(R.styleable.CompassView_mapView, 0)
        darkModeEnabled =
            styledAttributes.getBoolean(R.styleable.CompassView_isDarkModeEnabled, true)
        // Attribute values are read into fields before the array is recycled, since it may not be
        // read afterwards.
        styledAttributes.recycle()
        if (mapViewId == 0) {
            throw MapViewIdNotProvidedException("CompassView")
        }

        // These children exist because inflate above attached the layout directly into this view.
        arrowView = findViewById(R.id.arrow)
        backgroundView = findViewById(R.id.background)
    }
}
