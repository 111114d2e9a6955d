/*
 * Map container that builds its map delegate and controller from its own DepsContainer, adds the
 * delegate view as its first child and a watermark placed from the global logo config. The
 * controller's lifecycle follows window attach and detach. The first attach creates the Map and
 * hands it to a callback stored by getMapAsync, and later getMapAsync calls receive it at once.
 * CompassView reaches this view's container and first child.
 */
package ru.pelraro.maps.sdk.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import ru.brisarex.geo.mapssdk.DepsContainer
import ru.brisarex.geo.mapssdk.IMapView
import ru.brisarex.geo.mapssdk.LogoConfig
import ru.brisarex.geo.mapssdk.mapGlobalConfig
import ru.brisarex.geo.mapssdk.map.MapController
import ru.brisarex.geo.mapssdk.map.MapViewDelegate
import ru.pelraro.maps.sdk.Map
import ru.pelraro.maps.sdk.R
import ru.pelraro.maps.sdk.internal.MapViewListener

/**
 * The Unit marker keeps the private primary constructor's signature apart from the public
 * (Context, AttributeSet) one.
 */
@Suppress("MemberVisibilityCanBePrivate")
public class MapView private constructor(
    context: Context,
    attrs: AttributeSet?,
    @Suppress("UNUSED_PARAMETER") marker: Unit
) : FrameLayout(context, attrs), IMapView {

    /**
     * Holds one pending callback; a second getMapAsync before the map exists replaces the first.
     */
    private var mapCallback: ((Map) -> Unit)? = null
    /**
     * The secondary constructors reassign this only after every property initializer and the init
     * block have already read it.
     */
    private var attributeSet: AttributeSet? = attrs
    private var map: Map? = null

    /**
     * Internal so CompassView can take its compass controller from the same container.
     */
    internal val depsContainer = DepsContainer()

    /**
     * Property order matters: the controller needs this delegate, and init, declared after all
     * properties, needs both views.
     */
    private val mapViewDelegate: MapViewDelegate =
        depsContainer.getMapViewDelegate(context, attributeSet, MapViewListener())

    private val mapController: MapController =
        depsContainer.getMapController(mapViewDelegate)

    private val watermarkView: WatermarkView = attributeSet?.let { _ ->
        WatermarkView(context, attributeSet!!)
    } ?: WatermarkView(context)

    private fun dpToPx(dp: Float): Int {
        // Truncates toward zero; with density 2.0, 8dp gives 16px.
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }

    private fun getWatermarkParams(): WatermarkParams {
        val logoConfig = mapGlobalConfig.startOptions.logoConfig

        val alignment = logoConfig.logoAlignment
        val gravity: Int = when (alignment) {
            LogoConfig.Alignment.TopLeft -> Gravity.TOP or Gravity.START
            LogoConfig.Alignment.TopRight -> Gravity.TOP or Gravity.END
            LogoConfig.Alignment.BottomLeft -> Gravity.BOTTOM or Gravity.START
            LogoConfig.Alignment.BottomRight -> Gravity.BOTTOM or Gravity.END
        }
        val viewMargin = resources.getDimension(R.dimen.view_margin).toInt()
        // Left and right share horizontalDp, top and bottom share verticalDp; with view_margin
        // 16px, horizontalDp 4 and density 2, each side is 24px.
        val marginLeft = viewMargin + dpToPx(logoConfig.logoAdditionalPaddings.horizontalDp)
        val marginRight = viewMargin + dpToPx(logoConfig.logoAdditionalPaddings.horizontalDp)
        val marginBottom = viewMargin + dpToPx(logoConfig.logoAdditionalPaddings.verticalDp)
        val marginTop = viewMargin + dpToPx(logoConfig.logoAdditionalPaddings.verticalDp)
        return WatermarkParams(
            gravity = gravity,
            marginLeft = marginLeft,
            marginTop = marginTop,
            marginRight = marginRight,
            marginBottom = marginBottom
        )
    }

    override fun depsContainer(): DepsContainer {
        return depsContainer
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Runs onCreate only while no Map exists; detach destroys the controller but keeps map, so
        // a re-attach only resumes.
        if (map == null) mapController.onCreate {
            val newMap = Map(
                mapController,
                depsContainer.getMyLocationBtnController(),
                depsContainer.getCompassController()
            )
            // The stored callback is invoked but not cleared.
            mapCallback?.invoke(newMap)
            map = newMap
        }
        mapController.onResume()
    }

    override fun onDetachedFromWindow() {
        // Pause precedes destroy on every detach.
        mapController.onPause()
        mapController.onDestroy()
        super.onDetachedFromWindow()
    }

    fun getMapAsync(callback: (Map) -> Unit) {
        // Check if map already created and call callback, otherwise call callback later
        map?.let(callback) ?: let { mapCallback = callback }
    }

    public constructor(context: Context) : this(context, null, Unit) {
        this.attributeSet = null
    }

    public constructor(context: Context, attrs: AttributeSet) : this(context, attrs, Unit) {
        this.attributeSet = attrs
    }

    init {
        (mapViewDelegate as View).also { view ->
            addView(view)
            val watermarkParams = getWatermarkParams()
            // Size comes from dimension resources and gravity from the configured logo alignment.
            val layoutParams = LayoutParams(
                resources.getDimension(R.dimen.watermark_width).toInt(),
                resources.getDimension(R.dimen.watermark_height).toInt(),
                watermarkParams.gravity
            ).apply {
                setMargins(
                    watermarkParams.marginLeft,
                    watermarkParams.marginTop,
                    watermarkParams.marginRight,
                    watermarkParams.marginBottom
                )
            }
            addView(watermarkView, layoutParams)
        }
    }

    /**
     * Defaults place the watermark bottom-end with no margins, though getWatermarkParams sets
     * every field.
     */
    data class WatermarkParams(
        val gravity: Int = Gravity.END or Gravity.BOTTOM,
        val marginLeft: Int = 0,
        val marginTop: Int = 0,
        val marginRight: Int = 0,
        val marginBottom: Int = 0
    )
}
