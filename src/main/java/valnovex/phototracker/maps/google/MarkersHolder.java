/*
 * Pairs a start and an end marker; the empty constructor leaves both null, and nothing here can
 * set them later.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;

public class MarkersHolder {
    private Marker mStartMarker;
    private Marker mEndMarker;

    public MarkersHolder() {
    }

    public MarkersHolder(Marker startMarker, Marker endMarker) {
        this.mStartMarker = startMarker;
        this.mEndMarker = endMarker;
    }

    public Marker getStartMarker() {
        return mStartMarker;
    }

    public Marker getEndMarker() {
        return mEndMarker;
    }
}
