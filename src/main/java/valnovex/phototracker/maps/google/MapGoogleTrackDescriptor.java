/*
 * Keeps the Google Map objects drawn for one track so they can be taken off the map together: the
 * polyline, the start, end and finish-flag markers, and lists of photo and comment markers. The
 * constructor stores whatever it is given, including nulls. remove() skips null single objects and
 * null or empty lists.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class MapGoogleTrackDescriptor {
    private Polyline mPolyline;
    private Marker mStartMarker;
    private Marker mEndMarker;
    private Marker mFinishFlagMarker;
    private List<Marker> mPhotoMarkers;
    private List<Marker> mCommentsMarkers;

    public MapGoogleTrackDescriptor(
            Polyline polyline,
            Marker startMarker,
            Marker endMarker,
            Marker finishFlagMarker,
            List<Marker> photoMarkers,
            List<Marker> commentsMarkers) {

        this.mPolyline = polyline;
        this.mStartMarker = startMarker;
        this.mFinishFlagMarker = finishFlagMarker;
        this.mEndMarker = endMarker;
        this.mPhotoMarkers = photoMarkers;
        this.mCommentsMarkers = commentsMarkers;
    }

    public Polyline getPolyline() {
        return mPolyline;
    }

    public Marker getStartMarker() {
        return mStartMarker;
    }

    public Marker getEndMarker() {
        return mEndMarker;
    }

    public Marker getFinishFlagMarker() {
        return mFinishFlagMarker;
    }

    /**
     * The getters return the stored lists themselves, so a caller that changes a list also changes
     * what remove() will take off the map.
     */
    public List<Marker> getPhotoMarkers() {
        return mPhotoMarkers;
    }

    public List<Marker> getCommentsMarkers() {
        return mCommentsMarkers;
    }

    /**
     * Removes the polyline, then the three markers, then the photo and comment lists. The fields
     * are not cleared afterwards, so the getters still return the removed objects.
     */
    public void remove() {
        if (!Utils.isNull(mPolyline)) {
            mPolyline.remove();
        }
        if (!Utils.isNull(mStartMarker)) {
            mStartMarker.remove();
        }
        if (!Utils.isNull(mEndMarker)) {
            mEndMarker.remove();
        }
        if (!Utils.isNull(mFinishFlagMarker)) {
            mFinishFlagMarker.remove();
        }
        if (!ListUtils.isEmpty(mPhotoMarkers)) {
            for (Marker item : mPhotoMarkers) {
                item.remove();
            }
        }
        if (!ListUtils.isEmpty(mCommentsMarkers)) {
            for (Marker item : mCommentsMarkers) {
                item.remove();
            }
        }
    }

}
