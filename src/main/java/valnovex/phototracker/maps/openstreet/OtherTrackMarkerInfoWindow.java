/*
 * Shows an osmdroid info bubble for a marker on another user's track, built from the
 * marker_other_track_openstreet layout. Opening the bubble highlights the linked polyline, fills
 * the track-type image and a text summary of the track, and wires a share button and a more-info
 * button. Closing it removes the highlight again. The more-info button closes the owning overlay's
 * bubble and opens the track list screen in MY_TRACKS mode when the track belongs to the current
 * user, and in FEED mode otherwise.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.TrackListFragment;
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Marker Info Window for other user's track
 */
@Deprecated
public class OtherTrackMarkerInfoWindow extends BasicInfoWindow {
    private Track mTrack;
    private Context mContext;
    /**
     * May be null; onOpen and onClose both check it before highlighting or un-highlighting, so
     * each highlight is paired with an un-highlight.
     */
    private OtherTrackPolyline mOtherTrackPolyline;
    private MapCommonUtils.OtherTrackMarkerTypes mOtherTrackMarkerType;

    public OtherTrackMarkerInfoWindow(Track track, MapView mapView, OtherTrackPolyline polyline,
                                      MapCommonUtils.OtherTrackMarkerTypes markerType, Context context) {

        super(R.layout.marker_other_track_openstreet, mapView);
        this.mTrack = track;
        this.mOtherTrackPolyline = polyline;
        this.mOtherTrackMarkerType = markerType;
        this.mContext = context;
    }

    @Override
    public void onOpen(Object item) {
        // The base class fills the bubble first, so the text set on bubble_title below replaces
        // the title it wrote.
        super.onOpen(item);
        if (!Utils.isNull(mOtherTrackPolyline))
            mOtherTrackPolyline.highLight();

        // display track type image
        ImageView trackTypeImageView = mView.findViewById(R.id.marker_image_view);
        trackTypeImageView.setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(mTrack));

        // get other track user info
        User user = UserDbHelper.get(mContext).getUserById(mTrack.getUserUUID());

        // generate string message with all associated fields
        String message = mContext.getString(R.string.other_track_marker_format_string,
                mTrack.getStartDateFormatted(),
                mTrack.getStartTimeShortFormatted(),
                mTrack.getDurationTimeShortFormatted(),
                TrackUtils.getDistanceFormatted(mTrack, mContext),
                MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, mContext),
                !Utils.isNull(mTrack.getComment()) ? mTrack.getComment() : StringUtils.EMPTY_STRING);

        // The format string takes date, start time, duration, distance, unit label and comment in
        // that order. A null comment is passed as the empty string so the bubble never shows the
        // word null.
        TextView textView = mView.findViewById(R.id.bubble_title);
        textView.setText(message);

        final ImageButton shareCoordinatesButton = mView.findViewById(R.id.bubble_share_coordinates_button);
        // Listeners are set again on every open and replace the earlier ones, so a click runs only
        // one handler.
        shareCoordinatesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                TrackUtils.shareTrack(mTrack, mContext);
            }
        });

        // Send moreinfo action
        Button moreInfoButton = mView.findViewById(R.id.bubble_moreinfo);
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The bubble is closed through its overlay before the new screen starts, so it is
                // not left open on the map.
                if (!Utils.isNull(item)) {
                    if (item instanceof OverlayWithIW) {
                        OverlayWithIW owi = (OverlayWithIW) item;
                        owi.closeInfoWindow();
                    }
                }

                User curUser = CurrentUser.get(mContext).getCurrentUser();
                TrackListFragment.Modes mode;

                // With no signed-in user the track is treated as someone else's and FEED mode is
                // used.
                if (!Utils.isNull(curUser) && curUser.getUUID().equals(mTrack.getUserUUID())) {
                    mode = TrackListFragment.Modes.MY_TRACKS;
                } else {
                    mode = TrackListFragment.Modes.FEED;
                }
                Intent intent = TrackListActivity.newIntent(mode, mTrack, mContext);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void onClose() {
        super.onClose();
        // Undoes the highlight applied in onOpen.
        if (!Utils.isNull(mOtherTrackPolyline))
            mOtherTrackPolyline.unHighLight();
    }
}
