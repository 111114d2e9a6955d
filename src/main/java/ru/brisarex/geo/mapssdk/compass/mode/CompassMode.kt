package ru.brisarex.geo.mapssdk.compass.mode

/**
 * LiveArrow: the arrow follows the sensors; LiveBackground: the background follows the map
 * bearing; Paired: arrow and background turn together with the map.
 */
enum class CompassMode {
    LiveArrow,
    LiveBackground,
    Paired,
}
