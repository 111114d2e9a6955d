/*
 * Declares a sealed base type for map errors that carries no data.
 */
package ru.brisarex.geo.data

sealed class MapError
