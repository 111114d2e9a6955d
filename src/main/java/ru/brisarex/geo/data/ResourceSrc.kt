/*
 * An ImageSrcValue that names its image by an Android resource id, resId.
 */
package ru.brisarex.geo.data

public class ResourceSrc(public val resId: Int) : ImageSrcValue
