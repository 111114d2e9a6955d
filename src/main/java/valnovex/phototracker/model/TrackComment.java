/*
 * Represents a comment on a track, identified by its own UUID and linked to a track and optionally
 * to a parent comment. It also carries a nesting level, author, text, translation, photo name,
 * position, time zone, and active and sync markers. Identity rests only on the UUID: equals,
 * hashCode and find all compare that alone. The photo name doubles as a flag, since setting it to
 * COMMENT_LOCATION marks the comment as a location comment.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.utils.Utils;

public class TrackComment {

	public final static String COMMENT_LOCATION = "COMMENT_LOCATION";

	private UUID mTrackUUID;
	private UUID mParentCommentUUID;
	private long mLevel = 0;
	private UUID mUUID;
	private User mUser;
	private Date mTimeStamp;
	private String mComment;
	private Translation mCommentTranslated;
	private String mPhotoName;
	private double mLatitude;
	private double mLongitude;
	private String mTimeZone;
	private Integer mActive;
	private Integer mSync;
	private Long mServerTimeStamp;

	/**
	 * A new comment gets a random UUID, so equals and hashCode work without further setup.
	 */
	public TrackComment() {
		this(UUID.randomUUID());
	}

	public TrackComment(UUID uuid) {
		mUUID = uuid;
	}

	/**
	 * Linear search that returns the first comment with the given UUID, or null when none matches.
	 * Every listed comment must have a non-null UUID, since equals is called on item.getUUID().
	 */
	public static TrackComment find(List<TrackComment> trackComments, UUID uuid) {
		for (TrackComment item : trackComments) {
			if (item.getUUID().equals(uuid)) {
				return item;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof TrackComment) && getUUID().equals(((TrackComment)o).getUUID());
	}

	@Override
	public int hashCode() {
		return getUUID().hashCode();
	}

	public Integer getActive() {
		return mActive;
	}

	public String getComment() {
		return mComment;
	}

	public Translation getCommentTranslated() {
		return mCommentTranslated;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public Long getLevel() {
		return mLevel;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public UUID getParentCommentUUID() {
		return mParentCommentUUID;
	}

	public String getPhotoName() {
		return mPhotoName;
	}

	public Long getServerTimeStamp() {
		return mServerTimeStamp;
	}

	public Integer getSync() {
		return mSync;
	}

	public Date getTimeStamp() {
		return mTimeStamp;
	}

	/**
	 * On the first read with no value set, fills in the device's default time zone ID and keeps
	 * it, so later reads return the same value even if the default changes.
	 */
	public String getTimeZone() {
		if (Utils.isNull(mTimeZone)) {
			mTimeZone = TimeZone.getDefault().getID();
		}
		return mTimeZone;
	}

	public UUID getTrackUUID() {
		return mTrackUUID;
	}

	public UUID getUUID() {
		return mUUID;
	}

	public User getUser() {
		return mUser;
	}

	public boolean isCommentLocation() {
		return !Utils.isNull(mPhotoName) && mPhotoName.equals(COMMENT_LOCATION);
	}

	/**
	 * True only when the sync marker equals DbSchema.SYNC; a null marker counts as not synced.
	 */
	public boolean isSynced() {
		return !Utils.isNull(mSync) && mSync.equals(DbSchema.SYNC);
	}

	public void setActive(Integer active) {
		mActive = active;
	}

	public void setComment(String comment) {
		mComment = comment;
	}

	public void setCommentLocationFlag() {
		mPhotoName = COMMENT_LOCATION;
	}

	public void setCommentTranslated(Translation commentTranslated) {
		mCommentTranslated = commentTranslated;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLevel(Long level) {
		mLevel = level;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public void setParentCommentUUID(UUID parentCommentUUID) {
		mParentCommentUUID = parentCommentUUID;
	}

	public void setPhotoName(String photoName) {
		mPhotoName = photoName;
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

	public void setTrackUUID(UUID trackID) {
		mTrackUUID = trackID;
	}

	public void setUUID(UUID UUID) {
		mUUID = UUID;
	}

	public void setUser(User user) {
		mUser = user;
	}
}
