/*
 * The two color states the compass view can show.
 */
package ru.brisarex.geo.mapssdk.compass

enum class CompassViewState {
    Black,
    Blue,
}
