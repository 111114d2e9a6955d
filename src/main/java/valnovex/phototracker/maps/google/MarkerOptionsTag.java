/*
 * Pairs a MarkerOptions, created empty with this object, with any tag object given to the
 * constructor. icon and position forward to the wrapped options and return them, so chained calls
 * act on the MarkerOptions, not on this wrapper.
 */
package valnovex.phototracker.maps.google;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerOptionsTag {
    private MarkerOptions mMarkerOptions = new MarkerOptions();
    private Object mTag;

    public MarkerOptionsTag(Object tag) {
        this.mTag = tag;
    }

    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    public Object getTag() {
        return mTag;
    }

    public final MarkerOptions icon(BitmapDescriptor icon) {
        return mMarkerOptions.icon(icon);
    }

    public MarkerOptions position(LatLng latLng) {
        return mMarkerOptions.position(latLng);
    }
}
