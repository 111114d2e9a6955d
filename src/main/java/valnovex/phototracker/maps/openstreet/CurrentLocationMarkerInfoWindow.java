/*
 * Shows the info bubble for the current-location marker, built from the
 * marker_current_location_openstreet layout, with a stored image and a button that shares a
 * position. The constructor captures the coordinates, bitmap and context once. Each time the
 * bubble opens, onOpen fills the image view and wires the share button to those captured values.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.TrackUtils;

public class CurrentLocationMarkerInfoWindow extends BasicInfoWindow {

    private Bitmap mBitmap;
    private double mLatitude;
    private double mLongitude;
    private Context mContext;

    public CurrentLocationMarkerInfoWindow(double latitude, double longitude,
                                           Bitmap bitmap, MapView mapView, Context context) {
        super(R.layout.marker_current_location_openstreet, mapView);

        mLatitude = latitude;
        mLongitude = longitude;
        mBitmap = bitmap;
        mContext = context;
    }

    @Override
    public void onClose() {
        // Only delegates; the listener set in onOpen stays on the view and is replaced on the next
        // open.
        super.onClose();
    }

    @Override
    public void onOpen(final Object item) {
        super.onOpen(item);
        ImageView imageView = (ImageView)mView.findViewById(R.id.marker_image_view);
        imageView.setImageBitmap(mBitmap);

        ImageButton shareCoordinatesButton = (ImageButton)mView.findViewById(R.id.bubble_share_coordinates_button);
        // The listener shares the coordinates given to the constructor, not the marker's current
        // position.
        shareCoordinatesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackUtils.shareGeoLocation(mLatitude, mLongitude, mContext);
            }
        });

    }
}
