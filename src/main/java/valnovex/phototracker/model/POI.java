/*
 * Models a user's point of interest: its location, description, access level, photos, sync state,
 * timestamps and owner. A new POI starts public, with a creation time of now and an empty photo
 * list. For the upload interface it exposes its UUID, photos, active flag, and its creation time
 * as the start time. findPOI and getMainPhoto pick single items out of lists.
 */
package valnovex.phototracker.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

public class POI implements UploadTrackPhotoSupport {

    private UUID mUUID;
    private Date mCreateTime;
    private Date mTimeStamp;
    private String mTimeZone;
    private double mLongitude;
    private double mLatitude;
    private UUID mUserUUID;
    private User mUser;
    private AccessTypes mAccessType;
    private List<TrackPhoto> mPhotoFiles;
    private String mDescription;
    private Integer mActive;
    private Integer mSync;
    private Long mServerTimeStamp;

    /**
     * Returns the first POI with a matching UUID, skipping null items and items without a UUID; a
     * null list gives null, and a null uuid never matches.
     */
    public static POI findPOI(List<POI> list, UUID uuid) {
        if (Utils.isNull(list)) {
            return null;
        }
        for (POI item : list) {
            if (Utils.isNull(item)) {
                continue;
            }
            if (Utils.isNull(item.getUUID())) {
                continue;
            }
            if (item.getUUID().equals(uuid)) {
                return item;
            }
        }
        return null;
    }

    public POI() {
        this(UUID.randomUUID());
    }

    /**
     * The photo list starts as an empty ArrayList, so callers can add to getPhotoFiles() right
     * away.
     */
    public POI(UUID uuid) {
        mUUID = uuid;
        mCreateTime = new Date();
        mAccessType = AccessTypes.PUBLIC_TYPE;
        mPhotoFiles = new ArrayList<>();
    }

    public AccessTypes getAccessType() { return mAccessType; }
    @Override
    public Integer getActive() {
        return mActive;
    }
    public Date getCreateTime() { return mCreateTime; }
    /**
     * Date and time are formatted separately, and only the time uses the stored time zone. That
     * zone stays null unless setTimeZone was called, because this getter fills in no default.
     */
    public String getCreateTimeFormatted() {
        return DateUtils.getShortDateFormatted( getCreateTime() ) + " " + DateUtils.getShortTimeFormatted( getCreateTime(), getTimeZone() );
    }
    public String getDescription() {
        return mDescription;
    }
    public double getLatitude() {
        return mLatitude;
    }
    public double getLongitude() {
        return mLongitude;
    }
    /**
     * Returns the first photo flagged as main. If none is flagged it returns the first photo in
     * the list, and null when there are no photos.
     */
    public TrackPhoto getMainPhoto() {
        if (ListUtils.isEmpty(getPhotoFiles())) {
            return null;
        }
        for(TrackPhoto item : getPhotoFiles()) {
            if (item.isMainPhoto()) {
                return item;
            }
        }
        return ListUtils.getFirst( getPhotoFiles() );
    }
    @Override
    public List<TrackPhoto> getPhotoFiles() { return mPhotoFiles; }
    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }
    /**
     * The upload interface asks for a start time; a POI has only its creation time, so that is
     * returned.
     */
    @Override
    public Date getStartTime() {
        return getCreateTime();
    }
    public Integer getSync() {
        return mSync;
    }
    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public String getTimeStampFormatted() {
        return DateUtils.getDateFormatted( getTimeStamp() );
    }
    public String getTimeZone() {
        return mTimeZone;
    }
    /**
     * Builds a new TrackLocation from the stored coordinates on each call, so changing the
     * returned object does not move the POI.
     */
    public TrackLocation getTrackLocation() {
        return new TrackLocation(mLongitude, mLatitude);
    }
    @Override
    public UUID getUUID() {
        return mUUID;
    }
    public User getUser() {
        return mUser;
    }
    public UUID getUserUUID() {
        return mUserUUID;
    }
    public void setAccessType(AccessTypes accessType) {
        mAccessType = accessType;
    }
    public void setActive(Integer active) {
        mActive = active;
    }
    public void setCreateTime(Date date) { mCreateTime = date; }
    public void setDescription(String description) {
        mDescription = description;
    }
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }
    public void setPhotoFiles(List<TrackPhoto> photoFiles) {
        mPhotoFiles = photoFiles;
    }
    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }
    public void setSync(Integer sync) {
        mSync = sync;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }
    /**
     * A null location is ignored and the previous coordinates stay.
     */
    public void setTrackLocation(TrackLocation trackLocation) {
        if (Utils.isNull(trackLocation)) {
            return;
        }
        mLatitude = trackLocation.getLatitude();
        mLongitude = trackLocation.getLongitude();
    }
    public void setUUID(UUID uuid) { mUUID = uuid; }
    public void setUser(User user) {
        mUser = user;
    }
    public void setUserUUID(UUID userUUID) {
        mUserUUID = userUUID;
    }

}
