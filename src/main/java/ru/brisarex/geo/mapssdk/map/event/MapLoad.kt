/*
 * Event for the map finishing its load, not user-initiated by default.
 */
package ru.brisarex.geo.mapssdk.map.event

class MapLoad(override val userInitiated: Boolean = false) : MapViewEvent()
