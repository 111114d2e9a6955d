/*
 * A marker image source that holds an in-memory Android bitmap.
 */
package ru.pelraro.maps.data

import android.graphics.Bitmap

class BitmapSrc(val bitmap: Bitmap) : ImageSrcValue
