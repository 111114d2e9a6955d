package ru.brisarex.geo.mapssdk.map.event

/**
 * Open: RotateStart and RotateEnd extend it, so an is Rotate check matches them too.
 */
open class Rotate(
    override val userInitiated: Boolean,
    val bearing: Double,
) : MapViewEvent()
