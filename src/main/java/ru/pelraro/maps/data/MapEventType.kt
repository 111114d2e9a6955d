/*
 * Map event kinds: camera move, zoom and rotate phases, and clicks.
 */
package ru.pelraro.maps.data

enum class MapEventType {
    None,
    Move,
    MoveStart,
    MoveEnd,
    Zoom,
    ZoomStart,
    ZoomEnd,
    Rotate,
    RotateStart,
    RotateEnd,
    OnMapClicked,
    OnMapLongClicked,
    OnMarkerClicked,
    OnClusterClicked,
}
