/*
 * Serializable snapshot of one user's position: latitude, longitude, altitude, a local timestamp,
 * a time-zone id, a server timestamp, and a history list of TrackLocation points. Every field is
 * marked @Expose, which Gson uses when it is configured to include only exposed fields. Equality
 * and hashing use the user UUID, the server timestamp and the three coordinates. toTrackLocation
 * turns the snapshot into a single track point.
 */
package valnovex.phototracker.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.utils.Utils;

public class UserLocation implements Serializable {

    @Expose
    private UUID mUserUUID;
    @Expose
    private Date mTimeStamp;
    @Expose
    private String mTimeZone;
    @Expose
    private Long mServerTimeStamp;
    @Expose
    private double mLatitude;
    @Expose
    private double mLongitude;
    @Expose
    private double mAltitude;

    /**
     * Starts as an empty list, but setHistoryData can replace it with any list, including null.
     */
    @Expose
    private List<TrackLocation> mHistoryData = new ArrayList<>();

    public UserLocation() {
    }

    public UserLocation(UUID userUUID) {
        this.mUserUUID = userUUID;
    }

    /**
     * Compares user UUIDs null-safely, but compares server timestamps with equals on this object's
     * value, so that value must be non-null. Coordinates use ==, so NaN never matches and -0.0
     * matches 0.0. Time zone, local timestamp and history are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (Utils.isNull(obj)) {
            return false;
        }

        if (obj instanceof UserLocation) {
            UserLocation userLocation = (UserLocation) obj;
            return (Objects.equals(this.getUserUUID(), userLocation.getUserUUID())
                        && (this.getServerTimeStamp().equals(userLocation.getServerTimeStamp()))
                        && (this.getLatitude() == userLocation.getLatitude())
                        && (this.getLongitude() == userLocation.getLongitude())
                        && (this.getAltitude() == userLocation.getAltitude()));
        }
        // Any other type falls back to Object's identity comparison, which is false for a
        // different object.
        return super.equals(obj);
    }

    /**
     * Hashes the same fields that equals compares; adding 0.0 maps -0.0 to 0.0 so the hash agrees
     * with the == comparison of coordinates.
     */
    @Override
    public int hashCode() {
        return Objects.hash(this.getUserUUID(), this.getServerTimeStamp(),
                this.getLatitude() + 0.0, this.getLongitude() + 0.0, this.getAltitude() + 0.0);
    }

    public double getAltitude() {
        return mAltitude;
    }

    public List<TrackLocation> getHistoryData() {
        return mHistoryData;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * On first read a null zone is filled from the JVM default zone id and stored. Later reads
     * return that stored id even if the default changes.
     */
    public String getTimeZone() {
        if (Utils.isNull(mTimeZone)) {
            TimeZone now = TimeZone.getDefault();
            mTimeZone = now.getID();
        }
        return mTimeZone;
    }

    public UUID getUserUUID() {
        return mUserUUID;
    }

    public void setAltitude(double altitude) {
        this.mAltitude = altitude;
    }

    public void setHistoryData(List<TrackLocation> historyData) {
        this.mHistoryData = historyData;
    }

    public void setLatitude(double latitude) {
        this.mLatitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.mLongitude = longitude;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        this.mServerTimeStamp = serverTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public void setTimeZone(String timeZone) {
        this.mTimeZone = timeZone;
    }

    public void setUserUUID(UUID userUUID) {
        this.mUserUUID = userUUID;
    }

    /**
     * Copies only the local timestamp and the three coordinates. The user UUID, time zone, server
     * timestamp and history are not carried over.
     */
    public TrackLocation toTrackLocation() {
        TrackLocation trackLocation = new TrackLocation();
        trackLocation.setTimeStamp(this.getTimeStamp());
        trackLocation.setLongitude(this.getLongitude());
        trackLocation.setLatitude(this.getLatitude());
        trackLocation.setAltitude(this.getAltitude());
        return trackLocation;
    }
}
