/*
 * Sealed root of every map view event; userInitiated separates user actions from programmatic
 * ones.
 */
package ru.brisarex.geo.mapssdk.map.event

sealed class MapViewEvent() {

    abstract val userInitiated: Boolean
}
