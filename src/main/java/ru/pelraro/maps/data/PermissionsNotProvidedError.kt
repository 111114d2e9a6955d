/*
 * A data-free singleton MapError, so a single shared instance stands for this case.
 */
package ru.pelraro.maps.data

public object PermissionsNotProvidedError : MapError()
