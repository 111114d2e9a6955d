/*
 * Deprecated plain holder that ties a piece of track data, kept as a string, to a track UUID and
 * an index. It has only getters and setters, with no logic of its own.
 */
package valnovex.phototracker.model;

import java.util.UUID;

@Deprecated
public class TrackData {

	private UUID mTrackUUID;
	private Integer mTrackIndex;
	private String mTrackData;

	public String getTrackData() {
		return mTrackData;
	}

	public Integer getTrackIndex() {
		return mTrackIndex;
	}

	public UUID getTrackUUID() {
		return mTrackUUID;
	}

	public void setTrackData(String value) {
		mTrackData = value;
	}

	public void setTrackIndex(Integer value) {
		mTrackIndex = value;
	}

	public void setTrackUUID(UUID value) {
		mTrackUUID = value;
	}

}
