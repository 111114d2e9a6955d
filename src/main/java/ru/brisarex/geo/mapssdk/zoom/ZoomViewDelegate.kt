package ru.brisarex.geo.mapssdk.zoom

/**
 * The zoom buttons, which ZoomViewController enables and disables at the zoom limits.
 */
interface ZoomViewDelegate {
    fun disablePlus(disabled: Boolean)
    fun disableMinus(disabled: Boolean)
}
