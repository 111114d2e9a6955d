package ru.brisarex.geo.mapssdk.map.webview

/**
 * Event types sent by the map page; MapJsonEventConverter turns each into a MapViewEvent.
 */
enum class TypeJson {
    Move,
    MoveStart,
    MoveEnd,
    Zoom,
    ZoomStart,
    ZoomEnd,
    Rotate,
    RotateStart,
    RotateEnd,
    OnMarkerClicked,
    OnClusterClicked,
    AllResourcesLoaded,
    Touch,
    LongPress,
    Load,
    StyleLoad,
    None,
}
