/*
 * Translates map model values between the ru.pelraro.maps types (data and sdk packages) and the
 * ru.brisarex.geo types that share their names. The toCommon functions convert from pelraro to
 * brisarex. The toMail functions convert lat/lon, bounds, location, events, screen points, vectors
 * and errors back the other way. Composite converters build their result by calling the leaf
 * converters on each nested field. No state is kept, and the functions can be called in any order.
 * Each `when` used as an expression without an `else` must cover every case, so adding a variant
 * to a source type stops compilation until it is mapped here.
 */
package ru.pelraro.maps.sdk.internal

import ru.brisarex.geo.data.CameraCurve
import ru.brisarex.geo.data.Cluster
import ru.brisarex.geo.data.CompassLocationMode
import ru.brisarex.geo.data.ImageAlignment
import ru.brisarex.geo.data.ImageSrcValue
import ru.brisarex.geo.data.LatLon
import ru.brisarex.geo.data.MapBounds
import ru.brisarex.geo.data.MapCameraOptions
import ru.brisarex.geo.data.MapError
import ru.brisarex.geo.data.MapLocation
import ru.brisarex.geo.data.MapMode
import ru.brisarex.geo.data.MapStyle
import ru.brisarex.geo.data.MarkerEntity
import ru.brisarex.geo.data.MarkerImage
import ru.brisarex.geo.data.ScreenLocation
import ru.brisarex.geo.data.Vector3
import ru.brisarex.geo.data.layers.FillPaintProperties
import ru.brisarex.geo.data.layers.Layer
import ru.brisarex.geo.data.layers.LineGradient
import ru.brisarex.geo.data.layers.LineGradientStop
import ru.brisarex.geo.data.layers.LinePaintProperties
import ru.brisarex.geo.data.layers.MapDataSource
import ru.brisarex.geo.data.layers.PaintColor
import ru.brisarex.geo.data.layers.PaintOpacity
import ru.brisarex.geo.data.layers.PaintProperties
import ru.brisarex.geo.mapssdk.LogoConfig
import ru.brisarex.geo.mapssdk.MapStartOptions
import ru.brisarex.geo.mapssdk.MapViewConfig
import ru.pelraro.maps.data.BitmapSrc
import ru.pelraro.maps.data.GravityEvent
import ru.pelraro.maps.data.InternalMapError
import ru.pelraro.maps.data.ListenerNotProvidedError
import ru.pelraro.maps.data.MagnetometerEvent
import ru.pelraro.maps.data.MapCommonEvent
import ru.pelraro.maps.data.MapEventType
import ru.pelraro.maps.data.PermissionsNotProvidedError
import ru.pelraro.maps.data.PresetSrc
import ru.pelraro.maps.data.ResourceSrc
import ru.pelraro.maps.data.WebError
import ru.pelraro.maps.data.layers.CircleSource
import ru.pelraro.maps.data.layers.FillLayer
import ru.pelraro.maps.data.layers.GeojsonSource
import ru.pelraro.maps.data.layers.LineLayer
import ru.pelraro.maps.data.layers.PolylineSource

/**
 * Center is the only alignment matched with `is` because it carries data; its offsetX and offsetY
 * are copied into the new Center. The other eight are matched by equality and mapped one-to-one by
 * name.
 */
fun ru.pelraro.maps.data.ImageAlignment.toCommonImageAlignment(): ImageAlignment {
    return when (this) {
        ru.pelraro.maps.data.ImageAlignment.Bottom -> ImageAlignment.Bottom
        is ru.pelraro.maps.data.ImageAlignment.Center -> ImageAlignment.Center(offsetX, offsetY)
        ru.pelraro.maps.data.ImageAlignment.Left -> ImageAlignment.Left
        ru.pelraro.maps.data.ImageAlignment.Right -> ImageAlignment.Right
        ru.pelraro.maps.data.ImageAlignment.Top -> ImageAlignment.Top
        ru.pelraro.maps.data.ImageAlignment.BottomLeft -> ImageAlignment.BottomLeft
        ru.pelraro.maps.data.ImageAlignment.BottomRight -> ImageAlignment.BottomRight
        ru.pelraro.maps.data.ImageAlignment.TopLeft -> ImageAlignment.TopLeft
        ru.pelraro.maps.data.ImageAlignment.TopRight -> ImageAlignment.TopRight
    }
}

