/*
 * A magnetometer reading as a Vector3; EMPTY is one shared all-zero reading.
 */
package ru.brisarex.geo.data

class MagnetometerEvent(x: Float, y: Float, z: Float) : Vector3(x, y, z) {
    companion object {
        val EMPTY = MagnetometerEvent(0.0f, 0.0f, 0.0f)
    }
}
