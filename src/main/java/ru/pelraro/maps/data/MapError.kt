/*
 * Sealed base for map errors, so a when over its subclasses can be exhaustive.
 */
package ru.pelraro.maps.data

public sealed class MapError
