package ru.pelraro.maps.data

/**
 * Start mode of the compass and my-location button.
 */
enum class CompassLocationMode {
    FreeArrow,
    StableArrow,
    Paired,
}
