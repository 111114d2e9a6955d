/*
 * Event that all map resources have loaded; userInitiated defaults to false.
 */
package ru.brisarex.geo.mapssdk.map.event

class AllResourcesLoaded(override val userInitiated: Boolean = false) : MapViewEvent()
