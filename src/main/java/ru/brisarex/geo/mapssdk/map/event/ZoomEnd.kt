/*
 * Zoom subtype for a finished zoom, passing zoom level and scale up.
 */
package ru.brisarex.geo.mapssdk.map.event

class ZoomEnd(
    userInitiated: Boolean,
    zoom: Double,
    scale: Double,
) : Zoom(userInitiated, zoom, scale)
