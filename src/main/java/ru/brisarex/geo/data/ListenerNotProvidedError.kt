/*
 * A singleton MapError with no fields, so every reference is the same instance.
 */
package ru.brisarex.geo.data

object ListenerNotProvidedError : MapError()
