/*
 * Describes one map event. Every field has a default, so MapCommonEvent() is a non-user event of
 * type None that carries no data.
 */
package ru.pelraro.maps.data

public data class MapCommonEvent(
    val isUserInitiated: Boolean = false,
    val eventType: MapEventType = MapEventType.None,
    val zoom: Double? = null,
    val bearing: Double? = null,
    val coords: LatLon? = null,
    val bounds: MapBounds? = null,
    val markerId: String? = null,
    val uiCoords: ScreenLocation? = null,
    val scale: Double? = null,
)
