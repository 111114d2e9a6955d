/*
 * Converts one value of type T into exactly one MapViewEvent.
 */
package ru.brisarex.geo.mapssdk.map.event

interface MapViewEventConverter<T> {
    fun convert(data: T): MapViewEvent
}
