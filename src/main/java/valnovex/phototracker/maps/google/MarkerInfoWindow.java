/*
 * Builds the contents of the Google Map info window for a tapped marker, choosing what to show by
 * the type of the marker's tag: a track marker, a track comment or a POI. Each getInfoContents
 * call inflates a fresh layout, keeps its child views in fields and fills them. updateUIByTrack
 * writes into those fields, so it only works after that inflation. For a POI with a main photo,
 * the photo loads asynchronously and the window is then shown again. The loaded bitmap is kept in
 * fields so the second call can show it without loading again.
 */
package valnovex.phototracker.maps.google;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import valnovex.phototracker.maps.MapCommonUtils;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.AsyncBitmapLoadAndShowTask;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class MarkerInfoWindow implements GoogleMap.InfoWindowAdapter {
    /**
     * Length limit passed to StringUtils.left when a track's comment is shortened for the summary.
     */
    private static final int COMMENT_MAX_SIZE = 40;

    /**
     * Held weakly so the adapter does not by itself keep the activity alive; once the activity is
     * collected, getInfoContents returns null.
     */
    private final WeakReference<Activity> mWeakActivity;
    // The last POI marker whose main photo has been loaded, and that photo.
    private Marker mPhotoMarker;
    private Bitmap mPhotoBitmap;

    private View view;
    private TextView bubble_title;
    private ImageView marker_image_view;
    private CircleImageView avatar_image_view;
    private TextView username_text_view;
    private TextView current_location_text_view;
    private Button bubble_moreinfo;
    private ImageButton bubble_share_coordinates_button;
    private ImageButton add_comment_button;

    public MarkerInfoWindow(Activity activity) {
        mWeakActivity = new WeakReference<Activity>(activity);
    }

    /**
     * Returning null makes Google Maps use its default window frame and ask getInfoContents for
     * the inside.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {

        Activity activity = mWeakActivity.get();
        if (Utils.isNull(activity)) {
            return null;
        }

        view = activity.getLayoutInflater().inflate(R.layout.marker_track_google, null);

        bubble_title = (TextView) view.findViewById(R.id.bubble_title);
        marker_image_view = (ImageView) view.findViewById(R.id.marker_image_view);
        avatar_image_view = (CircleImageView) view.findViewById(R.id.avatar_image_view);
        username_text_view = (TextView) view.findViewById(R.id.username_text_view);
        current_location_text_view = (TextView) view.findViewById(R.id.current_location_text_view);
        bubble_moreinfo = (Button) view.findViewById(R.id.bubble_moreinfo);
        bubble_share_coordinates_button = (ImageButton) view.findViewById(R.id.bubble_share_coordinates_button);
        add_comment_button = (ImageButton) view.findViewById(R.id.add_comment_button);

        // The marker title is only a default; the branches below overwrite it when they have a
        // track, a comment or a POI to describe.
        bubble_title.setText(marker.getTitle());

        GeoPoint geoPoint = null;
        Object tagObject = marker.getTag();
        if (tagObject instanceof TrackMarkerTag) {
            TrackMarkerTag tag = (TrackMarkerTag) marker.getTag();
            Track track = null;
            if (!Utils.isNull(tag)) {
                track = tag.getTrack();
            }
            // The location shown is the marker's own position for track markers, but the stored
            // coordinates for comments and POIs.
            geoPoint = new GeoPoint(marker.getPosition().latitude, marker.getPosition().longitude);

            // Start and end markers hide the more-info button; other track markers keep it.
            if (TrackMarkerTag.TrackMarkerTypes.START_MARKER.equals(tag.getMarkerType())
                    || TrackMarkerTag.TrackMarkerTypes.END_MARKER.equals(tag.getMarkerType())
                    )
                UIUtils.setVisibility(bubble_moreinfo, false);

            updateUIByTrack(track, activity);
        } else if (tagObject instanceof TrackComment) {
            TrackComment trackComment = (TrackComment) marker.getTag();

            if (!Utils.isNull(trackComment)) {
                geoPoint = new GeoPoint(trackComment.getLatitude(), trackComment.getLongitude());

                // The comment's track supplies the icon, avatar and name. updateUIByTrack also
                // sets the title to the track summary, so the comment text must be set after it to
                // take its place.
                Track track = TrackDbHelper.get(activity).getTrack(trackComment.getTrackUUID());
                updateUIByTrack(track, activity);
                bubble_title.setText(trackComment.getComment());
            }
        } else if (tagObject instanceof POI) {
            POI poi = (POI) marker.getTag();
            if (!Utils.isNull(poi)) {
                geoPoint = new GeoPoint(poi.getLatitude(), poi.getLongitude());
            }

            // POIs show a fixed info icon unless a main photo replaces it below.
            UIUtils.setImageResource(marker_image_view, R.mipmap.ic_info);

            // The avatar and name come from the POI owner's UUID; when no user record is found,
            // the name stays empty.
            User user = UserDbHelper.get(activity).getUserById(poi.getUserUUID());
            Bitmap avatar = UserAvatarHelper.getAvatarImage(user, activity);
            avatar_image_view.setImageBitmap(avatar);

            String fullName = StringUtils.EMPTY_STRING;
            if (!Utils.isNull(user)) {
                fullName = StringUtils.coalesce(user.getFullName(), user.getName());
            }
            username_text_view.setText(fullName);

            bubble_title.setText(poi.getDescription());

            if (!Utils.isNull(poi.getMainPhoto())) {
                // The map draws the window once, as a picture, so a photo loaded later does not
                // show in it. The loaded photo is kept and the window is drawn again with it.
                if (marker.equals(mPhotoMarker)) {
                    marker_image_view.setImageBitmap(mPhotoBitmap);
                } else {
                    // For a POI other than the cached one, the photo loads into this layout's
                    // image view. The callback then reads the bitmap back from that view rather
                    // than receiving it.
                    final ImageView imageView = marker_image_view;
                    new AsyncBitmapLoadAndShowTask(poi.getMainPhoto(), BitmapUtils.BitmapQuality.POOR,
                            imageView, DisplayMetricsUtils.convertDpToPixel(MapCommonUtils.SCALE_SMALL_SIZE_DP),
                            activity, null, isLoadFromGooglePhotos -> {
                                Bitmap photo = imageView.getDrawable() instanceof BitmapDrawable
                                        ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
                                // Skips redrawing when the load gave no bitmap or the window was
                                // closed in the meantime. showInfoWindow calls getInfoContents
                                // again, which takes the cached branch above instead of loading
                                // again.
                                if (!Utils.isNull(photo) && marker.isInfoWindowShown()) {
                                    mPhotoMarker = marker;
                                    mPhotoBitmap = photo;
                                    marker.showInfoWindow();
                                }
                            }).executeAsync();
                }
            }
        }

        if (!Utils.isNull(geoPoint)) {
            // Formats the chosen coordinates with GpsUtils.formatGoogleMap; if no branch set a
            // point, the layout's own text stays.
            String utmString = String.format("%s", GpsUtils.formatGoogleMap(geoPoint.getLatitude(), geoPoint.getLongitude(), true));
            current_location_text_view.setText(utmString);
        }

        // share coordinates and add comment buttons are hidden in this window
        UIUtils.setVisibility(bubble_share_coordinates_button, false);
        UIUtils.setVisibility(add_comment_button, false);

        return view;
    }

    /**
     * Fills the icon, avatar, owner name and a summary title for a track; a null track leaves the
     * freshly inflated views as they are. The summary fills the format string, in order, with
     * start date, start time, distance, distance unit label, duration and the shortened comment,
     * which is empty when the track has none.
     */
    private void updateUIByTrack(Track track, Context context) {
        if (Utils.isNull(track)) {
            return;
        }

        int imageResourceId = TrackHelperUI.getTrackTypeImageDayTheme(track.getTrackType());
        marker_image_view.setImageResource(imageResourceId);

        User user = UserDbHelper.get(context).getUserById(track.getUserUUID());
        Bitmap avatar = UserAvatarHelper.getAvatarImage(user, context);
        avatar_image_view.setImageBitmap(avatar);

        // Without a user record the name line is left empty rather than hidden.
        String fullName = StringUtils.EMPTY_STRING;
        if (!Utils.isNull(user)) {
            fullName = StringUtils.coalesce(user.getFullName(), user.getName());
        }
        username_text_view.setText(fullName);

        String date = track.getStartDateFormatted();
        String time = track.getStartTimeShortFormatted();
        String desc = TrackUtils.getDistanceFormatted(track, context);
        String metricDistance = MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context);
        String duration = track.getDurationTimeShortFormatted();
        String comment = (!Utils.isNull(track.getComment())) ? StringUtils.left(track.getComment(), COMMENT_MAX_SIZE, true) : StringUtils.EMPTY_STRING;

        String resultString = context.getString(R.string.other_track_marker_format_string,
                date, time, desc, metricDistance, duration, comment);

        bubble_title.setText(resultString);
    }
}