/**
 * Maps each of the four camera modes to the brisarex mode of the same name; nothing else is
 * carried.
 */
fun ru.pelraro.maps.data.MapMode.toCommonMapMode(): MapMode {
    return when (this) {
        ru.pelraro.maps.data.MapMode.Initial -> MapMode.Initial
        ru.pelraro.maps.data.MapMode.Free -> MapMode.Free
        ru.pelraro.maps.data.MapMode.FollowLocation -> MapMode.FollowLocation
        ru.pelraro.maps.data.MapMode.FollowBearingAndLocation -> MapMode.FollowBearingAndLocation
    }
}

/**
 * Custom passes its styleName through unchanged, so the brisarex side resolves the name. The five
 * built-in styles map to their namesakes.
 */
fun ru.pelraro.maps.data.MapStyle.toCommonMapStyle(): MapStyle {
    return when (this) {
        is ru.pelraro.maps.data.MapStyle.Custom -> MapStyle.Custom(styleName)
        ru.pelraro.maps.data.MapStyle.Dark -> MapStyle.Dark
        ru.pelraro.maps.data.MapStyle.Simple -> MapStyle.Simple
        ru.pelraro.maps.data.MapStyle.Main -> MapStyle.Main
        ru.pelraro.maps.data.MapStyle.Mapsme -> MapStyle.Mapsme
        ru.pelraro.maps.data.MapStyle.Light -> MapStyle.Light
    }
}

/**
 * Maps the four logo corners one-to-one; it is used by toCommonLogoConfig.
 */
fun ru.pelraro.maps.sdk.LogoConfig.Alignment.toCommonLogoAlignment(): LogoConfig.Alignment {
    return when (this) {
        ru.pelraro.maps.sdk.LogoConfig.Alignment.BottomRight -> LogoConfig.Alignment.BottomRight
        ru.pelraro.maps.sdk.LogoConfig.Alignment.BottomLeft -> LogoConfig.Alignment.BottomLeft
        ru.pelraro.maps.sdk.LogoConfig.Alignment.TopRight -> LogoConfig.Alignment.TopRight
        ru.pelraro.maps.sdk.LogoConfig.Alignment.TopLeft -> LogoConfig.Alignment.TopLeft
    }
}

/**
 * Standard and Linear are rebuilt with their constructors' default arguments, so no field of the
 * source instance reaches them. Only Custom hands over its curve value.
 */
fun ru.pelraro.maps.data.CameraCurve.toCommonCameraCurve(): CameraCurve {
    return when (this) {
        is ru.pelraro.maps.data.CameraCurve.Standard -> CameraCurve.Standard()
        is ru.pelraro.maps.data.CameraCurve.Linear -> CameraCurve.Linear()
        is ru.pelraro.maps.data.CameraCurve.Custom -> CameraCurve.Custom(curve)
    }
}

/**
 * The arguments are positional, so latitude must stay first and longitude second to match the
 * brisarex constructor.
 */
fun ru.pelraro.maps.data.LatLon.toCommonLatLon(): LatLon {
    return LatLon(latitude, longitude)
}

/**
 * Each corner goes through toCommonLatLon separately; the southwest/northeast order is not checked
 * or swapped.
 */
fun ru.pelraro.maps.data.MapBounds.toCommonMapBounds(): MapBounds {
    return MapBounds(
        southwest = southwest.toCommonLatLon(),
        northeast = northeast.toCommonLatLon()
    )
}

/**
 * Maps the seven preset marker images one-to-one; toCommonImageSrcValue uses this for PresetSrc.
 */
fun ru.pelraro.maps.data.MarkerImage.toCommonMarkerImage(): MarkerImage {
    return when (this) {
        ru.pelraro.maps.data.MarkerImage.Info -> MarkerImage.Info
        ru.pelraro.maps.data.MarkerImage.Person -> MarkerImage.Person
        ru.pelraro.maps.data.MarkerImage.Photo -> MarkerImage.Photo
        ru.pelraro.maps.data.MarkerImage.Pin -> MarkerImage.Pin
        ru.pelraro.maps.data.MarkerImage.Star -> MarkerImage.Star
        ru.pelraro.maps.data.MarkerImage.Target -> MarkerImage.Target
        ru.pelraro.maps.data.MarkerImage.Warning -> MarkerImage.Warning
    }
}

