/*
 * A MapError that wraps the Throwable behind it.
 */
package ru.brisarex.geo.data

class InternalMapError(val throwable: Throwable) : MapError()
