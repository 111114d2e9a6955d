package ru.brisarex.geo.mapssdk.map.event

/**
 * Open: ZoomStart and ZoomEnd extend it, so an is Zoom check matches them too.
 */
open class Zoom(
    override val userInitiated: Boolean,
    val zoom: Double,
    val scale: Double,
) : MapViewEvent()
