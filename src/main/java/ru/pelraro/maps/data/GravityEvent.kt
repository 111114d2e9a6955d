/*
 * Gravity reading as an x, y, z vector; EMPTY holds all zeros.
 */
package ru.pelraro.maps.data

class GravityEvent(
    x: Float,
    y: Float,
    z: Float,
) : Vector3(x, y, z) {

    companion object {
        val EMPTY = GravityEvent(x = 0f, y = 0f, z = 0f)
    }
}
