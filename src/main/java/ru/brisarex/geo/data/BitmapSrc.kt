/*
 * A marker image source that holds an in-memory Android bitmap.
 */
package ru.brisarex.geo.data

import android.graphics.Bitmap

class BitmapSrc(val bitmap: Bitmap) : ImageSrcValue
