package ru.brisarex.geo.mapssdk

/** Глобальные настройки карты, изначально [MapViewConfig.DEFAULT]. */
var mapGlobalConfig: MapViewConfig = MapViewConfig.DEFAULT
