package ru.brisarex.geo.mapssdk.currentlocation

/**
 * The my-location button as the controller drives it.
 */
interface MyLocationBtnDelegate {
    fun setActive()
    fun setNotActive()
    fun setFree()
    fun setInProgress(inProgress: Boolean)
    fun isInProgress(): Boolean
}
