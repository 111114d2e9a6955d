/*
 * Holds one track's identity, times, type, access, bounds and totals, along with its point, photo,
 * like and comment lists. Points are added with addTrackItem. recalculateTotals, recalcStartTime
 * and recalcEndTime then derive distance, climbs, bounds and times from those points, keeping
 * earlier values wherever the helpers or points give nothing. A null end time marks the track as
 * running, which controls recalcEndTime and the duration methods. Static helpers find or replace a
 * track by UUID in a list, and updatePhotoCloudFields merges upload results back onto this track's
 * photos.
 */
package valnovex.phototracker.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.DistanceUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.Utils;

/**
 * A recorded track: its points, photos, totals and the likes and comments it got. Stored in the
 * Tracks table and sent to the backend as Gson JSON, so field names are part of the stored form.
 */
public class Track implements UploadTrackPhotoSupport {

    /**
     * Values are stored in the track_type column; WALK (0) is the column default.
     */
    public enum TrackTypes {
        /**
         * Each number is the stored value, and declaration order is the menu order used by
         * fromIntegerMenuIndex, so changing either one changes stored data or the menu.
         */
        WALK_TRACK_TYPE(0),
        RUN_TRACK_TYPE(1),
        BIKE_TRACK_TYPE(2),
        SKI_TRACK_TYPE(3),
        CAR_TRACK_TYPE(4),
        TRAIN_TRACK_TYPE(5),
        OTHER_TRACK_TYPE(6);

        private final int value;
        TrackTypes(final int newValue) {
            value = newValue;
        }
        /**
         * Returned boxed, for database and JSON code that takes Integer.
         */
        public Integer getValue() { return value; }
        /**
         * An unknown or null value gives null.
         */
        public static TrackTypes fromInteger(Integer value) {
            // This check also lets the loop below unbox value without a NullPointerException.
            if (Utils.isNull(value)) {
                return null;
            }
            for (TrackTypes item : values()) {
                // Compares the stored numbers, not the ordinals: fromInteger(4) gives
                // CAR_TRACK_TYPE, and fromInteger(9) matches nothing and returns null.
                if (item.value == value) {
                    return item;
                }
            }
            return null;
        }
        /**
         * The track type menu lists the types in declaration order.
         */
        public static TrackTypes fromIntegerMenuIndex(int index) {
            // Uses position only; index 2 gives BIKE_TRACK_TYPE, and an index outside 0..6 throws
            // ArrayIndexOutOfBoundsException.
            return values()[index];
        }
    }

    /**
     * The identity used by findTrack, replaceTrack and getUUID; no setter exists, so it is fixed
     * once constructed.
     */
    private UUID mUUID;
    private UUID mUserUUID;
    /**
     * No setter is declared, so it stays null unless it is filled from outside these methods.
     */
    private User mUser;
    private Date mStartTime;
    private Date mEndTime;
    /**
     * Overwritten on every recalculateTotals call.
     */
    private double mDistance;
    private String mComment;
    private Translation mCommentTranslated;
    /**
     * Starts empty but can become null through setTrackData; addTrackItem and the readers check
     * for that.
     */
    private List<TrackLocation> mTrackData = new ArrayList<>();
    /**
     * Kept non-null by setPhotoFiles.
     */
    private List<TrackPhoto> mPhotoFiles = new ArrayList<>();
    private Date mTimeStamp;
    private Integer mSync;
    private Integer mActive;
    private Long mServerTimeStamp;
    /**
     * New tracks default to walking and public access.
     */
    private TrackTypes mTrackType = TrackTypes.WALK_TRACK_TYPE;
    private AccessTypes mAccessType = AccessTypes.PUBLIC_TYPE;
    /**
     * Filled lazily by getTimeZone when it is null.
     */
    private String mTimeZone;
    private double mTotalClimb;
    private double mTotalClimbUp;
    private double mTotalClimbDown;
    private double mMaxClimb;
    /**
     * The four bounds are set only when DistanceUtils.getTrackBounds returns a result; they start
     * at 0.
     */
    private double mSouthwest_latitude;
    private double mSouthwest_longitude;
    private double mNortheast_latitude;
    private double mNortheast_longitude;
    /**
     * Compared against DbSchema.ONLINE by isOnline; null counts as not online.
     */
    private Integer mOnline;
    /**
     * Only the likes setter turns null into an empty list; the comments and photo likes lists can
     * become null through their setters.
     */
    private List<TrackLike> mTrackLikes = new ArrayList<>();
    private List<TrackComment> mTrackComments = new ArrayList<>();
    private List<TrackPhotoLike> mTrackPhotoLikes = new ArrayList<>();