/**
 * Picks the brisarex source subclass that matches the runtime type. BitmapSrc passes its bitmap,
 * PresetSrc converts its image enum, and ResourceSrc passes its resource id as it is.
 */
fun ru.pelraro.maps.data.ImageSrcValue.toCommonImageSrcValue(): ImageSrcValue {
    return when (this) {
        is BitmapSrc -> ru.brisarex.geo.data.BitmapSrc(
            bitmap = bitmap
        )
        is PresetSrc -> ru.brisarex.geo.data.PresetSrc(
            image = image.toCommonMarkerImage()
        )
        is ResourceSrc -> ru.brisarex.geo.data.ResourceSrc(resId)
    }
}

/**
 * Coordinates go through toCommonMapLocation rather than toCommonLatLon, so speed, bearing,
 * accuracy and altitude are carried along with the position. The id is copied as it is.
 */
fun ru.pelraro.maps.data.MarkerEntity.toCommonMarkerEntity(): MarkerEntity {
    return MarkerEntity(
        id = id,
        coordinates = coordinates.toCommonMapLocation(),
        imageSrc = imageSrc.toCommonImageSrcValue(),
        alignment = alignment.toCommonImageAlignment()
    )
}

/**
 * Only the curve needs a nested conversion; bearing, zoom and the four paddings are copied
 * unchanged.
 */
fun ru.pelraro.maps.data.MapCameraOptions.toCommonMapCameraOptions(): MapCameraOptions {
    return MapCameraOptions(
        bearing = bearing,
        zoom = zoom,
        curve = curve.toCommonCameraCurve(),
        paddingTop = paddingTop,
        paddingBottom = paddingBottom,
        paddingStart = paddingStart,
        paddingEnd = paddingEnd
    )
}

/**
 * The markers are converted one by one in list order, so an empty list gives an empty cluster
 * marker list. Radius and both colors are copied unchanged.
 */
fun ru.pelraro.maps.data.Cluster.toCommonCluster(): Cluster {
    return Cluster(
        id = id,
        markers = markers.map { it.toCommonMarkerEntity() },
        radius = radius,
        textColor = textColor,
        backgroundColor = backgroundColor
    )
}

/**
 * Screen x and y are passed positionally in that order.
 */
fun ru.pelraro.maps.data.ScreenLocation.toCommonScreenLocation(): ScreenLocation {
    return ScreenLocation(x, y)
}

/**
 * All six values are positional, so this order has to match the brisarex MapLocation constructor
 * exactly. Swapping two values of the same type would still compile.
 */
fun ru.pelraro.maps.data.MapLocation.toCommonMapLocation(): MapLocation {
    return MapLocation(latitude, longitude, speed, bearing, accuracy, altitude)
}

/**
 * The two sensor event subclasses are tested first so the result keeps the same subtype. Any other
 * Vector3, including a plain one, falls to `else` and becomes a base Vector3 with the same x, y
 * and z.
 */
fun ru.pelraro.maps.data.Vector3.toCommonVector3(): Vector3 {
    return when (this) {
        is GravityEvent -> ru.brisarex.geo.data.GravityEvent(x, y, z)
        is MagnetometerEvent -> ru.brisarex.geo.data.MagnetometerEvent(x, y, z)
        else -> Vector3(x, y, z)
    }
}

/**
 * Each error maps to its brisarex counterpart with its payload carried over. The two singleton
 * errors are matched by equality. WebResourceLoadingError takes no arguments, so nothing from the
 * source instance is kept.
 */
fun ru.pelraro.maps.data.MapError.toCommonMapError(): MapError {
    return when (this) {
        is InternalMapError -> ru.brisarex.geo.data.InternalMapError(throwable)
        ListenerNotProvidedError -> ru.brisarex.geo.data.ListenerNotProvidedError
        PermissionsNotProvidedError -> ru.brisarex.geo.data.PermissionsNotProvidedError
        is WebError.HttpError -> ru.brisarex.geo.data.WebError.HttpError(request, errorResponse)
        is WebError.CommonWebError -> ru.brisarex.geo.data.WebError.CommonWebError(exception)
        is WebError.SslError -> ru.brisarex.geo.data.WebError.SslError(handler, error)
        is WebError.TooManyRedirects -> ru.brisarex.geo.data.WebError.TooManyRedirects(cancelMsg, continueMsg)
        is WebError.WebResourceLoadingError -> ru.brisarex.geo.data.WebError.WebResourceLoadingError()
    }
}

