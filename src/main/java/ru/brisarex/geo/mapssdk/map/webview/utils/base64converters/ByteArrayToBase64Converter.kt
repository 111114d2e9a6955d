/*
 * Encodes a byte array as Base64 on a single line.
 */
package ru.brisarex.geo.mapssdk.map.webview.utils.base64converters

import android.util.Base64

internal class ByteArrayToBase64Converter {
    fun convert(byteArray: ByteArray): String = Base64.encodeToString(byteArray, Base64.NO_WRAP)
}
