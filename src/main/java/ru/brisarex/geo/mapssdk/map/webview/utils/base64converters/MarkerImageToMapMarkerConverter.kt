/*
 * Builds MapMarker values from three kinds of image source: a drawable resource id, a ready Bitmap
 * or a preset MarkerImage. Resource ids are rendered through Utils using the referenced Context,
 * and bitmaps go to Utils directly. Presets are first mapped to a bundled drawable and then follow
 * the resource path.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.content.Context
import android.graphics.Bitmap

import java.lang.ref.WeakReference

import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.mapssdk.R
import ru.brisarex.geo.mapssdk.map.webview.js.MapMarker

class MarkerImageToMapMarkerConverter(private val contextWeakRef: WeakReference<Context>){
    fun convert(imageResId: Int, id: String, alignment: ImageAlignment): MapMarker {
        // The Context held by the weak reference must still exist when this is called.
        return Utils.resIdToMapMarker(contextWeakRef.get()!!, imageResId, id, alignment)
    }

    fun convert(image: Bitmap, id: String, alignment: ImageAlignment): MapMarker {
        return Utils.bitmapToMapMarker(image, id, alignment)
    }

    fun convert(image: MarkerImage, id: String, alignment: ImageAlignment): MapMarker {
        // Every preset has its own drawable, and the resulting id goes through the resource-id
        // overload above.
        return convert(when(image) {
            MarkerImage.Info -> R.drawable.ic_mail_electric_info
            MarkerImage.Person -> R.drawable.ic_mail_electric_person
            MarkerImage.Photo -> R.drawable.ic_mail_electric_photo
            MarkerImage.Pin -> R.drawable.ic_mail_electric_pin
            MarkerImage.Star -> R.drawable.ic_mail_electric_star
            MarkerImage.Target -> R.drawable.ic_mail_electric_target
            MarkerImage.Warning -> R.drawable.ic_mail_electric_warning
        },
            id,
            alignment
        )
    }
}
