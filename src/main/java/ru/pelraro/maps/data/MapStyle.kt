/*
 * Names a map style by a string. The fixed styles are singletons, and Custom carries any other
 * name.
 */
package ru.pelraro.maps.data

public sealed class MapStyle(
    public val styleName: String,
) {
    public object Main : MapStyle("main")
    public object Simple : MapStyle("simple")
    public object Dark : MapStyle("dark")

    @Deprecated(
        message = "stop using light style",
        replaceWith = ReplaceWith("MapStyle.Simple")
    )
    /**
     * Deprecated; the IDE quick-fix replaces uses with MapStyle.Simple.
     */
    public object Light : MapStyle("light")

    @Deprecated(message = "stop using mapsme style")
    public object Mapsme : MapStyle("mapsme")


    /**
     * Custom is a plain class, so two Custom styles with the same name are not equal.
     */
    public class Custom(styleName: String) : MapStyle(styleName)
}
