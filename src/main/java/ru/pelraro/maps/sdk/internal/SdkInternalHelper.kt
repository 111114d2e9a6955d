/*
 * Empty internal class whose private constructor blocks construction from outside.
 */
package ru.pelraro.maps.sdk.internal

internal class SdkInternalHelper private constructor()
