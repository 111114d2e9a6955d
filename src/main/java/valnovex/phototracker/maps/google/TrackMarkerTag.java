/*
 * Pairs a track with the kind of map object it tags. The kinds tell the current track's start and
 * end markers apart from those of other tracks, and add a separate kind for polylines.
 */
package valnovex.phototracker.maps.google;

import valnovex.phototracker.model.Track;

/**
 * Container for Google map track marker tag.
 */
public class TrackMarkerTag {

    public enum TrackMarkerTypes {
        START_MARKER,
        START_OTHER_TRACK_MARKER,
        END_MARKER,
        END_OTHER_TRACK_MARKER,
        POLYLINE_MARKER;
    }

    private Track mTrack;
    TrackMarkerTypes mMarkerType;

    public TrackMarkerTag(Track track, TrackMarkerTypes markerType) {
        mTrack = track;
        mMarkerType = markerType;
    }

    public TrackMarkerTypes getMarkerType() {
        return mMarkerType;
    }
    public Track getTrack() {
        return mTrack;
    }
}
