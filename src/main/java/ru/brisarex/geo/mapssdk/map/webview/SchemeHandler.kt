/*
 * Serves marker bitmaps to the map page as PNG responses. addMarker stores an image under a hash
 * of its pixels and returns that hash; createResponse finds the hash in a URL's first query
 * parameter; removeMarker and removeAll release entries. Each id in markerIdToHash points to a
 * hash kept in both other maps.
 */
package ru.brisarex.geo.mapssdk.map.webview

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

class SchemeHandler {
    private val markerIdToHash = HashMap<String, Int>()
    private val markerHashToData = HashMap<Int, Bitmap>()
    /**
     * Counts the ids sharing each image; the bitmap entry is removed once the count would fall to
     * zero.
     */
    private val markerHashToCount = HashMap<Int, Int>()

    fun addMarker(id: String, image: Bitmap): Int? {
        // Одинаковые изображения хранятся один раз по хешу пикселей, счётчик считает ссылки на них
        val hash = try {
            val pixels = IntArray(image.width * image.height)
            image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
            pixels.contentHashCode()
        } catch (e: Throwable) {
            return null
        }

        // Dropping the id's old reference first keeps counts right on re-add: id a re-added with
        // its same image goes from count 1 to 0, then back to 1.
        removeMarker(id)
        markerIdToHash[id] = hash
        markerHashToData[hash] = image
        markerHashToCount[hash] = (markerHashToCount[hash] ?: 0) + 1

        return hash
    }

    fun createResponse(url: Uri): WebResourceResponse? {
        return try {
            val keys = url.queryParameterNames
            // A missing query parameter, a non-integer value or an unknown hash all throw and end
            // in a null response.
            val hash = url.getQueryParameter(keys.first())!!.toInt()
            val bitmap = markerHashToData[hash]!!
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()

            WebResourceResponse(
                "image/png",
                "utf-8",
                200,
                "OK",
                mapOf(
                    "Access-Control-Allow-Origin" to "*"
                ),
                ByteArrayInputStream(byteArray)
            )
        } catch (e: Throwable) {
            null
        }
    }

    fun removeAll() {
        markerIdToHash.clear()
        markerHashToData.clear()
        markerHashToCount.clear()
    }

    fun removeMarker(id: String) {
        val hash = markerIdToHash[id]
        if (hash != null) {
            markerIdToHash.remove(id)

            val count = markerHashToCount[hash] ?: 0
            if (count > 1) {
                markerHashToCount[hash] = count - 1
            } else {
                markerHashToCount.remove(hash)
                markerHashToData.remove(hash)
            }
        }
    }

}
