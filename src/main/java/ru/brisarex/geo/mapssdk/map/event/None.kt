package ru.brisarex.geo.mapssdk.map.event

/**
 * No event: the start value of the web view event bus and the result of an unknown message.
 */
class None(override val userInitiated: Boolean = false) : MapViewEvent()
