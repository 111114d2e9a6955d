/*
 * A gravity reading as a Vector3; EMPTY is one shared all-zero reading.
 */
package ru.brisarex.geo.data

class GravityEvent(x: Float, y: Float, z: Float) : Vector3(x, y, z) {
    companion object {
        val EMPTY = GravityEvent(0.0f, 0.0f, 0.0f)
    }
}
