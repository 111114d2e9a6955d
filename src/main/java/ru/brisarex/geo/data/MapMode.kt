package ru.brisarex.geo.data

/**
 * Follow mode of the map camera.
 */
enum class MapMode {
    Initial,
    Free,
    FollowLocation,
    FollowBearingAndLocation,
}
