/*
 * Builds the inner view of a Google Maps marker info window: it inflates a layout, shows the
 * marker title and, when the marker carries a track tag, an icon for that track's type in the day
 * theme.
 */
package valnovex.phototracker.maps.google;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import valnovex.phototracker.R;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.utils.Utils;

public class OtherTrackMarkerInfoWindow implements GoogleMap.InfoWindowAdapter {

    /**
     * Must be an Activity, because getInfoContents casts it to get a layout inflater.
     */
    Context mContext;

    public OtherTrackMarkerInfoWindow(Context aContext) {
        this.mContext = aContext;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so the map then calls
        // getInfoContents for the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = ((Activity) mContext).getLayoutInflater().inflate(R.layout.marker_other_track_google, null);
        TextView titleView = view.findViewById(R.id.bubble_title);
        ImageView imageView = view.findViewById(R.id.marker_image_view);
        titleView.setText(marker.getTitle());

        // Markers without a TrackMarkerTag keep the image the layout defines.
        if (marker.getTag() instanceof TrackMarkerTag) {
            TrackMarkerTag tag = (TrackMarkerTag) marker.getTag();
            if (!Utils.isNull(tag)) {
                imageView.setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(tag.getTrack().getTrackType()));
            }
        }

        return view;
    }
}
