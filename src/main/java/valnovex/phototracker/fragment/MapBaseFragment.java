package valnovex.phototracker.fragment;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.SyncDownloadLiveTrackTask;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.flickr.FlickrPhoto;
import valnovex.phototracker.flickr.FlickrSearchTask;
import valnovex.phototracker.flickr.OnFlickrSearchTaskCompleted;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.service.GPSBaseProvider;
import valnovex.phototracker.service.TrackerLocationServicesHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.SoundUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Base for the map screens. The map mode stored in the arguments picks which settings are used for
 * saved bounds, follow-me, Flickr photos and other tracks. Two timers run here: a periodic UI
 * refresh and a live-track download.
 */
public abstract class MapBaseFragment extends BaseFragment implements MapSupport {

	protected static final int AVATAR_ON_MAP_SIZE_DP = 40;

	/**
	 * Key for the MapModes value in the fragment arguments; newInstance writes it.
	 */
	private final static String EXTRA_MODE = "phototracker.mode";
	protected final static String EXTRA_TRACK_UUID = "MapBaseFragment.track_uuid";
	protected final static String EXTRA_READONLY_MODE = "MapBaseFragment.read_only";

	/**
	 * 10 * 1000 ms = 10 seconds between periodic UI refreshes.
	 */
	protected final static int UPDATE_INTERVAL_UI = 10 * 1000;

	private Timer mLiveTrackTimer;
	private TimerTask mLiveTrackTimerTask;

	private Timer mTrackTimerUI;
	private TimerTask mTrackTimerTaskUI;

	private GPSBaseProvider mGPSProvider;

	private Track mTrack = null;
	private PageItemContent mCurrentPageItemContent = null;

	private final HashMap<String, Bitmap> mBitmapHashMap = new HashMap<>();
	private LatLngBounds mCurrentBounds = null;
	/**
	 * Track data size seen on the previous playSoundIfNeed call. It starts at 0, so the first call
	 * with a non-empty track counts as a change.
	 */
	private long trackDataOldSize = 0;
	private FlickrSearchTask mFlickrSearchTask = null;
	private POI mPOI = null;

	/**
	 * Any track type not listed keeps the steps sound.
	 */
	private Integer getPlaySoundResId(Track track){
		Integer resId = R.raw.steps_sound;
		switch (track.getTrackType()){
			case BIKE_TRACK_TYPE:
				resId = R.raw.bicycle_sound;
				break;
			case CAR_TRACK_TYPE:
				resId = R.raw.car_sound;
				break;
			case WALK_TRACK_TYPE:
				resId = R.raw.steps_sound;
				break;
		}
		return resId;
	}

	protected abstract void updateLiveProgressUI(boolean started);

	protected abstract void updateMapDataUI();

	protected abstract void updateCurrentLocationMarker(TrackLocation trackLocation);

	protected abstract void updatePhotoFlickrUI(List<FlickrPhoto> flickrPhotos);

	protected abstract ViewGroup getLoadingFlickrProgressBar();

	/**
	 * Only stores the mode in the given bundle. The caller creates the fragment and sets the
	 * bundle as its arguments.
	 */
	public static void newInstance(Bundle args, MapModes mode){
		args.putSerializable(EXTRA_MODE, mode);
	}

	protected MapModes getMapMode(){
		return (MapModes) getArguments().getSerializable(EXTRA_MODE);
	}

	/**
	 * Each mode keeps its own saved bounds. Returns null when there are no arguments or no mode.
	 */
	private LatLngBounds readCurrentMapBounds(){
		if(Utils.isNull(getArguments())){
			return null;
		}
		MapModes mode = getMapMode();
		if(Utils.isNull(mode)){
			return null;
		}
		switch (mode){
			case START_SCREEN:
				return Settings.get(getContext()).getCurrentMapStartScreenBounds();
			case TRACK_VIEW:
				return Settings.get(getContext()).getCurrentMapMyTracksAndFeedBounds();
			case TRACK_RECORD:
				return Settings.get(getContext()).getCurrentMapRecordingTrackBounds();
		}
		return null;
	}

