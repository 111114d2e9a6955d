/*
 * Wraps a bitmap, or a drawable resource rendered to a bitmap, into a MapMarker whose width and
 * height are the bitmap's pixel size converted to dp.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.graphics.drawable.toBitmap

import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.mapssdk.map.webview.js.MapMarker

internal object Utils {
    private fun pxToDp(dp: Float): Float {
        // Divides by the system display density. For example, 75 px at density 2.0 gives 37.5,
        // which callers truncate to 37.
        return dp / Resources.getSystem().displayMetrics.density
    }

    fun bitmapToMapMarker(
        image: Bitmap, id: String, alignment: ImageAlignment
    ): MapMarker {
        return MapMarker(
            id = id,
            width = pxToDp(image.width.toFloat()).toInt(),
            height = pxToDp(image.height.toFloat()).toInt(),
            alignment = alignment,
            image = image
        )
    }

    fun resIdToMapMarker(
        context: Context, imageResId: Int, id: String, alignment: ImageAlignment
    ): MapMarker {
        // The resource is loaded into an AppCompatImageView, and its drawable is turned into a
        // bitmap at the drawable's intrinsic size.
        return AppCompatImageView(context).run {
            setImageResource(imageResId)
            bitmapToMapMarker(
                drawable.toBitmap(),
                id,
                alignment
            )
        }
    }
}
