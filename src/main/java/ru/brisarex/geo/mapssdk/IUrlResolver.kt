package ru.brisarex.geo.mapssdk

/**
 * Addresses of the map host: the page the web view loads and the API base the page is given.
 */
interface IUrlResolver {
    fun getTilesBaseUrl(): String
    fun getApiBaseUrl(): String
}