/**
 * Vertical comes before horizontal here, and the arguments are positional.
 */
fun ru.pelraro.maps.sdk.LogoConfig.AdditionalPaddings.toCommonLogoAdditionalPaddings(): LogoConfig.AdditionalPaddings {
    return LogoConfig.AdditionalPaddings(verticalDp, horizontalDp)
}

/**
 * Converts the alignment and the extra paddings separately, then combines them into one brisarex
 * LogoConfig.
 */
fun ru.pelraro.maps.sdk.LogoConfig.toCommonLogoConfig(): LogoConfig {
    return LogoConfig(
        logoAlignment = logoAlignment.toCommonLogoAlignment(),
        logoAdditionalPaddings = logoAdditionalPaddings.toCommonLogoAdditionalPaddings()
    )
}

/**
 * Unlike toCommonMapViewConfig, this passes logoConfig,
 * so logo alignment and paddings are kept.
 */
fun ru.pelraro.maps.sdk.MapStartOptions.toCommonMapStartOptions(): MapStartOptions {
    // Uses named arguments, so order is not a concern. Center, style and compass mode go through
    // their own converters, and zoomLevel is copied.
    return MapStartOptions(
        center = center.toCommonLatLon(),
        zoomLevel = zoomLevel,
        style = style.toCommonMapStyle(),
        compassLocationMode = compassLocationMode.toCommonCompassLocationMode(),
        logoConfig = logoConfig.toCommonLogoConfig()
    )
}

// The start options keep the default logo configuration.
fun ru.pelraro.maps.sdk.models.MapViewConfig.toCommonMapViewConfig(): MapViewConfig {
    // The arguments are positional: the API key comes first, then the start options. The center is
    // rebuilt inline from its latitude and longitude, which gives the same result as
    // toCommonLatLon.
    return MapViewConfig(
        apiKey,
        MapStartOptions(
            LatLon(center.latitude, center.longitude),
            zoomLevel,
            style.toCommonMapStyle(),
            compassLocationMode.toCommonCompassLocationMode()
        )
    )
}

/**
 * The return direction starts here; named arguments keep latitude and longitude from being
 * swapped.
 */
fun ru.brisarex.geo.data.LatLon.toMailLatLon(): ru.pelraro.maps.data.LatLon {
    return ru.pelraro.maps.data.LatLon(latitude = latitude, longitude = longitude)
}

/**
 * Both corners go through toMailLatLon, mirroring toCommonMapBounds.
 */
fun ru.brisarex.geo.data.MapBounds.toMailMapBounds(): ru.pelraro.maps.data.MapBounds {
    return ru.pelraro.maps.data.MapBounds(
        southwest = southwest.toMailLatLon(),
        northeast = northeast.toMailLatLon()
    )
}

/**
 * Named arguments copy all six location fields from a brisarex location into the pelraro type.
 */
fun ru.brisarex.geo.data.MapLocation.toMailMapLocation(): ru.pelraro.maps.data.MapLocation {
    return ru.pelraro.maps.data.MapLocation(
        latitude = latitude,
        longitude = longitude,
        speed = speed,
        bearing = bearing,
        accuracy = accuracy,
        altitude = altitude
    )
}

/**
 * coords, bounds and uiCoords are optional. A null stays null through `?.`, and a value is
 * converted only when present. The event type is remapped, while flags, zoom, bearing, markerId
 * and scale are copied unchanged.
 */
fun ru.brisarex.geo.data.MapCommonEvent.toMailMapCommonEvent(): MapCommonEvent {
    return MapCommonEvent(
        isUserInitiated = isUserInitiated,
        eventType = eventType.toMailMapEventType(),
        zoom = zoom,
        bearing = bearing,
        coords = coords?.toMailLatLon(),
        bounds = bounds?.toMailMapBounds(),
        markerId = markerId,
        uiCoords = uiCoords?.toMailScreenLocation(),
        scale = scale,
    )
}

/**
 * Maps all fourteen brisarex event types to pelraro types of the same name. These are the move,
 * zoom and rotate phases plus the map, long-press, marker and cluster clicks.
 */
