/*
 * Image source backed by a preset MarkerImage; as a plain class, it compares by reference.
 */
package ru.pelraro.maps.data

public class PresetSrc(public val image: MarkerImage) : ImageSrcValue