	/**
	 * Writes the mCurrentBounds field, not the parameter, so the field must already hold the
	 * value. Does nothing without arguments or mode.
	 */
	private void saveCurrentMapBounds(LatLngBounds bounds){
		if(Utils.isNull(getArguments())){
			return;
		}
		MapModes mode = getMapMode();
		if(Utils.isNull(mode)){
			return;
		}
		switch (mode){
            case START_SCREEN:
				Settings.get(getContext()).setCurrentMapStartScreenBounds(mCurrentBounds);
				break;
            case TRACK_VIEW:
				Settings.get(getContext()).setCurrentMapMyTracksAndFeedBounds(mCurrentBounds);
				break;
            case TRACK_RECORD:
				Settings.get(getContext()).setCurrentMapRecordingTrackBounds(mCurrentBounds);
				break;
        }
	}

	/**
	 * Example: 55.750, 37.620 gives a southwest corner of 55.735, 37.605 and a northeast corner of
	 * 55.765, 37.635. Both corners are stored as the current bounds.
	 */
	protected void buildCurrentBoundsByLocation(TrackLocation location){
		if(Utils.isNull(location)){
			return;
		}
		// Square area of +/- 0.015 degrees around the location
		LatLng sw = new LatLng(location.getLatitude() - 0.015, location.getLongitude() - 0.015);
		LatLng ne = new LatLng(location.getLatitude() + 0.015, location.getLongitude() + 0.015);
		LatLngBounds bounds = new LatLngBounds.Builder().include(sw).include(ne).build();
		setCurrentBounds(bounds);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restores this mode's saved bounds. setCurrentBounds also writes the value straight back.
		setCurrentBounds(readCurrentMapBounds());
		mGPSProvider = GPSBaseProvider.buildGPSProvider(getContext());
	}

