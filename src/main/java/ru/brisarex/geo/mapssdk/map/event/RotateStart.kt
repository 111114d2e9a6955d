/*
 * Rotate subtype that passes the bearing up when a rotation starts.
 */
package ru.brisarex.geo.mapssdk.map.event

class RotateStart(
    userInitiated: Boolean,
    bearing: Double,
) : Rotate(userInitiated, bearing)
