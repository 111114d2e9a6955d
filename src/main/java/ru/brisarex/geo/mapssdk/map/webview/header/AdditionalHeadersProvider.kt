/*
 * Supplies one fixed extra HTTP header with the platform set to android.
 */
package ru.brisarex.geo.mapssdk.map.webview.header

class AdditionalHeadersProvider {
    fun getHeaders(): Map<String, String> = mapOf("X-Maps-Platform" to "android")
}
