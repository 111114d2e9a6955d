package valnovex.phototracker.maps.yandex;

import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.map.IconStyle;
import com.yandex.mapkit.map.MapObjectCollection;
import com.yandex.mapkit.map.PlacemarkMapObject;
import com.yandex.runtime.ui_view.ViewProvider;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.fragment.MapSupport;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;
import valnovex.phototracker.others.UserAvatarHelper;
import valnovex.phototracker.utils.BitmapUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.GpsUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Builds the info bubble of one POI as a placemark in the given collection. Showing a bubble first
 * clears that collection, so only one bubble is visible at a time. The bubble is a picture of the
 * view, so its buttons are hidden; a tap on it opens the POI (the map fragment's tap listener).
 */
public class POIMarkerInfoWindow {

	/**
	 * The context is held weakly so the window does not keep it alive. Once it is collected,
	 * showInfoWindow returns null.
	 */
	private WeakReference<Context> mWeakContext;
	private UUID mPoiUUID;
	private MapObjectCollection mInfoWindowCollection;
	private MapSupport mCallback;

	public POIMarkerInfoWindow(UUID poiUUID, MapObjectCollection mapObjectCollection, MapSupport callback, Context context) {
		mPoiUUID = poiUUID;
		mInfoWindowCollection = mapObjectCollection;
		mCallback = callback;
		mWeakContext = new WeakReference<>(context);
	}

	/**
	 * Returns null if the collection or context is missing, the context has been collected, or the
	 * POI is not active in the database. The POI is read afresh, so the bubble shows the stored
	 * values.
	 */
	public PlacemarkMapObject showInfoWindow(boolean isPositionBelow) {
		if (Utils.isNull(mInfoWindowCollection) || Utils.isNull(mWeakContext)) {
			return null;
		}
		Context context = mWeakContext.get();
		if (Utils.isNull(context)) {
			return null;
		}

		final POI poi = POIDbHelper.get(context).getActivePOIById(mPoiUUID);
		if (Utils.isNull(poi)) {
			return null;
		}

		mInfoWindowCollection.clear();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.marker_poi, null);

		User user = UserDbHelper.get(context).getUserById(poi.getUserUUID());
		CircleImageView avatar_image_view = customView.findViewById(R.id.avatar_image_view);
		avatar_image_view.setImageBitmap(BitmapUtils.createCopyBitmap(UserAvatarHelper.getAvatarImage(user, context)));
		TextView username_text_view = customView.findViewById(R.id.username_text_view);
		username_text_view.setText(!Utils.isNull(user) ? StringUtils.coalesce(user.getFullName(), user.getName()) : StringUtils.EMPTY_STRING);
		// The flag is shown whenever the POI is not marked as synced.
		customView.findViewById(R.id.sync_flag_image_view).setVisibility(!DbSchema.SYNC.equals(poi.getSync()) ? View.VISIBLE : View.GONE);

		((TextView) customView.findViewById(R.id.bubble_title)).setText(poi.getDescription());
		((TextView) customView.findViewById(R.id.create_date_text_view)).setText(String.format("%s %s",
				DateUtils.getShortDateFormatted(poi.getTimeStamp()),
				DateUtils.getTimeFormatted(poi.getTimeStamp(), poi.getTimeZone())));
		((TextView) customView.findViewById(R.id.current_location_text_view)).setText(
				String.format("%s", GpsUtils.formatGoogleMap(poi.getLatitude(), poi.getLongitude(), true)));

		customView.findViewById(R.id.poi_image_view).setVisibility(View.GONE);
		customView.findViewById(R.id.remove_button).setVisibility(View.GONE);
		customView.findViewById(R.id.bubble_share_coordinates_button).setVisibility(View.GONE);
		customView.findViewById(R.id.comment_frame_view).setVisibility(View.GONE);
		customView.findViewById(R.id.bubble_moreinfo).setVisibility(View.GONE);

		PlacemarkMapObject placemarkMapObject = mInfoWindowCollection.addPlacemark(new Point(poi.getLatitude(), poi.getLongitude()), new ViewProvider(customView));
		// x = 0.5 centres the view on the point. y = 1.0 puts its bottom edge on the point, and
		// 1.1 lifts it by a tenth of its height.
		placemarkMapObject.setIconStyle(new IconStyle().setAnchor(new PointF(0.5f, (isPositionBelow) ? 1.1f : 1.0f)));
		placemarkMapObject.setZIndex(0.0f);

		return placemarkMapObject;
	}
}
