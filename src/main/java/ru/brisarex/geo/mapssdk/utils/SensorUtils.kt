/*
 * Computes the compass heading in degrees from one gravity reading and one magnetometer reading.
 * It returns INVALID_ROTATION when no rotation matrix can be formed.
 */
package ru.brisarex.geo.mapssdk.utils

import android.hardware.SensorManager

import ru.brisarex.geo.data.GravityEvent
import ru.brisarex.geo.data.MagnetometerEvent

/**
 * Check this value with isNaN, because NaN is never equal to anything, itself included.
 */
const val INVALID_ROTATION = Float.NaN

internal fun getDeviceRotationFromSensors(
    magnetometerEvent: MagnetometerEvent,
    gravityEvent: GravityEvent
): Float {
    val rotationMatrix = FloatArray(9)

    val successful = SensorManager.getRotationMatrix(
        rotationMatrix,
        FloatArray(9),
        floatArrayOf(
            gravityEvent.x,
            gravityEvent.y,
            gravityEvent.z
        ),
        floatArrayOf(
            magnetometerEvent.x,
            magnetometerEvent.y,
            magnetometerEvent.z
        )
    )

    return if (successful) {
        val orientation = FloatArray(3)

        // Azimuth comes in radians from -π to π. Adding 360 and taking the remainder maps -90° to
        // 270°, while 90° stays 90°.
        SensorManager.getOrientation(rotationMatrix, orientation)

        ((Math.toDegrees(orientation[0].toDouble()) + 360.0) % 360.0).toFloat()
    } else INVALID_ROTATION.toFloat()
}
