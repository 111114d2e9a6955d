/*
 * Builds the bubble shown on a Yandex MapKit map for one track and adds it at a given point. The
 * constructor keeps the context only weakly. showInfoWindow loads a light copy of the track and
 * its owner from the local databases, empties the collection, inflates the bubble layout, fills
 * its texts and images, and adds it as a placemark. A missing collection, context, track or point
 * makes it return null instead of a placemark.
 */
package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.runtime.ui_view.ViewProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.R;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.maps.TrackMarkerInfoWindowStyleEnum;
import valnovex.phototracker.model.Track;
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
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class TrackMarkerInfoWindow {

	/**
	 * Held weakly so a stored window does not keep the context alive; once the context is
	 * collected, showInfoWindow returns null.
	 */
	private WeakReference<Context> mWeakContext;
	private UUID mTrackUUID;
	/**
	 * Optional point on the track; when set, the duration shows time from the track start up to
	 * this point instead of the whole track's duration.
	 */
	private TrackLocation mTrackLocation;
	/**
	 * Emptied before each bubble is added, so anything already in it disappears when a new bubble
	 * is shown.
	 */
	private MapObjectCollection mInfoWindowCollection;
	private TrackMarkerInfoWindowStyleEnum mStyle;
	private MapSupport mCallback;
	private TrackLocation mPointLocation;

	private static final int COMMENT_MAX_SIZE = 40;

	private ImageButton bubble_share_coordinates_button;

	/**
	 * Sets no point location, so showInfoWindow on such an instance clears the collection and then
	 * returns null.
	 */
	public TrackMarkerInfoWindow(UUID trackUUID, MapObjectCollection mapObjectCollection, TrackMarkerInfoWindowStyleEnum style, MapSupport callback, Context context) {
		this(trackUUID, null, mapObjectCollection, style, null, callback, context);
	}

	public TrackMarkerInfoWindow(UUID trackUUID, MapObjectCollection mapObjectCollection,
								 TrackMarkerInfoWindowStyleEnum style, TrackLocation currentLocation,
								 MapSupport callback, Context context) {
		this(trackUUID, null, mapObjectCollection, style, currentLocation, callback, context);
	}

	/**
	 * Each location becomes a new TrackLocation built from the argument; null arguments stay null.
	 */
	public TrackMarkerInfoWindow(UUID trackUUID, TrackLocation trackLocation, MapObjectCollection mapObjectCollection,
								 TrackMarkerInfoWindowStyleEnum style, TrackLocation currentLocation,
								 MapSupport callback, Context context) {
		mTrackUUID = trackUUID;
		mTrackLocation = Utils.isNull(trackLocation) ? null : new TrackLocation(trackLocation);
		mInfoWindowCollection = mapObjectCollection;
		mPointLocation = Utils.isNull(currentLocation) ? null : new TrackLocation(currentLocation);
		mStyle = style;
		mCallback = callback;
		mWeakContext = new WeakReference<>(context);
	}

	private void closeAllInfoWindows() {
		mInfoWindowCollection.clear();
	}

	/**
	 * isPositionBelow only changes the vertical anchor of the placemark.
	 */
	public PlacemarkMapObject showInfoWindow(boolean isPositionBelow) {
		if (Utils.isNull(mInfoWindowCollection) || Utils.isNull(mWeakContext)) {
			return null;
		}
		Context context = mWeakContext.get();
		if (Utils.isNull(context)) {
			return null;
		}

		Track lightTrack = TrackDbHelper.get(context).getTrackLight(mTrackUUID);
		if (Utils.isNull(lightTrack)) {
			return null;
		}

		// Runs before the point check below, so a call that ends without a point still removes the
		// previous bubble.
		closeAllInfoWindows();

		// construct custom bubble view
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.marker_track_openstreet, null);

		ImageView track_type_image_view = customView.findViewById(R.id.marker_image_view);
		track_type_image_view.setImageResource(TrackHelperUI.getTrackTypeImageDayTheme(lightTrack.getTrackType()));

		User trackUser = UserDbHelper.get(context).getUserById(lightTrack.getUserUUID());
		CircleImageView avatar_image_view = customView.findViewById(R.id.avatar_image_view);
		Bitmap avatarBitmap = BitmapUtils.createCopyBitmap( UserAvatarHelper.getAvatarImage(trackUser, context) );
		avatar_image_view.setImageBitmap(avatarBitmap);
		TextView username_text_view = customView.findViewById(R.id.username_text_view);
		// Shows the full name, falling back to the plain name through StringUtils.coalesce; an
		// unknown user leaves the name empty.
		username_text_view.setText((!Utils.isNull(trackUser)) ? StringUtils.coalesce(trackUser.getFullName(), trackUser.getName()) : StringUtils.EMPTY_STRING);

		{
			// Duration is the whole track's length unless a track location was given. In that case
			// it is that location's timestamp minus the track start: a start of 10:00:00 and a
			// location at 10:25:00 give 1,500,000 ms to getShortDurationFormatted.
			String trackDate = lightTrack.getStartDateFormatted();
			String trackTime = lightTrack.getStartTimeShortFormatted();
			String trackDistance = TrackUtils.getDistanceFormatted(lightTrack, context);
			String distanceMetrics = MetricsUtils.getStringMetrics(R.string.distance_miles, R.string.distance_metrics, context);
			// на превью отображаем длительность поездки
			String trackDuration = (Utils.isNull(mTrackLocation)) ?
					lightTrack.getDurationTimeShortFormatted()
					: DateUtils.getShortDurationFormatted(mTrackLocation.getTimeStamp().getTime()
					- lightTrack.getStartTime().getTime());
			// A comment is cut to COMMENT_MAX_SIZE (40) characters by StringUtils.left; a null
			// comment becomes empty.
			String trackComment = !Utils.isNull(lightTrack.getComment()) ? StringUtils.left(lightTrack.getComment(), COMMENT_MAX_SIZE, true)
																		 : StringUtils.EMPTY_STRING;
			// The argument order must match the placeholders in the
			// other_track_marker_format_string resource.
			String mainTexts =
					context.getString(R.string.other_track_marker_format_string,
							trackDate, trackTime, trackDistance, distanceMetrics,
							trackDuration, trackComment);
			TextView bubble_title = customView.findViewById(R.id.bubble_title);
			bubble_title.setText(mainTexts);
		}

		// Only mPointLocation places the bubble; mTrackLocation affects only the duration text.
		GeoPoint pointLocation = (!Utils.isNull(mPointLocation)) ? new GeoPoint(mPointLocation.getLatitude(), mPointLocation.getLongitude()) : null;
		if (Utils.isNull(pointLocation)) {
			return null;
		}
		{
			TextView bubble_subtitle = customView.findViewById(R.id.current_location_text_view);
			String formated =  GpsUtils.formatGoogleMap(pointLocation.getLatitude(), pointLocation.getLongitude(), true );
			String left = String.format("%s", formated);
			bubble_subtitle.setText(left);
		}

		bubble_share_coordinates_button = customView.findViewById(R.id.bubble_share_coordinates_button);
		UIUtils.setVisibility(bubble_share_coordinates_button, false);

		ImageButton add_comment_button = customView.findViewById(R.id.add_comment_button);
		add_comment_button.setVisibility(
				(TrackUtils.isCurrentUserCanEditTrack(lightTrack, context)) ? View.VISIBLE : View.GONE);
		UIUtils.setVisibility(add_comment_button, false);

		Button bubble_moreinfo = customView.findViewById(R.id.bubble_moreinfo);
		bubble_moreinfo.setVisibility(
				(mStyle == TrackMarkerInfoWindowStyleEnum.OTHER_TRACK) ? View.VISIBLE : View.GONE);

		// The inflated view becomes the placemark's icon, so all texts and visibilities are set
		// before this point.
		ViewProvider viewProvider = new ViewProvider(customView);
		PlacemarkMapObject placemarkMapObject = mInfoWindowCollection.addPlacemark(new Point(pointLocation.getLatitude(), pointLocation.getLongitude()), viewProvider);
		// Anchor x 0.5 centres the bubble on the point. A y of 1.0 puts its bottom edge at the
		// point, and 1.1 lifts it by a further tenth of its height.
		placemarkMapObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, (isPositionBelow) ? 1.1f : 1.0f)));
		placemarkMapObject.setZIndex(0.0f);

		return placemarkMapObject;
	}
}
