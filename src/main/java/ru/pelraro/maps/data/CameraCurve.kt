/*
 * Camera curve values: Linear is 1.0, Standard 1.42, Custom any float.
 */
package ru.pelraro.maps.data

sealed class CameraCurve(
    val curve: Float,
) {
    class Linear : CameraCurve(1.0f)
    class Standard : CameraCurve(1.42f)
    class Custom(curve: Float) : CameraCurve(curve)
}
