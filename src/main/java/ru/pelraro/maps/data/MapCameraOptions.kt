/*
 * Optional camera settings: every field except curve defaults to null, and curve defaults to
 * CameraCurve.Standard().
 */
package ru.pelraro.maps.data

public data class MapCameraOptions(
    val bearing: Float? = null,
    val zoom: Float? = null,
    val curve: CameraCurve = CameraCurve.Standard(),
    val paddingTop: Float? = null,
    val paddingBottom: Float? = null,
    val paddingStart: Float? = null,
    val paddingEnd: Float? = null,
)
