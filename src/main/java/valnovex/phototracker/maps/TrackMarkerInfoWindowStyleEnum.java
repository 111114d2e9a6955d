/*
 * Lists the two marker info-window styles: regular track and other track.
 */
package valnovex.phototracker.maps;

public enum TrackMarkerInfoWindowStyleEnum {
    REGULAR_TRACK, OTHER_TRACK
}
