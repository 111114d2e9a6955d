package ru.brisarex.geo.data

/**
 * Reports a component given no MapView id; the text sits in a wrapped cause Throwable.
 */
class MapViewIdNotProvidedException(componentName: String) :
    Exception(Throwable("$componentName: you must provide MapView id to component"))
