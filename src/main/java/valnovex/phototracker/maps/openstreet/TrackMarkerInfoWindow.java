/*
 * Shows an osmdroid info bubble for a track marker or polyline. On each open it loads the track
 * and fills in a type icon, the owner's avatar and name, and a summary line of start date and
 * time, distance with unit, duration and a shortened track comment. It then shows a coordinate row
 * for a point taken from an explicit current location if one was given, otherwise from the tapped
 * item. Editors can add a comment at that point, and on success a comment marker matching the
 * window's style is added to the map. The style also decides whether the more-info button that
 * opens the track list is shown.
 */
package valnovex.phototracker.maps.openstreet;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.infowindow.BasicInfoWindow;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import valnovex.phototracker.R;
import valnovex.phototracker.activity.TrackListActivity;
import valnovex.phototracker.backend.SyncUploadHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.TrackHelperUI;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.MetricsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.Utils;

public class TrackMarkerInfoWindow extends BasicInfoWindow {

    /**
     * Maximum number of characters of the track's comment included in the summary line.
     */
    private static final int COMMENT_MAX_SIZE = 40;

    private MapSupport mCallback;
    private UUID mTrackUUID;
    /**
     * Selected point on the track; it is used only to compute the duration from the track start up
     * to that point.
     */
    private TrackLocation mTrackLocation;
    /**
     * When set, it overrides the item's position for the coordinate row, and it is required before
     * adding a comment does anything.
     */
    private TrackLocation mCurrentLocation;
    private TrackMarkerInfoWindowStyleEnum mStyle;
    private WeakReference<Context> mWeakContext;

    public TrackMarkerInfoWindow(UUID trackUUID,
                                 MapView mapView,
                                 TrackMarkerInfoWindowStyleEnum style,
                                 MapSupport callback,
                                 Context context) {
        // Neither location is given, so the point comes from the tapped item and adding a comment
        // is disabled.
        this(trackUUID, null, mapView, style, null, callback, context);
    }

    public TrackMarkerInfoWindow(UUID trackUUID,
                                 MapView mapView,
                                 TrackMarkerInfoWindowStyleEnum style,
                                 TrackLocation trackLocation,
                                 MapSupport callback,
                                 Context context) {
        // The location passed here fills the current-location slot, not mTrackLocation. It pins
        // the coordinate row and enables adding a comment, while the duration stays the whole
        // track's.
        this(trackUUID, null, mapView, style, trackLocation, callback, context);
    }

    public TrackMarkerInfoWindow(UUID trackUUID,
                                 TrackLocation trackLocation,
                                 MapView mapView,
                                 TrackMarkerInfoWindowStyleEnum style,
                                 TrackLocation currentLocation,
                                 MapSupport callback,
                                 Context context) {
        super(R.layout.marker_track_openstreet, mapView);

        this.mTrackUUID = trackUUID;
        // Stores fresh TrackLocation instances built from the arguments rather than the caller's
        // objects; a null argument stays null.
        this.mTrackLocation = (Utils.isNull(trackLocation) ? null : new TrackLocation(trackLocation));
        this.mCurrentLocation = (Utils.isNull(currentLocation) ? null : new TrackLocation(currentLocation));
        this.mStyle = style;
        this.mCallback = callback;
        this.mWeakContext = new WeakReference<Context>(context);
    }

    /**
     * Re-reads the track and adds a marker for the new comment, choosing the marker kind by style.
     * Any style other than REGULAR_TRACK or OTHER_TRACK adds nothing.
     */
    private void addNewMarker(TrackComment trackComment) {
        if ( (Utils.isNull(mMapView)) || (Utils.isNull(mWeakContext)) )
            return;
        final Context context = mWeakContext.get();
        if (Utils.isNull(context))
            return;

        Track track = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
        if (Utils.isNull(track))
            return;

        if (mStyle == TrackMarkerInfoWindowStyleEnum.REGULAR_TRACK) {
            getMapView().getOverlays().add(MapOpenStreetUtils.createCommentMarker(track, trackComment, getMapView(), mCallback, context));
        }
        else if (mStyle == TrackMarkerInfoWindowStyleEnum.OTHER_TRACK) {
            getMapView().getOverlays().add(MapOpenStreetUtils.createOtherTrackCommentMarker(track, trackComment, getMapView(), mCallback, context));
        }
    }

