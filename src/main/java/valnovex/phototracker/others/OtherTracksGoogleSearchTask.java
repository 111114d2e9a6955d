/*
 * Loads tracks whose data falls in a visible map area, filters them for the current user, and
 * draws a share of them on a Google map as light polylines with start, end, photo and comment
 * markers. Database reads run in the background, while each track's drawing is posted to the main
 * thread. New drawings become descriptors that go to the callback on completion. On cancellation
 * their objects are removed and the callback gets null.
 */
package valnovex.phototracker.others;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.MapGoogleTrackDescriptor;
import valnovex.phototracker.maps.google.MapGoogleUtils;
import valnovex.phototracker.maps.google.MarkersHolder;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.AsyncTaskBase;
import valnovex.phototracker.utils.Utils;

public class OtherTracksGoogleSearchTask extends AsyncTaskBase<LatLngBounds, Void, Void> {

	public static final String TAG = "OtherGoogleSearchTask";

	/**
	 * Weak references keep the task from holding the context, track, old descriptor list and page
	 * content alive; any of them may read as null once collected.
	 */
	private WeakReference<Track> mWeakCurrentTrack;
	private WeakReference<Context> mWeakContext;
	private WeakReference<List<MapGoogleTrackDescriptor>> mWeakOtherTracksDescriptorsOld;
	/**
	 * Filled on the main thread by the posted runnables; onPostExecute hands this list to the
	 * callback.
	 */
	private List<MapGoogleTrackDescriptor> mOtherTracksDescriptors = new ArrayList<>();
	private OtherTracksSearchTaskCompletedGoogle mCallback;
	private WeakReference<PageItemContent> mWeakCurrentPageItemContent;
	private GoogleMap mMapView;

	public OtherTracksGoogleSearchTask(GoogleMap mapView, Track currentTrack, List<MapGoogleTrackDescriptor> otherTracksDescriptorsOld,
									   PageItemContent currentPageItemContent,
									   Context context, OtherTracksSearchTaskCompletedGoogle callback) {
		this.mCallback = callback;
		this.mMapView = mapView;
		this.mWeakContext = new WeakReference<>(context);
		this.mWeakCurrentTrack = new WeakReference<>(currentTrack);
		this.mWeakOtherTracksDescriptorsOld = new WeakReference<>(otherTracksDescriptorsOld);
		this.mWeakCurrentPageItemContent = new WeakReference<>(currentPageItemContent);
	}

	/**
	 * True only when both tags are Track objects with equal UUIDs; null or non-Track tags always
	 * compare unequal.
	 */
	private static boolean isEqual(Object o1, Object o2) {
		if (o1 instanceof Track && o2 instanceof Track) {
			Track t1 = (Track) o1;
			Track t2 = (Track) o2;
			return t1.getUUID().equals(t2.getUUID());
		}
		return false;
	}

	/**
	 * Reports whether the same track already has a polyline among the given descriptors; a null
	 * list, as from a cleared weak reference, counts as not present.
	 */
	private static <T> boolean isExists(List<MapGoogleTrackDescriptor> list, Polyline polyline) {
		if (Utils.isNull(list))
			return false;
		for (MapGoogleTrackDescriptor item : list) {
			if (!Utils.isNull(item.getPolyline()) && isEqual(item.getPolyline().getTag(), polyline.getTag()))
				return true;
		}
		return false;
	}

	private void clearData() {
		for (MapGoogleTrackDescriptor item : mOtherTracksDescriptors) {
			item.remove();
		}
	}

