/*
 * Converts SDK-facing settings to the brisarex library's types and writes them into that library's
 * shared mapGlobalConfig property.
 */
package ru.pelraro.maps.sdk

import ru.pelraro.maps.sdk.internal.toCommonMapStartOptions
import ru.pelraro.maps.sdk.internal.toCommonMapViewConfig
import ru.pelraro.maps.sdk.models.MapViewConfig

class MapGlobalConfig {
    companion object {
        fun setMapGlobalConfig(globalConfig: MapViewConfig) {
            ru.brisarex.geo.mapssdk.mapGlobalConfig = globalConfig.toCommonMapViewConfig()
        }

        fun setMapStartOptions(startOptions: MapStartOptions) {
            // Changes only the config stored now, so a later setMapGlobalConfig call replaces
            // these start options.
            ru.brisarex.geo.mapssdk.mapGlobalConfig.startOptions = startOptions.toCommonMapStartOptions()
        }
    }
}
