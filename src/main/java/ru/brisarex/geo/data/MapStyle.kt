package ru.brisarex.geo.data

/**
 * Names map styles by a string: the fixed styles are singletons, and Custom carries any other
 * name.
 */
sealed class MapStyle(val styleName: String) {
    object Main: MapStyle("main")
    object Simple: MapStyle("simple")
    object Dark: MapStyle("dark")
    @Deprecated("stop using light style", ReplaceWith("MapStyle.Simple"))
    object Light: MapStyle("light")
    @Deprecated("stop using mapsme style")
    object Mapsme: MapStyle("mapsme")
    /**
     * Compared by identity, so Custom("main") never equals Main.
     */
    class Custom(styleName: String): MapStyle(styleName)
}
