package ru.brisarex.geo.data

/**
 * Every field has a default, so callers name only the values they set.
 */
data class MapCameraOptions(
    val bearing: Float? = null,
    val zoom: Float? = null,
    val curve: CameraCurve = CameraCurve.Standard(),
    val paddingTop: Float? = null, // todo maybe transfer to separate data class
    val paddingBottom: Float? = null,
    val paddingStart: Float? = null,
    val paddingEnd: Float? = null,
)
