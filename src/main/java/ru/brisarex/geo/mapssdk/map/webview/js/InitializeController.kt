/*
 * Map command that runs a caller-supplied script verbatim, with NoMergeStrategy.
 */
package ru.brisarex.geo.mapssdk.map.webview.js

import ru.brisarex.geo.mapssdk.map.webview.merge.NoMergeStrategy

internal class InitializeController(script: String) : JsMapViewCommand(script, NoMergeStrategy())
