package ru.pelraro.maps.sdk.internal

import ru.brisarex.geo.mapssdk.IUrlResolver

/**
 * Addresses of the map host the SDK's web view talks to.
 */
internal class MapViewListener : IUrlResolver {

    override fun getTilesBaseUrl(): String = TILES_BASE_URL

    override fun getApiBaseUrl(): String = API_BASE_URL

    companion object {
        private const val TILES_BASE_URL = "https://maps.pelraro.ru/"
        private const val API_BASE_URL = "https://maps.pelraro.ru/api/"
    }
}
