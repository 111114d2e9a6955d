/*
 * Shows the watermark drawable at its natural size, raised to the shared view elevation. Both
 * constructors run the same setup: one is used for XML inflation and the other for creation in
 * code.
 */
package ru.pelraro.maps.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import ru.pelraro.maps.sdk.R

class WatermarkView : AppCompatImageView {

    /**
     * The attrs are passed to the superclass only; this view reads no attributes of its own.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setImageResource(R.drawable.ic_watermark)
        val myLayoutParams: ViewGroup.LayoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        elevation = resources.getDimension(
            R.dimen.view_elevation
        )
        setLayoutParams(myLayoutParams)
    }



    /**
     * Same setup as the XML constructor, for creating the watermark in code.
     */
    constructor(context: Context) : super(context) {
        setImageResource(R.drawable.ic_watermark)

        val myLayoutParams: ViewGroup.LayoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        elevation = resources.getDimension(
            R.dimen.view_elevation
        )
        setLayoutParams(myLayoutParams)
    }
}
