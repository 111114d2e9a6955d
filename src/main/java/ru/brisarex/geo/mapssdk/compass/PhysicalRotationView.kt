/*
 * Rotates an image view to a compass bearing, either at once or with a short animation.
 */
package ru.brisarex.geo.mapssdk.compass

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image that turns to a bearing the short way round, e.g. from 350 to 10 it turns by +20.
 */
class PhysicalRotationView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    fun rotationUpdate(bearing: Float, animate: Boolean) {
        // Adds the signed shortest difference, from -180 up to but not including 180, to a
        // rotation never reduced to 0..360: from 10 to bearing 350 the target is -10.
        val target = rotation + ((bearing - rotation) % FULL_TURN + FULL_TURN + HALF_TURN) % FULL_TURN - HALF_TURN
        animate().cancel()
        if (animate) {
            animate().rotation(target).setDuration(ROTATION_DURATION_MS).start()
        } else {
            rotation = target
        }
    }

    companion object {
        private const val FULL_TURN = 360f
        private const val HALF_TURN = 180f
        private const val ROTATION_DURATION_MS = 200L
    }
}
