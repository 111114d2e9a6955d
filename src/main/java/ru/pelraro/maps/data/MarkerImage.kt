package ru.pelraro.maps.data

/**
 * Preset marker images bundled with the SDK.
 */
enum class MarkerImage {
    Info,
    Person,
    Photo,
    Pin,
    Star,
    Target,
    Warning,
}