    public Track() {
        // A new track gets a random UUID; loaded tracks use the constructor that takes one.
        this(UUID.randomUUID());
    }

    public Track(UUID uuid) {
        mUUID = uuid;
    }

    /**
     * A null list or uuid gives null.
     */
    public static Track findTrack(List<Track> tracks, UUID uuid) {
        if (Utils.isNullVarArgs(tracks, uuid)) {
            return null;
        }
        // Null list entries are skipped, and the first track with the UUID wins.
        for (Track item : tracks) {
            if (!Utils.isNull(item) && uuid.equals(item.getUUID())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Puts the track in place of the list item with the same UUID; a track not in the list is
     * not added.
     */
    public static void replaceTrack(List<Track> tracks, Track track) {
        if (Utils.isNullVarArgs(tracks, track)) {
            return;
        }
        for (int i = 0; i < tracks.size(); i++) {
            // track.getUUID() is not null-checked, so a track without a UUID throws here when the
            // list has a non-null entry.
            if (!Utils.isNull(tracks.get(i)) && track.getUUID().equals(tracks.get(i).getUUID())) {
                // Only the first match is replaced; later duplicates stay as they were.
                tracks.set(i, track);
                return;
            }
        }
    }

    public static String getNewPhotoFileName() {
        // A fresh random UUID each call, so two calls never give the same name; it looks like
        // "IMG_<uuid>.jpg".
        return "IMG_" + UUID.randomUUID().toString() + ".jpg";
    }

    // region Track points and totals
    public void addTrackItem(TrackLocation trackLocation) {
        // Recreates the list after setTrackData(null), so appending never fails on a null list.
        if (Utils.isNull(mTrackData)) {
            mTrackData = new ArrayList<>();
        }
        mTrackData.add(trackLocation);
    }

    public TrackLocation getLastTrackItem() {
        if (ListUtils.isEmpty(mTrackData)) {
            return null;
        }
        // Null when there are no points or the list is null.
        return mTrackData.get(mTrackData.size() - 1);
    }

    public TrackLocation getPrevLastTrackItem() {
        // Needs at least two points; with three points this returns the one at index 1.
        if (Utils.isNull(mTrackData) || mTrackData.size() < 2) {
            return null;
        }
        return mTrackData.get(mTrackData.size() - 2);
    }

    /**
     * The south-west corner of the track bounds.
     */
    public TrackLocation getMinTrackLocation() {
        // Longitude is passed before latitude, the same order getMaxTrackLocation uses.
        return new TrackLocation(getSouthwest_longitude(), getSouthwest_latitude());
    }

    /**
     * The north-east corner of the track bounds.
     */
    public TrackLocation getMaxTrackLocation() {
        return new TrackLocation(getNortheast_longitude(), getNortheast_latitude());
    }

    /**
     * Distance, climbs and bounds from the track points. A track without points keeps its
     * bounds.
     */
    public void recalculateTotals() {
        // Distance and max climb are always overwritten, while climbs and bounds change only when
        // their helper returns a result.
        setDistance(DistanceUtils.getTrackDistance(this));
        DistanceUtils.TotalClimbs totalClimbs = DistanceUtils.getTrackTotalClimb(this);
        if (!Utils.isNull(totalClimbs)) {
            setTotalClimb(totalClimbs.mTotal);
            setTotalClimbUp(totalClimbs.mTotalUp);
            setTotalClimbDown(totalClimbs.mTotalDown);
        }
        setMaxClimb(DistanceUtils.getTrackMaxClimb(this));
        TrackBounds trackBounds = DistanceUtils.getTrackBounds(this);
        if (!Utils.isNull(trackBounds)) {
            setSouthwest_latitude(trackBounds.getSouthwest_latitude());
            setSouthwest_longitude(trackBounds.getSouthwest_longitude());
            setNortheast_latitude(trackBounds.getNortheast_latitude());
            setNortheast_longitude(trackBounds.getNortheast_longitude());
        }
    }

    /**
     * The start time becomes the time of the first point; without points it is kept.
     */
    public void recalcStartTime() {
        // A null or empty point list leaves the start time as it was.
        TrackLocation first = ListUtils.isEmpty(mTrackData) ? null : mTrackData.get(0);
        // A first point without a time stamp also leaves the start time unchanged.
        if (!Utils.isNull(first) && !Utils.isNull(first.getTimeStamp())) {
            setStartTime(first.getTimeStamp());
        }
    }

    /**
     * The end time of a finished track becomes the time of the last point. A running track keeps
     * no end time.
     */
    public void recalcEndTime() {
        TrackLocation last = getLastTrackItem();
        // Because running means a null end time, this only refreshes the end of a track that
        // already has one; it cannot finish a running track.
        if (!isRunning() && !Utils.isNull(last) && !Utils.isNull(last.getTimeStamp())) {
            setEndTime(last.getTimeStamp());
        }
    }

    public boolean isRunning() {
        // Only the end time decides this; the start time and point count play no part.
        return Utils.isNull(mEndTime);
    }
    // endregion

    // region Photos
    /**
     * Copies the cloud ids and links of the uploaded photos onto this track's photos with the
     * same file name.
     */
    public void updatePhotoCloudFields(List<TrackPhoto> uploadedPhotos) {
        // Returns without changes when either list is null.
        if (Utils.isNullVarArgs(uploadedPhotos, mPhotoFiles)) {
            return;
        }
        for (TrackPhoto uploaded : uploadedPhotos) {
            // Uploaded photos that have no counterpart in this track are skipped.
            TrackPhoto photo = TrackPhoto.findTrackPhoto(mPhotoFiles, uploaded);
            if (Utils.isNull(photo)) {
                continue;
            }
            // Every cloud field is copied, nulls included, so a missing value in the upload result
            // clears the one stored here.
            photo.setFlickrPhotoid(uploaded.getFlickrPhotoid());
            photo.setMailRUPhotoid(uploaded.getMailRUPhotoid());
            photo.setMailRUAlbumId(uploaded.getMailRUAlbumId());
            photo.setMailRUSrc(uploaded.getMailRUSrc());
            photo.setMailRUSrc_small(uploaded.getMailRUSrc_small());
            photo.setMailRUSrc_big(uploaded.getMailRUSrc_big());
            photo.setVKPhotoid(uploaded.getVKPhotoid());
            photo.setVKPhotos(uploaded.getVKPhotos());
            photo.setGooglePhotosPhotoid(uploaded.getGooglePhotosPhotoid());
            photo.setGooglePhotosShareToken(uploaded.getGooglePhotosShareToken());
        }
    }

    public TrackPhoto getFirstPhotoItem() {
        return ListUtils.isEmpty(mPhotoFiles) ? null : mPhotoFiles.get(0);
    }

    public TrackPhoto getLastPhotoItem() {
        // Null for an empty or null list, the same as getFirstPhotoItem.
        return ListUtils.isEmpty(mPhotoFiles) ? null : mPhotoFiles.get(mPhotoFiles.size() - 1);
    }

    public TrackPhoto getFirstMainPhotoItem() {
        if (Utils.isNull(mPhotoFiles)) {
            return null;
        }
        for (TrackPhoto item : mPhotoFiles) {
            // Boolean.TRUE.equals treats a null main flag as false; the first flagged photo in
            // list order wins.
            if (Boolean.TRUE.equals(item.isMainPhoto())) {
                return item;
            }
        }
        return null;
    }
    // endregion

    // region Likes and comments
    /**
     * Photo likes whose active flag is unset or active.
     */
    public List<TrackPhotoLike> getTrackActivePhotoLikes() {
        // Always a new list, so changing the result leaves the track's likes untouched.
        List<TrackPhotoLike> result = new ArrayList<>();
        if (Utils.isNull(mTrackPhotoLikes)) {
            return result;
        }
        for (TrackPhotoLike item : mTrackPhotoLikes) {
            // Likes with no active flag count as active.
            if (Utils.isNull(item.getActive()) || DbSchema.ACTIVE.equals(item.getActive())) {
                result.add(item);
            }
        }
        return result;
    }

    public List<TrackPhotoLike> getTrackActivePhotoLikes(String photoName) {
        List<TrackPhotoLike> result = new ArrayList<>();
        // Filters the active likes further by photo name; Utils.isEquals does the name comparison.
        for (TrackPhotoLike item : getTrackActivePhotoLikes()) {
            if (Utils.isEquals(photoName, item.getPhotoName())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Comments with the given photo name; a null name gives the comments on the track itself.
     */
    public List<TrackComment> getTrackComments(String photoName) {
        List<TrackComment> result = new ArrayList<>();
        if (Utils.isNull(mTrackComments)) {
            return result;
        }
        for (TrackComment item : mTrackComments) {
            // With a null photoName this picks the comments that carry no photo name.
            if (Utils.isEquals(photoName, item.getPhotoName())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Comments on photos: a photo name that is not the location mark.
     */
    public List<TrackComment> getTrackPhotoComments() {
        List<TrackComment> result = new ArrayList<>();
        if (Utils.isNull(mTrackComments)) {
            return result;
        }
        for (TrackComment item : mTrackComments) {
            // Excludes comments on the track itself (null name) and location comments.
            if (!Utils.isNull(item.getPhotoName()) && !item.isCommentLocation()) {
                result.add(item);
            }
        }
        return result;
    }

    public List<TrackComment> getTrackLocationComments() {
        // Location comments carry TrackComment.COMMENT_LOCATION as their photo name.
        return getTrackComments(TrackComment.COMMENT_LOCATION);
    }
    // endregion

    // region Formatting
    public String getStartDateFormatted() {
        return DateUtils.getShortDateFormatted(getStartTime());
    }

    public String getStartTimeFormatted() {
        return DateUtils.getTimeFormatted(getStartTime(), getTimeZone());
    }

    public String getStartTimeShortFormatted() {
        return DateUtils.getShortTimeFormatted(getStartTime(), getTimeZone());
    }

    public String getEndTimeShortFormatted() {
        return DateUtils.getShortTimeFormatted(getEndTime(), getTimeZone());
    }

    /**
     * Milliseconds from start to end; 0 while running or without a start.
     */
    private long getDurationTime() {
        // Returns 0 when either end is null, which covers a running track.
        if (Utils.isNullVarArgs(getStartTime(), getEndTime())) {
            return 0;
        }
        // A start at 10:00:00 and an end at 10:30:00 give 1,800,000.
        return getEndTime().getTime() - getStartTime().getTime();
    }

    /**
     * Milliseconds from start to end, or to now while the track is running.
     */
    public long getDurationTimeStillRunning() {
        if (Utils.isNull(getStartTime())) {
            return 0;
        }
        // While the track runs, the current time stands in for the end; a track started 90 s ago
        // gives about 90,000.
        Date end = isRunning() ? Calendar.getInstance().getTime() : getEndTime();
        return end.getTime() - getStartTime().getTime();
    }

    public String getDurationTimeFormatted() {
        // Shows zero while the track runs; live screens use getDurationTimeStillRunningFormatted.
        return DateUtils.getDurationFormatted(getDurationTime());
    }

    public String getDurationTimeShortFormatted() {
        return DateUtils.getShortDurationFormatted(getDurationTime());
    }

    public String getDurationTimeStillRunningFormatted() {
        return DateUtils.getDurationFormatted(getDurationTimeStillRunning());
    }
    // endregion

    // region Getters - Setters
    @Override
    public UUID getUUID() {
        return mUUID;
    }
    public UUID getUserUUID() {
        return mUserUUID;
    }
    public void setUserUUID(UUID userUUID) {
        mUserUUID = userUUID;
    }
    public User getUser() {
        return mUser;
    }
    @Override
    public Date getStartTime() {
        return mStartTime;
    }
    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }
    public Date getEndTime() {
        return mEndTime;
    }
    public void setEndTime(Date endTime) {
        mEndTime = endTime;
    }
    public double getDistance() {
        return mDistance;
    }
    public void setDistance(double distance) {
        mDistance = distance;
    }
    public String getComment() {
        return mComment;
    }
    public void setComment(String comment) {
        mComment = comment;
    }
    public Translation getCommentTranslated() {
        return mCommentTranslated;
    }
    public void setCommentTranslated(Translation commentTranslated) {
        mCommentTranslated = commentTranslated;
    }
    public List<TrackLocation> getTrackData() {
        return mTrackData;
    }
    public void setTrackData(List<TrackLocation> trackData) {
        // May store null; addTrackItem and the point readers handle that case.
        mTrackData = trackData;
    }
    @Override
    public List<TrackPhoto> getPhotoFiles() {
        return mPhotoFiles;
    }
    /**
     * A null list is kept as an empty one: callers copy the list without a check.
     */
    public void setPhotoFiles(List<TrackPhoto> photoFiles) {
        mPhotoFiles = Utils.isNull(photoFiles) ? new ArrayList<>() : photoFiles;
    }
    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
    public Integer getSync() {
        return mSync;
    }
    public void setSync(Integer sync) {
        mSync = sync;
    }
    @Override
    public Integer getActive() {
        return mActive;
    }
    public void setActive(Integer active) {
        mActive = active;
    }
    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }
    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }
    public TrackTypes getTrackType() {
        return mTrackType;
    }
    public void setTrackType(TrackTypes trackType) {
        mTrackType = trackType;
    }
    public AccessTypes getAccessType() {
        return mAccessType;
    }
    public void setAccessType(AccessTypes accessType) {
        mAccessType = accessType;
    }
    /**
     * A track without a time zone (as other models) takes the device's one.
     */
    public String getTimeZone() {
        if (Utils.isNull(mTimeZone)) {
            // Stores the device zone the first time it is read, so later reads stay the same even
            // if the device zone changes.
            mTimeZone = TimeZone.getDefault().getID();
        }
        return mTimeZone;
    }
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }
    public double getTotalClimb() {
        return mTotalClimb;
    }
    public void setTotalClimb(double totalClimb) {
        mTotalClimb = totalClimb;
    }
    public double getTotalClimbUp() {
        return mTotalClimbUp;
    }
    public void setTotalClimbUp(double totalClimbUp) {
        mTotalClimbUp = totalClimbUp;
    }
    public double getTotalClimbDown() {
        return mTotalClimbDown;
    }
    public void setTotalClimbDown(double totalClimbDown) {
        mTotalClimbDown = totalClimbDown;
    }
    public double getMaxClimb() {
        return mMaxClimb;
    }
    public void setMaxClimb(double maxClimb) {
        mMaxClimb = maxClimb;
    }
    public double getSouthwest_latitude() {
        return mSouthwest_latitude;
    }
    public void setSouthwest_latitude(double southwest_latitude) {
        mSouthwest_latitude = southwest_latitude;
    }
    public double getSouthwest_longitude() {
        return mSouthwest_longitude;
    }
    public void setSouthwest_longitude(double southwest_longitude) {
        mSouthwest_longitude = southwest_longitude;
    }
    public double getNortheast_latitude() {
        return mNortheast_latitude;
    }
    public void setNortheast_latitude(double northeast_latitude) {
        mNortheast_latitude = northeast_latitude;
    }
    public double getNortheast_longitude() {
        return mNortheast_longitude;
    }
    public void setNortheast_longitude(double northeast_longitude) {
        mNortheast_longitude = northeast_longitude;
    }
    public Integer getOnline() {
        return mOnline;
    }
    public void setOnline(Integer online) {
        mOnline = online;
    }
    public boolean isOnline() {
        // Integer.equals is false for a null mOnline, so a track with no online value is not
        // online.
        return Integer.valueOf(DbSchema.ONLINE).equals(mOnline);
    }
    public List<TrackLike> getTrackLikes() {
        return mTrackLikes;
    }
    public void setTrackLikes(List<TrackLike> trackLikes) {
        // Null becomes an empty list, so getTrackLikes never returns null after this setter.
        mTrackLikes = Utils.isNull(trackLikes) ? new ArrayList<>() : trackLikes;
    }
    public List<TrackComment> getTrackComments() {
        return mTrackComments;
    }
    public void setTrackComments(List<TrackComment> trackComments) {
        // Unlike the likes setter, this keeps null; getTrackComments(String) and
        // getTrackPhotoComments check for it.
        mTrackComments = trackComments;
    }
    public List<TrackPhotoLike> getTrackPhotoLikes() {
        return mTrackPhotoLikes;
    }
    public void setTrackPhotoLikes(List<TrackPhotoLike> trackPhotoLikes) {
        // Keeps null as given; getTrackActivePhotoLikes returns an empty list in that case.
        mTrackPhotoLikes = trackPhotoLikes;
    }
    // endregion
}
