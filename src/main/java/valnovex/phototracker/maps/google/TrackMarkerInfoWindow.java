/*
 * Builds the contents of a Google Maps marker bubble for track markers and track-comment markers.
 * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for the
 * inner view. getInfoContents inflates a fresh layout on each call and reads the marker tag to
 * find the track: directly from a TrackMarkerTag, or by looking up the comment's track UUID for a
 * TrackComment. It then fills the track icon, user avatar, user name, summary text and
 * coordinates. The activity is held weakly, so once it is gone no contents are built and null is
 * returned.
 */
package valnovex.phototracker.maps.google;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.ControlsUIUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class TrackMarkerInfoWindow implements GoogleMap.InfoWindowAdapter {
    private final WeakReference<Activity> mWeakActivity;
    /**
     * Longest part of a track's comment placed in the summary text; longer comments are cut by
     * StringUtils.left.
     */
    private static final int COMMENT_MAX_SIZE = 40;

    public TrackMarkerInfoWindow(Activity activity) {
        this.mWeakActivity = new WeakReference<>(activity);
    }

    /**
     * Returns null when the reference is missing or the activity has been collected, so every
     * caller must check before inflating or querying databases.
     */
    public Activity getActivity() {
        if (Utils.isNull(mWeakActivity))
            return null;
        return mWeakActivity.get();
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null here makes Google Maps draw its standard bubble frame and call getInfoContents for
        // the body.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        Activity activity = getActivity();
        if (Utils.isNull(activity))
            return null;
        // Inflated without a parent because the map renders the view itself; a new view per call
        // means nothing carries over between markers.
        View mView =  activity.getLayoutInflater().inflate(R.layout.marker_track_google, null);

        TextView tvTitle = mView.findViewById(R.id.bubble_title);
        ImageView ivTrack = mView.findViewById(R.id.marker_image_view);
        CircleImageView ivUserAvatar = mView.findViewById(R.id.avatar_image_view);
        TextView tvUsername = mView.findViewById(R.id.username_text_view);
        TextView tvCurrentLocation = mView.findViewById(R.id.current_location_text_view);
        Button btnMoreInfo = mView.findViewById(R.id.bubble_moreinfo);
        ImageButton imgShareCoordinatesButton = mView.findViewById(R.id.bubble_share_coordinates_button);
        ImageButton imgAddCommentButton = mView.findViewById(R.id.add_comment_button);

        // The marker title is only a fallback, because it is overwritten further down whenever a
        // track is resolved.
        tvTitle.setText(marker.getTitle());
        GeoPoint geoPoint = null;
        Track track = null;
        TrackComment comment = null;
        if (marker.getTag() instanceof TrackMarkerTag) {
            TrackMarkerTag trackMarkerTag = (TrackMarkerTag) marker.getTag();
            track = Utils.isNull(trackMarkerTag) ? null : trackMarkerTag.getTrack();
            // Track markers take their coordinates from the marker's own position.
            geoPoint = new GeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);
            if (TrackMarkerTag.TrackMarkerTypes.START_MARKER.equals(trackMarkerTag.getMarkerType()) ||
                    TrackMarkerTag.TrackMarkerTypes.END_MARKER.equals(trackMarkerTag.getMarkerType())) {
                // hide the more info button for start and end markers
                ControlsUIUtils.setVisibility(btnMoreInfo, false);
            }
        } else if (marker.getTag() instanceof TrackComment) {
            // Comment markers take coordinates from the comment and load the owning track from the
            // database by its UUID; if that yields no track, the section below is skipped and only
            // title and location are shown.
            comment = (TrackComment) marker.getTag();
            if (!Utils.isNull(comment)) {
                geoPoint = new GeoPoint(comment.getLatitude(), comment.getLongitude());
                track = TrackDbHelper.get(activity).getTrack(comment.getTrackUUID());
            }
        }

        // Tags of any other type leave the track unresolved and the location unset, so such a
        // bubble shows only the marker title.
        if (!Utils.isNull(track)) {
            // regular track
            ivTrack.setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(track.getTrackType()));
            User user = UserDbHelper.get(activity).getUserById(track.getUserUUID());
            ivUserAvatar.setImageBitmap(UserAvatarHelper.getAvatarImage(user, activity));
            // When the user is not found the name is empty; otherwise full name is coalesced with
            // the plain name.
            tvUsername.setText(Utils.isNull(user) ? StringUtils.EMPTY_STRING : StringUtils.coalesce(user.getFullName(), user.getName()));
            // The format string receives six values in order: start date, start time, distance, a
            // distance unit label chosen by MetricsUtils, duration and the truncated comment.
            String information = activity.getString(R.string.other_track_marker_format_string,
                    track.getStartDateFormatted(),
                    track.getStartTimeShortFormatted(),
                    TrackUtils.getDistanceFormatted(track, activity),
                    MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, activity),
                    track.getDurationTimeShortFormatted(),
                    Utils.isNull(track.getComment()) ? StringUtils.EMPTY_STRING : StringUtils.left(track.getComment(), COMMENT_MAX_SIZE, true));
            // A comment marker shows its comment text as the title, while a track marker shows the
            // summary built above.
            tvTitle.setText(Utils.isNull(comment) ? information : comment.getComment());
        }
        if (!Utils.isNull(geoPoint))
            tvCurrentLocation.setText(String.format("%s", GpsUtils.formatGoogleMap(geoPoint.getLatitude(), geoPoint.getLongitude(),true)));

        // the marker bubble does not use the share and add comment buttons
        imgShareCoordinatesButton.setVisibility(View.GONE);
        imgAddCommentButton.setVisibility(View.GONE);

        return mView;
    }
}
