/*
 * Map error that wraps the Throwable which caused it.
 */
package ru.pelraro.maps.data

class InternalMapError(val throwable: Throwable) : MapError()