fun ru.brisarex.geo.data.MapEventType.toMailMapEventType(): MapEventType {
    return when (this) {
        ru.brisarex.geo.data.MapEventType.None -> MapEventType.None
        ru.brisarex.geo.data.MapEventType.Move -> MapEventType.Move
        ru.brisarex.geo.data.MapEventType.MoveStart -> MapEventType.MoveStart
        ru.brisarex.geo.data.MapEventType.MoveEnd -> MapEventType.MoveEnd
        ru.brisarex.geo.data.MapEventType.Zoom -> MapEventType.Zoom
        ru.brisarex.geo.data.MapEventType.ZoomStart -> MapEventType.ZoomStart
        ru.brisarex.geo.data.MapEventType.ZoomEnd -> MapEventType.ZoomEnd
        ru.brisarex.geo.data.MapEventType.Rotate -> MapEventType.Rotate
        ru.brisarex.geo.data.MapEventType.RotateStart -> MapEventType.RotateStart
        ru.brisarex.geo.data.MapEventType.RotateEnd -> MapEventType.RotateEnd
        ru.brisarex.geo.data.MapEventType.OnMapClicked -> MapEventType.OnMapClicked
        ru.brisarex.geo.data.MapEventType.OnMapLongClicked -> MapEventType.OnMapLongClicked
        ru.brisarex.geo.data.MapEventType.OnMarkerClicked -> MapEventType.OnMarkerClicked
        ru.brisarex.geo.data.MapEventType.OnClusterClicked -> MapEventType.OnClusterClicked
    }
}

/**
 * Converts a brisarex screen point back, keeping x and y.
 */
fun ru.brisarex.geo.data.ScreenLocation.toMailScreenLocation(): ru.pelraro.maps.data.ScreenLocation {
    return ru.pelraro.maps.data.ScreenLocation(
        x = x,
        y = y,
    )
}

/**
 * Maps the three compass modes one-to-one. Both toCommonMapStartOptions and toCommonMapViewConfig
 * call this.
 */
fun ru.pelraro.maps.data.CompassLocationMode.toCommonCompassLocationMode(): CompassLocationMode {
    return when (this) {
        ru.pelraro.maps.data.CompassLocationMode.FreeArrow -> CompassLocationMode.FreeArrow
        ru.pelraro.maps.data.CompassLocationMode.StableArrow -> CompassLocationMode.StableArrow
        ru.pelraro.maps.data.CompassLocationMode.Paired -> CompassLocationMode.Paired
    }
}

/**
 * This mirrors toCommonVector3: gravity and magnetometer events keep their subtype, and anything
 * else becomes a base Vector3.
 */
fun ru.brisarex.geo.data.Vector3.toMailVector3(): ru.pelraro.maps.data.Vector3 {
    return when(this) {
        is ru.brisarex.geo.data.GravityEvent -> ru.pelraro.maps.data.GravityEvent(x, y, z)
        is ru.brisarex.geo.data.MagnetometerEvent -> ru.pelraro.maps.data.MagnetometerEvent(x, y, z)
        else -> ru.pelraro.maps.data.Vector3(x, y, z)
    }
}

/**
 * This mirrors toCommonMapError: each payload is carried back, and WebResourceLoadingError is
 * rebuilt with no arguments.
 */
fun ru.brisarex.geo.data.MapError.toMailMapError(): ru.pelraro.maps.data.MapError {
    return when (this) {
        is ru.brisarex.geo.data.InternalMapError -> InternalMapError(throwable)
        ru.brisarex.geo.data.ListenerNotProvidedError -> ListenerNotProvidedError
        ru.brisarex.geo.data.PermissionsNotProvidedError -> PermissionsNotProvidedError
        is ru.brisarex.geo.data.WebError.HttpError -> WebError.HttpError(request, errorResponse)
        is ru.brisarex.geo.data.WebError.CommonWebError -> WebError.CommonWebError(exception)
        is ru.brisarex.geo.data.WebError.SslError -> WebError.SslError(handler, error)
        is ru.brisarex.geo.data.WebError.TooManyRedirects -> WebError.TooManyRedirects(cancelMsg, continueMsg)
        is ru.brisarex.geo.data.WebError.WebResourceLoadingError -> WebError.WebResourceLoadingError()
    }
}

