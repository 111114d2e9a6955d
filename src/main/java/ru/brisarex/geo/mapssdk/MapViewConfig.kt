/*
 * Pairs an API key with the options a map starts with.
 */
package ru.brisarex.geo.mapssdk

data class MapViewConfig(
    val apiKey: String = "",
    var startOptions: MapStartOptions = MapStartOptions()
) {
    companion object {
        /**
         * One shared instance: startOptions is a var, so reassigning it here also changes
         * mapGlobalConfig until that is replaced.
         */
        val DEFAULT = MapViewConfig()
    }
}
