package ru.brisarex.geo.mapssdk.map

import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.LocationSource
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapCommonEvent
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.OrientationSource
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.MapDataSource
import kotlin.ReplaceWith

/**
 * Lifecycle calls must be forwarded from the host screen. MapViewController sends almost every
 * method straight to MapViewDelegate.
 */
interface MapController {

    fun onCreate(onMapReady: () -> Unit) // Метод, который необходимо вызвать при создании Активити с картой.
    fun onResume() // Метод, который необходимо вызвать при возобновлении экрана.
    fun onPause() // Метод, который необходимо вызвать при постановке экрана на паузу.
    fun onDestroy() // Метод, который необходимо вызвать при уничтожении Активити.

    fun enableZoomRotate(enable: Boolean) // Включает или выключает возможность поворота и зума карты пользователем.
    fun enableDragPan(enable: Boolean) // Включает или выключает возможность перетаскивания карты пользователем.
    fun setMinMaxZoom(minZoom: Float, maxZoom: Float)// Устанавливает минимальный и максимальный уровень зума.

    /**
     * Unlike setPadding, this takes no animated flag.
     */
    fun setNextPadding(top: Double, left: Double, right: Double, bottom: Double) // Задает отступы видимой области карты.

    fun setPadding(top: Double, left: Double, right: Double, bottom: Double, animated: Boolean) // Смещает видимую область карты так, чтобы все, что выведено на карте, находилось в центре неэкранированной части.

    fun setZoom(zoom: Float, animated: Boolean)

    /**
     * Nullable, like getBearing and getScale, so callers must handle a missing value.
     */
    fun getZoom(): Double?

    fun zoomIn(step: Float, animated: Boolean) // Увеличивает зум на указанный шаг относительно центра текущей проекции.

    fun zoomOut(step: Float, animated: Boolean)  // Уменьшает зум на указанный шаг относительно центра текущей проекции.

    fun getBearing(): Double? // Угол, на который повернулась камера.
    fun setBearing(bearing: Float, animated: Boolean) // Поворачивает камеру на нужный угол.

    fun setOnMapClickListener(onCLickListener: ((mapLocation: MapLocation, screenLocation: ScreenLocation) -> Unit)) // Происходит при клике.

    fun setOnMapLongClickListener(onCLickListener: ((mapLocation: MapLocation, screenLocation: ScreenLocation) -> Unit)) // Происходит при долгом нажатии.

    /**
     * The result comes through onResult with the input LatLon passed back, so one handler can
     * match answers to several requests.
     */
    fun getScreenCoordinates(latLon: LatLon, onResult: (latLon: LatLon, screenLocation: ScreenLocation) -> Unit)

    // Конвертирует экранные координаты в координаты на карте
    fun getCoordinates(point: ScreenLocation, onResult: (screenLocation: ScreenLocation, mapLocation: MapLocation) -> Unit)

    fun setMapCommonEventsListener(listener: ((MapCommonEvent) -> Unit)) // Задает слушатель событий.
    fun removeMapCommonEventsListener()

    fun addMarker(marker: MarkerEntity) // Добавить точку
    fun addMarkers(markers: List<MarkerEntity>) // Добавить точки
    fun removeMarker(id: String)
    fun removeAllMarkers()
    fun removeMarkerClickListener() // Удаляет слушатель нажатий на точки (маркеры) на карте.

    fun setOnMarkerClickListener(onCLickListener: ((markerId: String, MapLocation) -> Unit)) // Задает слушатель нажатий на точки (маркеры) на карте.

    fun getCenterCoordinates(): LatLon? // Возвращает координаты центра карты.
    /**
     * MapViewController still forwards this to the delegate's setCenterWithZoom, not to flyTo.
     */
    @Deprecated("Use flyTo() instead", ReplaceWith("flyTo(mapLocation = mapLocation, animated = animated, durationMs = null)"))
    fun setCenterWithZoom(mapLocation: MapLocation, zoom: Float, animated: Boolean) // Устанавливает центр карты (с анимацией или по умолчанию) и зум.
    @Deprecated("Use flyTo() instead", ReplaceWith("flyTo(mapLocation = center, animated = animated, durationMs = null)"))
    fun setCenter(center: MapLocation, animated: Boolean)
    fun fitBounds(northWest: LatLon, southEast: LatLon, animated: Boolean) // Смещает видимую область карты так, чтобы она отображала определенный диапазон широты и долготы
    /**
     * Reports every move with its zoom and bounds.
     */
    fun setOnMapMoveListener(onMapMoveListener: (movePoint: MapLocation, zoom: Double, bounds: MapBounds) -> Unit) // Задает слушатель перемещения карты пальцем или программно.
    fun removeOnMapMoveListener()
    /**
     * Despite "add", MapViewController passes the listener to
     * ErrorDispatcher.setOuterErrorListener rather than to the map view.
     */
    fun addOnErrorListener(onErrorListener: ((error: MapError) -> Unit)) // Задает слушатель ошибок.
    fun getScale(): Double?

    fun setOrientationSource(source: OrientationSource)
    /**
     * MapViewController also shows the current-location marker on every call.
     */
    fun setLocationSource(source: LocationSource)
    fun changeStyle(style: MapStyle)
    /**
     * The color is a hex string. getCurrentLocationMarkerColor returns it as the map view reports
     * it.
     */
    fun setCurrentLocationMarkerColor(hex: String)
    fun getCurrentLocationMarkerColor(): String

    fun setCurrentLocationHidden(hidden: Boolean)

    fun setOnClusterClickListener(onCLickListener: ((MapLocation) -> Unit))
    fun addCluster(cluster: Cluster)
    fun removeCluster(id: String)
    fun removeClusterClickListener()

    fun getMapBounds(): MapBounds?

    /**
     * Defaults are a null durationMs and a new MapCameraOptions(). Overrides inherit these
     * defaults.
     */
    fun flyTo(latLon: LatLon, animated: Boolean, durationMs: Int? = null, cameraOptions:  MapCameraOptions = MapCameraOptions())

    fun addMapDataSource(mapDataSource: MapDataSource)

    fun addLayer(layer: Layer)

    /**
     * Both lists go to the map view in a single call.
     */
    fun addSourcesAndLayers(sources: List<MapDataSource>, layers: List<Layer>)

    fun removeSource(sourceId: String)

    fun removeLayer(layerId: String)

    /**
     * Reports the zoom and scale of every zoom event.
     */
    fun setOnZoomChangedListener(listener: ((zoom: Double, renderFrame: Double) -> Unit))

    fun removeZoomChangedListener()

    fun setCurrentLocation(mapLocation: MapLocation)

    fun moveMarker(id: String, location: MapLocation, animated: Boolean, duration: Double)

    fun setDriveMode(isDriveModeOn: Boolean)

    /**
     * markerId is the same String id used by removeMarker and moveMarker.
     */
    fun showPopUp(markerId: String, content: String)

    fun hidePopUp(markerId: String)
}
