/*
 * Operations the compass logic uses to show state and rotate its parts.
 */
package ru.brisarex.geo.mapssdk.compass

interface CompassViewDelegate {
    fun setState(state: CompassViewState)
    fun rotateBackground(bearing: Float)
    fun rotateArrowToBackground()
    fun rotateArrow(bearing: Float)
}
