/*
 * Pairs the start and end markers of one other track; the fields are set only through the
 * constructor.
 */
package valnovex.phototracker.maps.openstreet;

public class MarkersHolder {

    private OtherTrackUserMarker mStartMarker;
    private OtherTrackUserMarker mEndMarker;

    public MarkersHolder(OtherTrackUserMarker startMarker, OtherTrackUserMarker endMarker) {
        mStartMarker = startMarker;
        mEndMarker = endMarker;
    }

    /**
     * Leaves both markers null, so both getters return null.
     */
    public MarkersHolder() {
    }

    public OtherTrackUserMarker getEndMarker() {
        return mEndMarker;
    }

    public OtherTrackUserMarker getStartMarker() {
        return mStartMarker;
    }

}
