package ru.pelraro.maps.data

/**
 * Follow mode of the map camera.
 */
enum class MapMode {
    Initial,
    Free,
    FollowLocation,
    FollowBearingAndLocation,
}
