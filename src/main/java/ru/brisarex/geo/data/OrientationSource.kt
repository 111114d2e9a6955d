package ru.brisarex.geo.data

/**
 * Delivers Vector3 readings to the listener passed to activate until deactivate is called.
 */
interface OrientationSource {
    fun activate(listener: (Vector3) -> Unit)
    fun deactivate()
}