	@Override
	protected Void doInBackground(LatLngBounds... params) {

		if (Utils.isNull(mWeakContext) || Utils.isNull(mMapView) || Utils.isNull(mWeakCurrentTrack))
			return null;
		Context context = mWeakContext.get();
		Track currentTrack = mWeakCurrentTrack.get();

		if (Utils.isNull(context))
			return null;

		int trackCount = 0;

		LatLngBounds latLngBounds = params[0]; // visible area

		List<Track> othersTracks = TrackDbHelper.get(context).
				getTracksByBounds(Settings.get(context).getCurrentTrackPeriodType(), mWeakCurrentPageItemContent.get(), latLngBounds);

		User user = CurrentUser.get(context).getCurrentUser();
		// With a signed-in user, the FAVORITES period passes the list through processFavorites and
		// any other period through processHideTracks; without a user the list is used as loaded.
		if (!Utils.isNull(user)) {
			if (Settings.get(context).getCurrentTrackPeriodType().equals(Settings.TrackPeriodTypes.FAVORITES))
				othersTracks = user.processFavorites(othersTracks);
			else
				othersTracks = user.processHideTracks(othersTracks);
		}
		
		// Share of tracks to draw: 11 tracks at 50% gives (10 * 50 / 100) = 5, plus 1 makes 6. The
		// int cast truncates toward zero, so an empty list at 50% gives -0.5, then 0, plus 1 makes
		// 1.
		int addTracksCnt = (int) ((double) (othersTracks.size() - 1) * Settings.get(context).getOtherTracksPercent() / 100.0);
		addTracksCnt += 1;

		try {
			for (Track track: othersTracks) {

				if (isCancelled())
				    return null;

				if (trackCount >= addTracksCnt)
					break; // check for out of max range
				// A skipped current track does not count toward the limit.
				if (!Utils.isNull(currentTrack) && track.getUUID().equals(currentTrack.getUUID()))
					continue; // skip the current track

				// Points are read here on the background thread, as a short preview or the full
				// set depending on the setting.
				final List otherTrackLocations = TrackLocationsDbHelper.get(context).getTrackLocations(
							track.getUUID(), Settings.get(context).isOtherTracksMapShortPreview() ? TrackLocationsDbHelper.DataViewTypes.PREVIEW : TrackLocationsDbHelper.DataViewTypes.FULL);

				synchronized (Thread.currentThread()) {

					// Map objects are created on the main thread, so drawing is posted to the
					// context's main looper; the runnable captures this iteration's track and
					// location list.
					new Handler(context.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {

							Polyline otherPolyline = MapGoogleUtils.getLightTrackData(mMapView, track,
									otherTrackLocations, context);

							MarkersHolder newLightTrackMarkers = MapGoogleUtils.getLightTrackStartEndMarkers(mMapView, track, otherTrackLocations, otherPolyline, context);

							if (Utils.isNull(otherPolyline) || Utils.isNull(newLightTrackMarkers))
								return;

							List<Marker> photoMarkers = null;
							if (Settings.get(context).isOtherTracksShowPhotos()) {
								List<String> photos = null;
								if (!Utils.isNull(track.getPhotoFiles()))
									photos = new ArrayList<>(track.getPhotoFiles());
								photoMarkers = MapGoogleUtils.getLightTrackPhotoMarkers(mMapView, track, photos, context);
							}

							List<Marker> commentsMarkers = MapGoogleUtils.getLightTrackCommentsMarkers(mMapView, track, context);

							// A descriptor is kept only when no old descriptor already shows this
							// track; otherwise the freshly drawn polyline and markers are removed
							// at once so the track is not drawn twice.
							if (!Utils.isNull(mWeakOtherTracksDescriptorsOld) &&
									!isExists(mWeakOtherTracksDescriptorsOld.get(), otherPolyline)) {
								initOtherTracksDescriptors();
								mOtherTracksDescriptors.add(new MapGoogleTrackDescriptor(otherPolyline, newLightTrackMarkers.getStartMarker(), newLightTrackMarkers.getEndMarker(), null, photoMarkers, commentsMarkers));
							} else {
								otherPolyline.remove(); // object is not needed
								newLightTrackMarkers.getStartMarker().remove();
								newLightTrackMarkers.getEndMarker().remove();
								if (!Utils.isNull(photoMarkers))
									for (Marker marker : photoMarkers)
										marker.remove();
								if (!Utils.isNull(commentsMarkers))
									for (Marker marker : commentsMarkers)
										marker.remove();
							}
						}
					});
					// Counted when posted, not when drawn, so the limit also includes tracks the
					// runnable later drops.
					++trackCount;

				} //synchronized (Thread.currentThread())
			} // for
		} catch (Exception e) {
			Log.e(TAG, "doInBackground: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
		}
		return null;
	}

	private void initOtherTracksDescriptors() {
		if (Utils.isNull(mOtherTracksDescriptors))
			mOtherTracksDescriptors = new ArrayList<>();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		clearData();
		mCallback.onTaskCompleted(null);
	}

	@Override
	protected void onPostExecute(Void params) {
		mCallback.onTaskCompleted(mOtherTracksDescriptors);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