    /**
     * A Polyline yields its info-window location and a UserMarker its position; any other item, or
     * null, yields null.
     */
    private GeoPoint getCurrentPoint(Object item) {
        GeoPoint result = null;
        if (item instanceof Polyline) {
            result = ((Polyline)item).getInfoWindowLocation();
        }
        else if (item instanceof UserMarker) {
            result = ((UserMarker)item).getPosition();
        }
        return result;
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    /**
     * Returns before any setup if the map, context or track is missing. Otherwise it closes other
     * bubbles, runs base setup, and then overwrites the fields below.
     */
    @Override
    public void onOpen(Object item) {

        if (Utils.isNull(mMapView))
            return;
        if (Utils.isNull(mWeakContext))
            return;

        final Context context = mWeakContext.get();
        if (Utils.isNull(context))
            return;

        final Track track = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
        if (Utils.isNull(track))
            return;

        // close all info windows on the map first
        InfoWindow.closeAllInfoWindowsOn(mMapView);

        super.onOpen(item);

        ImageView markerImageView = (ImageView) mView.findViewById(R.id.marker_image_view);
        markerImageView.setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(track.getTrackType()));

        User user = UserDbHelper.get(context).getUserById(track.getUserUUID());
        CircleImageView userPhotoImageView = (CircleImageView) mView.findViewById(R.id.avatar_image_view);
        userPhotoImageView.setImageBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, context)));
        TextView completeStatusImageView = (TextView) mView.findViewById(R.id.username_text_view);
        completeStatusImageView.setText(!Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING);

        String startDate = track.getStartDateFormatted();
        String startTime = track.getStartTimeShortFormatted();
        String trackDistance = TrackUtils.getDistanceFormatted(track, context);
        String trackDistanceMetrics = MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context);
        // duration up to the selected location if known, otherwise the whole track duration
        String trackDuration = Utils.isNull(mTrackLocation)|| Utils.isNull(mTrackLocation.getTimeStamp()) || Utils.isNull(track.getStartTime()) ?
                track.getDurationTimeShortFormatted() :
                DateUtils.getShortDurationFormatted(mTrackLocation.getTimeStamp().getTime() - track.getStartTime().getTime());
        // A null track comment becomes an empty string; otherwise only its first COMMENT_MAX_SIZE
        // characters are kept.
        String trackComment = !Utils.isNull(track.getComment()) ? StringUtils.left(track.getComment(), COMMENT_MAX_SIZE, true) : StringUtils.EMPTY_STRING;
        String text = context.getString(R.string.other_track_marker_format_string, startDate, startTime,
                trackDistance, trackDistanceMetrics,
                trackDuration,
                trackComment);

        TextView titleTextView = (TextView) mView.findViewById(R.id.bubble_title);
        titleTextView.setText(text);

        GeoPoint point = getCurrentPoint(item);
        // An explicit current location wins over the item's own position.
        if (!Utils.isNull(mCurrentLocation))
            point = new GeoPoint(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
        // With no point at all, the method stops here, so the share, add-comment and more-info
        // buttons keep no listeners and the more-info visibility is never set.
        if (Utils.isNull(point))
            return;

        TextView currentLocationTextView = (TextView) mView.findViewById(R.id.current_location_text_view);
        currentLocationTextView.setText(String.format("%s", GpsUtils.formatGoogleMap(point.getLatitude(), point.getLongitude(), true)));

        // A final copy is needed so the click listeners below can capture the chosen point.
        final GeoPoint pointFinal = point;
        ImageButton shareCoordinatesImageButton = (ImageButton) mView.findViewById(R.id.bubble_share_coordinates_button);
        shareCoordinatesImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TrackUtils.shareGeoLocation(pointFinal.getLatitude(), pointFinal.getLongitude(), context);
            }
        });

        ImageButton addCommentImageButton = (ImageButton) mView.findViewById(R.id.add_comment_button);
        addCommentImageButton.setVisibility(TrackUtils.isCurrentUserCanEditTrack(track, context) ? View.VISIBLE : View.GONE);
        addCommentImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The point may come from the item, but a click does nothing unless the window was
                // built with a current location; in that case pointFinal equals that location.
                if (Utils.isNull(mCurrentLocation))
                    return;

                close();
                // On success the new comment gets its own marker and the hosting screen is told
                // data changed; a failure is ignored.
                TrackUtils.addLocationComment(track, pointFinal.getLatitude(), pointFinal.getLongitude(), context, new SyncUploadHelper.OnFinished() {
                    @Override
                    public void onCompleted(TrackComment trackComment) {
                        addNewMarker(trackComment);
                        if (!Utils.isNull(mCallback))
                            mCallback.setActivityResultOK();

                    }

                    @Override
                    public void onFailed(String msg) {

                    }
                });
            }
        });

        Button moreInfoButton = (Button) mView.findViewById(R.id.bubble_moreinfo);
        // Shown only for other users' tracks (OTHER_TRACK). The click closes the bubble before
        // opening the track list for this track.
        moreInfoButton.setVisibility(mStyle == TrackMarkerInfoWindowStyleEnum.OTHER_TRACK ? View.VISIBLE : View.GONE);
        moreInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();

                if (Utils.isNull(track))
                    return;
                Intent intent = TrackListActivity.newIntentCustomTrack(track.getUUID(), context);
                context.startActivity(intent);
            }
        });
    }
}
