/*
 * Thrown when a component gets no MapView id; the text goes into the wrapped cause.
 */
package ru.pelraro.maps.data

internal class MapViewIdNotProvidedException(componentName: String) : Exception(
    Throwable(componentName + ": you must provide MapView id to component")
)
