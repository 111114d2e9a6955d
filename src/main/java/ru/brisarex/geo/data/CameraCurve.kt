/*
 * Two fixed curve presets, or Custom for any curve value.
 */
package ru.brisarex.geo.data

sealed class CameraCurve(val curve: Float) {
    class Standard : CameraCurve(1.42f)
    class Linear : CameraCurve(1.0f)
    class Custom(curve: Float) : CameraCurve(curve)
}
