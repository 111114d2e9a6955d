package ru.brisarex.geo.mapssdk.currentlocation.marker

/**
 * How the location marker follows the device bearing.
 */
internal enum class FollowingState {
    FollowBearing,
    NoFollowBearing,
    ContinueFollow,
}
