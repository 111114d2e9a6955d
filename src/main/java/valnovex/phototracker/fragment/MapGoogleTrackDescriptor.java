/*
 * Holds the map objects drawn for one track, namely its polyline, its start, end and finish-flag
 * markers, and its photo and comment marker lists, so a caller can keep them together and later
 * take the polyline and single markers off the map through remove().
 */
package valnovex.phototracker.fragment;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import valnovex.phototracker.utils.Utils;

public class MapGoogleTrackDescriptor {

    private Polyline mPolyline;
    private Marker mStartMarker;
    private Marker mEndMarker;
    private Marker mFinishFlagMarker;
    private List<Marker> mPhotoMarkers;
    private List<Marker> mCommentsMarkers;

	public MapGoogleTrackDescriptor(Polyline polyline, Marker startMarker, Marker endMarker, 
	        Marker finishFlagMarker, List<Marker> photoMarkers, List<Marker> commentsMarkers) {
		this.mPolyline = polyline;
		this.mStartMarker = startMarker;
		this.mFinishFlagMarker = finishFlagMarker;
		this.mEndMarker = endMarker;
		this.mPhotoMarkers = photoMarkers;
		this.mCommentsMarkers = commentsMarkers;
	}

    public List<Marker> getCommentsMarkers() {
        return mCommentsMarkers;
    }

    public Marker getEndMarker() {
        return mEndMarker;
    }

    public Marker getFinishFlagMarker() {
        return mFinishFlagMarker;
    }

    public List<Marker> getPhotoMarkers() {
        return mPhotoMarkers;
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    public Marker getStartMarker() {
        return mStartMarker;
    }

    /**
     * Each object is null-checked first because callers may pass null for parts they did not draw;
     * OtherTracksGoogleSearchTask, for instance, passes null for the finish flag.
     */
    public void remove() {

        if (!Utils.isNull(mPolyline))
            mPolyline.remove();

        if (!Utils.isNull(mStartMarker))
            mStartMarker.remove();

        if (!Utils.isNull(mEndMarker))
            mEndMarker.remove();

        if (!Utils.isNull(mFinishFlagMarker))
		    mFinishFlagMarker.remove();
	}
}
