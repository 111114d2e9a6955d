package ru.brisarex.geo.data

/**
 * Describes one map marker by id, position, image source and alignment, centred by default.
 */
data class MarkerEntity(
    val id: String,
    val coordinates: MapLocation,
    val imageSrc: ImageSrcValue,
    val alignment: ImageAlignment = ImageAlignment.Center(),
)
