/*
 * Represents one recorded point of a track: coordinates and altitude, heart rate and cadence
 * values, accuracy and time stamp, plus the database row ID, the owning track UUID, the raw time
 * of an Android Location and a saved flag. Constructors take longitude before latitude, while the
 * GeoPoint conversions pass latitude first, as GeoPoint expects. Only fields marked @Expose take
 * part in Gson serialization when it honours that annotation, so row ID, accuracy, track UUID,
 * original time and the saved flag are left out there. Several constructors stamp the current
 * time; the others take it from the caller.
 */
package valnovex.phototracker.model;

import android.location.Location;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.utils.MathUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackLocation implements Serializable{

	private	Long mRowId;
	@Expose
	private double mLongitude = 0;
	@Expose
	private double mLatitude = 0;
	@Expose
	private double mAltitude = 0;
	@Expose
	private long mHr = 0;
	@Expose
	private long mCad = 0;
	private double mAccuracy = 0;
	@Expose
	private Date mTimeStamp;
	private UUID mTrackUUID;
	private long mOriginalTime;
	private boolean mSaved = false;

	public TrackLocation() {}

	/**
	 * Heart rate, cadence and accuracy stay 0, and the time stamp is the current time.
	 */
	public TrackLocation(double longitude, double latitude) {
		mLongitude = longitude;
		mLatitude = latitude;
		mAltitude = 0;
		mHr = 0;
		mCad = 0;
		mTimeStamp = Calendar.getInstance().getTime();
	}

	public TrackLocation(double longitude, double latitude, double altitude) {
		mLongitude = longitude;
		mLatitude = latitude;
		mAltitude = altitude;
		mHr = 0;
		mCad = 0;
		mTimeStamp = Calendar.getInstance().getTime();
	}

	public TrackLocation(double longitude, double latitude, double altitude, double accuracy, long hr, long cad, Date timeStamp) {
		mLongitude = longitude;
		mLatitude = latitude;
		mAltitude = altitude;
		mAccuracy = accuracy;
		mHr = hr;
		mCad = cad;
		mTimeStamp = timeStamp;
	}

	public TrackLocation(double longitude, double latitude, double altitude, double accuracy, Date timeStamp) {
		mLongitude = longitude;
		mLatitude = latitude;
		mAltitude = altitude;
		mHr = 0;
		mCad = 0;
		mAccuracy = accuracy;
		mTimeStamp = timeStamp;
	}

	/**
	 * The location's own fix time is kept separately in mOriginalTime, while mTimeStamp takes the
	 * given value.
	 */
	public TrackLocation(Location location, Date timeStamp) {
		mLongitude = location.getLongitude();
		mLatitude = location.getLatitude();
		mAltitude = location.getAltitude();
		mHr = 0;
		mCad = 0;
		mAccuracy = location.getAccuracy();
		mOriginalTime = location.getTime();
		mTimeStamp = timeStamp;
	}

	public TrackLocation(GeoPoint p) {
		mLongitude = p.getLongitude();
		mLatitude = p.getLatitude();
		mAltitude = p.getAltitude();
		mHr = 0;
		mCad = 0;
		mTimeStamp = Calendar.getInstance().getTime();
	}

	/**
	 * Copies coordinates, sensor values and time stamp along with the row ID, track UUID and saved
	 * flag. The Date object is shared, not duplicated.
	 */
	public TrackLocation(TrackLocation track) {
		mLongitude = track.getLongitude();
		mLatitude = track.getLatitude();
		mAltitude = track.getAltitude();
		mHr = track.getHr();
		mCad = track.getCad();
		mAccuracy = track.getAccuracy();
		mTimeStamp = track.getTimeStamp();
		mRowId = track.getRowId();
		mTrackUUID = track.getTrackUUID();
		mSaved = track.isSaved();
	}

	/**
	 * Unlike the copy constructor, carries over only time stamp, longitude, latitude and altitude;
	 * other fields keep their defaults, and the Date is shared.
	 */
	@Override
	public TrackLocation clone() {
		TrackLocation result = new TrackLocation();
		result.setTimeStamp(getTimeStamp());
		result.setLongitude(getLongitude());
		result.setLatitude(getLatitude());
		result.setAltitude(getAltitude());
		return result;
	}

	/**
	 * Equality uses exact double comparison of latitude, longitude and altitude only, so two
	 * points at the same place with different times are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if(Utils.isNull(o)) return false;
		if (o instanceof TrackLocation) {
			TrackLocation tl = (TrackLocation) o;
			return (getLatitude() == tl.getLatitude()) && (getLongitude() == tl.getLongitude()) && (getAltitude() == tl.getAltitude());
		}
		return super.equals(o);
	}

	public double getAccuracy() {
		return mAccuracy;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public long getCad() {
		return mCad;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint(mLatitude, mLongitude, mAltitude);
	}

	public long getHr() {
		return mHr;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public String getLatitudeFormatted() {
		return StringUtils.getGEOFormatted(getLatitude());
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getLongitudeFormatted() {
		return StringUtils.getGEOFormatted(getLongitude());
	}

	public long getOriginalTime() {
		return mOriginalTime;
	}

	public Long getRowId() {
		return mRowId;
	}

	public Date getTimeStamp() {
		return mTimeStamp;
	}

	public UUID getTrackUUID() {
		return mTrackUUID;
	}

	/**
	 * Treats a point as invalid when either latitude or longitude, rounded by MathUtils.round to 6
	 * decimal places, equals 0.
	 */
	public boolean isErrorLocation() {
		return (MathUtils.round(getLatitude(),6) == 0) || (MathUtils.round(getLongitude(),6) == 0);
	}

	public boolean isSaved() {
		return mSaved;
	}

	public void setAccuracy(double accuracy) {
		mAccuracy = accuracy;
	}

	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}

	public void setCad(long cad) {
		mCad = cad;
	}

	public void setHr(long hr) {
		mHr = hr;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public void setOriginalTime(long value) {
		mOriginalTime = value;
	}

	public void setRowId(Long value) {
		mRowId = value;
	}

	public void setSaved(boolean value) {
		mSaved = value;
	}

	public void setTimeStamp(Date timeStamp) {
		mTimeStamp = timeStamp;
	}

	public void setTrackUUID(UUID value) {
		mTrackUUID = value;
	}

	public GeoPoint toGeoPoint() {
		return new GeoPoint(getLatitude(), getLongitude(), getAltitude());
	}

	/**
	 * The user location gets the device's current default time zone ID, since this class stores no
	 * zone of its own.
	 */
	public UserLocation toUserLocation(UUID userUUID) {
		UserLocation result = new UserLocation(userUUID);
		result.setTimeStamp(getTimeStamp());
		result.setTimeZone(TimeZone.getDefault().getID());
		result.setLongitude(getLongitude());
		result.setLatitude(getLatitude());
		result.setAltitude(getAltitude());
		return result;
	}

	/**
	 * Callback that receives a TrackLocation through onLocationChanged.
	 */
	public interface TrackLocationListener {
		void onLocationChanged(TrackLocation location);
	}
}
