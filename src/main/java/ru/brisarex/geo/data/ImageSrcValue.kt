package ru.brisarex.geo.data

/**
 * Where a marker image comes from: a preset, a drawable resource or a bitmap.
 */
sealed interface ImageSrcValue