	/**
	 * Places the marker from one GPS fix. It moves the map only in follow-me mode.
	 */
	protected void onPostCreateView(){
		getCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if(Utils.isNull(location)){
					return;
				}
				TrackLocation currentTrackLocation = getTrackLocationByLocation(location);
				updateCurrentLocationMarker(currentTrackLocation);
				if(isFollowMeMap()){
					posMapToTrackLocation(currentTrackLocation, false);
				}
			}
		});
	}

	/**
	 * TRACK_VIEW ignores the GPS fix and uses the track's last point. TRACK_RECORD prefers the fix
	 * and falls back to the last point. TrackLocation takes longitude first.
	 */
	protected TrackLocation getTrackLocationByLocation(Location location){
		TrackLocation currentTrackLocation = null;
		// The mode must be set; a switch on a null enum throws NullPointerException.
		switch (getMapMode()){
			case START_SCREEN:
				if(!Utils.isNull(location)) {
					currentTrackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
				}
				break;
			case TRACK_VIEW:
				if(!Utils.isNull(getTrack())) {
					currentTrackLocation = getTrack().getLastTrackItem();
				}
				break;
			case TRACK_RECORD:
				if(!Utils.isNull(location)) {
					currentTrackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());
				}
				if(Utils.isNull(currentTrackLocation) && !Utils.isNull(getTrack())) {
					currentTrackLocation = getTrack().getLastTrackItem();
				}
				break;
		}
		return currentTrackLocation;
	}

	public void locationChanged(Location location){
		if(Utils.isNull(location)){
			return;
		}
		updateCurrentLocationMarker(location);
	}

	/**
	 * Stopping first keeps repeated onResume calls from stacking timers. The timer runs while
	 * recording, or while viewing an online track.
	 */
	private void startTrackTimerUIIfNeed() {
		stopTrackTimerUI();
		if((getMapMode() == MapModes.TRACK_RECORD) ||
			(!Utils.isNull(getTrack()) && getTrack().isOnline() && (getMapMode() == MapModes.TRACK_VIEW))
		) {
			startTrackTimerUI();
		}
		return;
	}

	@Override
	public void onResume() {
		super.onResume();
		startTrackTimerUIIfNeed();
	}

	@Override
	public void onPause() {
		stopTrackTimerUI();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopLiveTrackTimer();
		super.onDestroy();
	}

	private void startTrackTimerUI() {
		mTrackTimerUI = new Timer();

		mTrackTimerTaskUI = new TimerTask() {
			@Override
			public void run() {
				if(Utils.isNull(getTrack())) {
					return;
				}

				// This runs on the Timer's background thread, so implementations must post view
				// changes to the UI thread.
				updateMapDataUI();
			}
		};

		// First run after 1 s, then every 10 s.
		mTrackTimerUI.schedule(mTrackTimerTaskUI, 1000, UPDATE_INTERVAL_UI);
	}

	private void stopTrackTimerUI() {
		if(!Utils.isNull(mTrackTimerTaskUI)) {
			mTrackTimerTaskUI.cancel();
		}

		if(!Utils.isNull(mTrackTimerUI)) {
			mTrackTimerUI.cancel();
			mTrackTimerUI = null;
		}
	}

	/**
	 * Downloads run only for an online track shown in TRACK_VIEW.
	 */
	protected void startLiveTrackTimerIfNeed(){
		stopLiveTrackTimer();
		if(!Utils.isNull(getTrack()) && getTrack().isOnline() && MapModes.TRACK_VIEW.equals(getMapMode())) {
			startLiveTrackTimer();
		}
	}

	/**
	 * The period comes from settings in minutes, e.g. 2 gives 120 000 ms. The first download
	 * starts after 1 s.
	 */
	private void startLiveTrackTimer() {
		mLiveTrackTimer = new Timer();

		mLiveTrackTimerTask = new TimerTask() {
			@Override
			public void run() {
				updateLiveProgressUI(true);
				SyncDownloadLiveTrackTask task = new SyncDownloadLiveTrackTask(getTrack().getUUID(), getContext(), new SyncDownloadLiveTrackTask.OnTaskFinished() {
					@Override
					public void onTaskCompleted(Track track) {
						if(Utils.isNull(track)){
							updateLiveProgressUI(false);
							return;
						}
						// The result is stored and then read back, so the fragment shows the
						// database version of the track.
						if(getMapMode() == MapModes.TRACK_VIEW) {
							TrackDbHelper.get(getContext()).updateLiveTrack(track);
							Track updatedTrack = TrackDbHelper.get(getContext()).getTrack(track.getUUID());
							setTrack(updatedTrack);
						}
						updateLiveProgressUI(false);

					}

					@Override
					public void onTaskFailed(String error) {
						updateLiveProgressUI(false);
						updateMapDataUI();
					}
				});
				task.executeAsync();
			}
		};

		// Download interval setting is in minutes
		mLiveTrackTimer.schedule(mLiveTrackTimerTask, 1000, (long) (Settings.get(getContext()).getDownloadOnlineInterval() * 60 * 1000.0));
	}

	private void stopLiveTrackTimer(){
		if(!Utils.isNull(mLiveTrackTimerTask)){
			mLiveTrackTimerTask.cancel();
		}

		if(!Utils.isNull(mLiveTrackTimer)){
			mLiveTrackTimer.cancel();
			mLiveTrackTimer = null;
		}
	}

	public GPSBaseProvider getGPSProvider(){
		return mGPSProvider;
	}

	/**
	 * Returns without a callback when location services are off. The flag is a one-element array
	 * so the anonymous listener can change it.
	 */
	protected void getCurrentGPSLocation(GPSBaseProvider.LocationListener locationListenerCallback){
		if(!TrackerLocationServicesHelper.checkLocationServices(getContext(), false)){
			return;
		}

		final boolean[] bLocationAlreadyGot = {false};
		mGPSProvider.retrieveCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if(Utils.isNull(location)){
					return;
				}
				// A fix that arrives after the first one, outside follow-me mode, only switches
				// GPS off again.
				if(bLocationAlreadyGot[0]){
					mGPSProvider.turnOffGPSLocation();
					return;
				}
				// Outside follow-me mode only the first fix is used. In follow-me mode fixes keep
				// flowing to the callback.
				if(!isFollowMeMap()) {
					mGPSProvider.turnOffGPSLocation();
					bLocationAlreadyGot[0] = true;
				}
				if(!Utils.isNull(locationListenerCallback)) {
					locationListenerCallback.onLocationChanged(location);
				}
				locationChanged(location);
			}
		});
	}

	/**
	 * A missing mode falls back to the start-screen setting.
	 */
	protected boolean isFollowMeMap(){
		MapModes mode = getMapMode();
		if(Utils.isNull(mode)){
			return Settings.get(getContext()).isFollowMeStartScreenMap();
		}
		switch (mode){
			case START_SCREEN:
				return Settings.get(getContext()).isFollowMeStartScreenMap();
			case TRACK_VIEW:
				return Settings.get(getContext()).isFollowMeMyTracksAndFeedMap();
			case TRACK_RECORD:
				return Settings.get(getContext()).isFollowMeRecordingTrackMap();
			default:
				return Settings.get(getContext()).isFollowMeStartScreenMap();
		}
	}

	protected void setFollowMeMap(boolean followMeMap){
		MapModes mode = getMapMode();
		if(Utils.isNull(mode)){
			return;
		}
		switch (mode){
			case START_SCREEN:
				Settings.get(getContext()).setFollowMeStartScreenMap(followMeMap);
				break;
			case TRACK_VIEW:
				Settings.get(getContext()).setFollowMeMyTracksAndFeedMap(followMeMap);
				break;
			case TRACK_RECORD:
				Settings.get(getContext()).setFollowMeRecordingTrackMap(followMeMap);
				break;
		}
	}

	/**
	 * False without arguments or mode.
	 */
	protected boolean isFlickrShowPhotos(){
		if(Utils.isNull(getArguments())){
			return false;
		}
		MapModes mode = getMapMode();
		if(Utils.isNull(mode)){
			return false;
		}
		boolean result = false;
		switch (mode){
			case START_SCREEN:
				result = Settings.get(getContext()).isFlickrStartScreenPhotos();
				break;
			case TRACK_VIEW:
				result = Settings.get(getContext()).isFlickrMyTracksFeedPhotos();
				break;
			case TRACK_RECORD:
				result = Settings.get(getContext()).isFlickrRecordingTrackPhotos();
				break;
		}
		return result;
	}

	/**
	 * False without arguments or mode.
	 */
	protected boolean isShowOtherTracks(){
		if(Utils.isNull(getArguments())){
			return false;
		}
		MapModes mode = getMapMode();
		if(Utils.isNull(mode)){
			return false;
		}
		boolean result = false;
		switch (mode){
			case START_SCREEN:
				result = Settings.get(getContext()).isOtherTracksStartScreen();
				break;
			case TRACK_VIEW:
				result = Settings.get(getContext()).isOtherTracksMyTracksFeed();
				break;
			case TRACK_RECORD:
				result = Settings.get(getContext()).isOtherTracksRecordingTrack();
				break;
		}
		return result;
	}

	/**
	 * Runs the runnable through whichever activity getAvailableActivity supplies.
	 */
	@Override
	public void runOnUiThread(Runnable runnable) {
		getAvailableActivity(new ActivityEnabledListener() {
			@Override
			public void onActivityEnabled(FragmentActivity activity) {
				activity.runOnUiThread(runnable);
			}
		});
	}

	/**
	 * Refreshes the camera button and bitmaps after replacing the track.
	 */
	@Override
	public void setTrack(Track track) {
		mTrack = track;
		updateMoveCameraButtonState();
		updateBitmapsUI();
	}

	@Override
	public void setPOI(POI poi) {

		this.mPOI = poi;
		updateMoveCameraButtonState();
	}

	@Override
	public void posMapToTrackLocation(POI poi, boolean animate) {
		if(Utils.isNull(poi)) {
			return;
		}
		posMapToTrackLocation(poi.getTrackLocation(), animate);
	}

	@Override
	public void setCurrentPageItemContent(PageItemContent pageItemContent) {
		mCurrentPageItemContent = pageItemContent;
	}

	public Track getTrack() {
		return mTrack;
	}

	protected HashMap<String, Bitmap> getBitmapHashMap() {
		return mBitmapHashMap;
	}

	public PageItemContent getCurrentPageItemContent() {
		return mCurrentPageItemContent;
	}

	public POI getPOI() {
		return mPOI;
	}

	protected LatLngBounds getCurrentBounds() {
		return mCurrentBounds;
	}

	protected void setCurrentBounds(LatLngBounds mCurrentBounds) {
		// Assign before saving, because saveCurrentMapBounds reads this field.
		this.mCurrentBounds = mCurrentBounds;
		saveCurrentMapBounds(this.mCurrentBounds);
	}

	/**
	 * A sound plays only in TRACK_VIEW, for an online track with map sound enabled, when the point
	 * count changed (12 → 15 plays, 15 → 15 does not). The count is recorded on every call.
	 */
	protected void playSoundIfNeed(Track track){
		if(Utils.isNull(track) || Utils.isNull(track.getTrackData())){
			return;
		}
		if((getMapMode() == MapModes.TRACK_VIEW) && track.isOnline() && Settings.get(getContext()).isSoundOnMap()){
			if(track.getTrackData().size() != trackDataOldSize) {
				SoundUtils.playSound(getPlaySoundResId(track), getContext());
			}
		}
		trackDataOldSize = track.getTrackData().size();
	}

	/**
	 * Runs only while no bounds are known. It then builds the same ±0.015 degree area around the
	 * first fix.
	 */
	protected void posMapToCurrentGPSLocation() {
		if(!Utils.isNull(getCurrentBounds())) {
			return;
		}
		if(!TrackerLocationServicesHelper.checkLocationServices(getContext(), true)){
			return;
		}
		mGPSProvider.retrieveCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (!Utils.isNull(location)) {
					LatLng sw = new LatLng(location.getLatitude()-0.015, location.getLongitude()-0.015);
					LatLng ne = new LatLng(location.getLatitude()+0.015, location.getLongitude()+0.015);
					LatLngBounds bounds = new LatLngBounds.Builder().include(sw).include(ne).build();

					setCurrentBounds(bounds);
					// As in getCurrentGPSLocation, only the first fix is used outside follow-me mode.
					if(!isFollowMeMap()) {
						mGPSProvider.turnOffGPSLocation();
					}
				}
				locationChanged(location);
			}
		});
	}

	@Override
	public void centerMapOnCurrentLocation(){
		// An online track in TRACK_VIEW centers on its last point without asking GPS.
		if(
			(getMapMode() == MapModes.TRACK_VIEW) &&
			!Utils.isNull(getTrack()) &&
			!Utils.isNull(getTrack().getLastTrackItem())
		) {
			posMapToTrackLocation(getTrack().getLastTrackItem(), false);
			return;
		}
		getCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// A fix can arrive after the fragment is detached. It is skipped then.
				if(Utils.isNull(getContext())) {
					return;
				}
				if (!Utils.isNull(location)) {
					TrackLocation trackLocation = new TrackLocation(location.getLongitude(), location.getLatitude());

					posMapToTrackLocation(trackLocation, false);
					updateCurrentLocationMarker(trackLocation);
				}
			}
		});
	}

	protected void updateCurrentLocationMarker(){
		getCurrentGPSLocation(new GPSBaseProvider.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if(Utils.isNull(location)){
					return;
				}
				updateCurrentLocationMarker(getTrackLocationByLocation(location));
			}
		});
	}

	protected void updateCurrentLocationMarker(Location location){
		updateCurrentLocationMarker(getTrackLocationByLocation(location));
	}

	protected void startFlickrSearch(){
		// With Flickr off, updatePhotoFlickrUI receives null.
		if(!isFlickrShowPhotos()){
			updatePhotoFlickrUI(null);
			return;
		}
		// The previous search is cancelled so that only results for the latest bounds arrive.
		if(!Utils.isNull(mFlickrSearchTask)){
			mFlickrSearchTask.cancel(true);
			mFlickrSearchTask = null;
		}
		// Without bounds there is no area to search.
		if(!Utils.isNull(getCurrentBounds())) {
			UIUtils.setVisibility(getLoadingFlickrProgressBar(), true);
			mFlickrSearchTask = new FlickrSearchTask(getContext(), new OnFlickrSearchTaskCompleted() {
				@Override
				public void onTaskCompleted(List<FlickrPhoto> result) {
					updatePhotoFlickrUI(result);
					mFlickrSearchTask = null;
				}


				@Override
				public void onTaskCancelled() {
					UIUtils.setVisibility(getLoadingFlickrProgressBar(), false);
				}
			});
			mFlickrSearchTask.executeAsync(getCurrentBounds().southwest, getCurrentBounds().northeast);
		}
	}
}
