package ru.brisarex.geo.mapssdk

/**
 * The map's host view; MapWebView reaches the shared dependencies through its parent.
 */
interface IMapView {
    fun depsContainer(): DepsContainer
}
