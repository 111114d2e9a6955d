package ru.brisarex.geo.data

/**
 * Serves as an image source backed by the given MarkerImage.
 */
class PresetSrc(val image: MarkerImage): ImageSrcValue