/**
 * The paint properties are converted generically and then cast to the type the layer needs. The
 * cast works because toCommonPaintProperties maps fill to fill and line to line. A FillLayer
 * holding line paint properties, or the reverse, would throw ClassCastException here.
 */
fun ru.pelraro.maps.data.layers.Layer.toCommonLayer(): Layer {
    return when (this) {
        is FillLayer -> ru.brisarex.geo.data.layers.FillLayer(
            layerId = layerId,
            sourceId = sourceId,
            paintProperties = paintProperties.toCommonPaintProperties() as FillPaintProperties
        )
        is LineLayer -> ru.brisarex.geo.data.layers.LineLayer(
            layerId = layerId,
            sourceId = sourceId,
            paintProperties = paintProperties.toCommonPaintProperties() as LinePaintProperties
        )
    }
}

/**
 * For line paint, width and dash array are copied unchanged. The gradient is converted only when
 * present and otherwise stays null. Color and opacity go through their own converters in both
 * branches.
 */
fun ru.pelraro.maps.data.layers.PaintProperties.toCommonPaintProperties(): PaintProperties {
    return when (this) {
        is ru.pelraro.maps.data.layers.FillPaintProperties -> FillPaintProperties(
            fillColor = fillColor.toCommonPaintColor(),
            fillOpacity = fillOpacity.toCommonPaintOpacity()
        )
        is ru.pelraro.maps.data.layers.LinePaintProperties -> LinePaintProperties(
            lineColor = lineColor.toCommonPaintColor(),
            lineWidth = lineWidth,
            lineOpacity = lineOpacity.toCommonPaintOpacity(),
            lineDasharray = lineDasharray,
            lineGradient = lineGradient?.toCommonLineGradient()
        )
    }
}

/**
 * A custom color passes the color value itself. SourceColor passes the name of the feature field
 * the color is read from.
 */
fun ru.pelraro.maps.data.layers.PaintColor.toCommonPaintColor(): PaintColor {
    return when (this) {
        is ru.pelraro.maps.data.layers.PaintColor.CustomColor -> PaintColor.CustomColor(color)
        is ru.pelraro.maps.data.layers.PaintColor.SourceColor -> PaintColor.SourceColor(
            colorField
        )
    }
}

/**
 * The same split as color applies here: CustomOpacity carries a fixed opacity, and SourceOpacity
 * carries the feature field to read it from.
 */
fun ru.pelraro.maps.data.layers.PaintOpacity.toCommonPaintOpacity(): PaintOpacity {
    return when (this) {
        is ru.pelraro.maps.data.layers.PaintOpacity.CustomOpacity -> PaintOpacity.CustomOpacity(
            opacity
        )
        is ru.pelraro.maps.data.layers.PaintOpacity.SourceOpacity -> PaintOpacity.SourceOpacity(
            opacityField
        )
    }
}

/**
 * Stops are converted in list order; their offsets are not sorted or checked.
 */
fun ru.pelraro.maps.data.layers.LineGradient.toCommonLineGradient(): LineGradient {
    return LineGradient(
        stops = stops.map { it.toCommonLineGradientStop() }
    )
}

/**
 * Offset and color are copied without any range check.
 */
fun ru.pelraro.maps.data.layers.LineGradientStop.toCommonLineGradientStop(): LineGradientStop {
    return LineGradientStop(
        offset = offset,
        color = color
    )
}

/**
 * CircleSource converts its center through toCommonLatLon and copies radius and steps. The GeoJSON
 * and polyline sources pass their data and the lineMetrics flag through unchanged.
 */
fun ru.pelraro.maps.data.layers.MapDataSource.toCommonMapDataSource(): MapDataSource {
    return when (this) {
        is CircleSource -> ru.brisarex.geo.data.layers.CircleSource(
            id = id,
            center = center.toCommonLatLon(),
            radius = radius,
            steps = steps
        )
        is GeojsonSource -> ru.brisarex.geo.data.layers.GeojsonSource(
            id = id,
            geojsonData = geojsonData,
            lineMetrics = lineMetrics
        )
        is PolylineSource -> ru.brisarex.geo.data.layers.PolylineSource(
            id = id,
            polylineData = polylineData,
            lineMetrics = lineMetrics
        )
    }
}
