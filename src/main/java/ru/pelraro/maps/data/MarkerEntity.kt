/*
 * Describes a marker by id, position and image; alignment defaults to ImageAlignment.Center().
 */
package ru.pelraro.maps.data

public data class MarkerEntity(
    val id: String,
    val coordinates: MapLocation,
    val imageSrc: ImageSrcValue,
    val alignment: ImageAlignment = ImageAlignment.Center()
)
