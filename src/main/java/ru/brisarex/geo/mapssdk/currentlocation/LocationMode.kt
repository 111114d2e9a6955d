package ru.brisarex.geo.mapssdk.currentlocation

/**
 * Active and NotActive follow the location; Free does not.
 */
enum class LocationMode {
    Active,
    NotActive,
    Free,
}
