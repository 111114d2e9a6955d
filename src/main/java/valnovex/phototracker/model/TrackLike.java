/*
 * Records one user's like of a track: the track UUID, the user, a local time stamp, an active
 * marker and a server time stamp. All of these are set and read through plain accessors, with no
 * checks or defaults.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.UUID;

public class TrackLike {

	private UUID mTrackUUID;
	private User mUser;
	private Date mTimeStamp;
	private Integer mActive;
	private Long mServerTimeStamp;

	public Integer getActive() {
		return mActive;
	}

	public Long getServerTimeStamp() {
		return mServerTimeStamp;
	}

	public Date getTimeStamp() {
		return mTimeStamp;
	}

	public UUID getTrackUUID() {
		return mTrackUUID;
	}

	public User getUser() {
		return mUser;
	}

	public void setActive(Integer active) {
		mActive = active;
	}

	public void setServerTimeStamp(Long serverTimeStamp) {
		mServerTimeStamp = serverTimeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		mTimeStamp = timeStamp;
	}

	public void setTrackUUID(UUID trackUUID) {
		mTrackUUID = trackUUID;
	}

	public void setUser(User user) {
		mUser = user;
	}

}
