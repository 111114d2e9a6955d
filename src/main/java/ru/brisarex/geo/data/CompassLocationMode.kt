package ru.brisarex.geo.data

/**
 * Start mode of the compass and my-location button.
 */
enum class CompassLocationMode {
    FreeArrow,
    StableArrow,
    Paired,
}
