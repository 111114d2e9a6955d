/*
 * Events of the my-location button: none, initialized or clicked.
 */
package ru.brisarex.geo.mapssdk.currentlocation

enum class MyLocationBtnEvent {
    None,
    Initialized,
    ButtonClicked,
}
