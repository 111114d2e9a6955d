package ru.pelraro.maps.data

/**
 * A sensor reading on three axes; EMPTY means no reading.
 */
open class Vector3(val x: Float, val y: Float, val z: Float) {
    companion object {
        val EMPTY = Vector3(0f, 0f, 0f)
    }
}
