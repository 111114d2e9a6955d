/*
 * Rebuilds a Track from the current row of a tracks cursor. Plain columns are copied across, while
 * comment_translated, track_data and photo_files hold JSON that is decoded with the app-wide Gson.
 * The optional status and type columns go through helpers that take a fallback value: not synced,
 * active, server time 0, walk type, public access and offline. track_data is decoded only when the
 * projection contains it. Otherwise the track's location list is left unset.
 */
package valnovex.phototracker.database.tracks;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.utils.Utils;

public class TrackCursorWrapper extends BaseCursorWrapper
{

	public TrackCursorWrapper(Cursor cursor)
	{
		super(cursor);
	}

	private ArrayList<TrackPhoto> parsePhotoFilesJSON(String json)
	{
		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<ArrayList<TrackPhoto>>(){}.getType();
		return gson.fromJson(json, type);
	}

	private ArrayList<TrackLocation> parseTrackDataJSON(String json)
	{
		Gson gson = new GsonBuilder().create();
		Type type = new TypeToken<ArrayList<TrackLocation>>(){}.getType();
		return gson.fromJson(json, type);
	}

	@Override
	public Object getObject()
	{
		// The uuid column must hold a valid UUID string, or UUID.fromString throws. user_uuid, by
		// contrast, may be NULL.
		Track track = new Track(UUID.fromString(getString(getColumnIndex("uuid"))));

		String uuid = getString(getColumnIndex("user_uuid"));

		track.setUserUUID(Utils.isNull(uuid) ? null : UUID.fromString(uuid));
		// Unlike end_time, start_time always produces a Date, built from the raw long value in the
		// column.
		track.setStartTime(new Date(getLong(getColumnIndex("start_time"))));
		track.setEndTime(getDateNull("end_time"));
		track.setDistance(getDouble(getColumnIndex("distance")));
		track.setComment(getString(getColumnIndex("comment")));
		track.setCommentTranslated(AppGson.get().fromJsonNoException(getString(getColumnIndex("comment_translated")), Translation.class));

		// track data column may be absent from the query projection
		int trackDataIndx = getColumnIndex("track_data");
		// getColumnIndex returns -1 when track_data is not in the projection.
		if (trackDataIndx != -1)
		{
			String trackDataJSON = getString(trackDataIndx);
			Type type = new TypeToken<ArrayList<TrackLocation>>()
			{
			}.getType();
			// Gson returns null for a null JSON string, so a NULL track_data column leaves the
			// track data null.
			List<TrackLocation> trackData = AppGson.get().getGson().fromJson(trackDataJSON, type);
			track.setTrackData(trackData);
		}

		String photoFiles = getString(getColumnIndex("photo_files"));
		Type type = new TypeToken<ArrayList<TrackPhoto>>()
		{
		}.getType();
		List<TrackPhoto> photos = AppGson.get().getGson().fromJson(photoFiles, type);
		// The decoded photo list passes through TrackPhoto.processOldVKPhotos before it is
		// attached to the track.
		TrackPhoto.processOldVKPhotos(photos);
		track.setPhotoFiles(photos);

		track.setTimeStamp(getDateNull("time_stamp"));

		track.setSync(getIntegerDefault("sync", DbSchema.NOT_SYNC));

		track.setActive(getIntegerDefault("active", DbSchema.ACTIVE));

		track.setServerTimeStamp(getLongDefault("server_time_stamp", 0L));

		track.setTrackType(Track.TrackTypes.fromInteger(getIntegerDefault("track_type", Track.TrackTypes.WALK_TRACK_TYPE.getValue())));

		track.setAccessType(AccessTypes.fromInteger(getIntegerDefault("access_type", AccessTypes.PUBLIC_TYPE.getValue())));

		track.setTimeZone(getString(getColumnIndex("time_zone")));

		track.setTotalClimb(getDouble(getColumnIndex("total_climb")));
		track.setTotalClimbUp(getDouble(getColumnIndex("total_climb_up")));
		track.setTotalClimbDown(getDouble(getColumnIndex("total_climb_down")));

		track.setSouthwest_latitude(getDouble(getColumnIndex("southwest_latitude")));
		track.setSouthwest_longitude(getDouble(getColumnIndex("southwest_longitude")));
		track.setNortheast_latitude(getDouble(getColumnIndex("northeast_latitude")));
		track.setNortheast_longitude(getDouble(getColumnIndex("northeast_longitude")));

		track.setOnline(getIntegerDefault("online", DbSchema.OFFLINE));

		track.setMaxClimb(getDouble(getColumnIndex("max_climb")));

		return track;
	}

	/**
	 * This reads server_time_stamp as a nullable Date, whereas getObject reads the same column as
	 * a long that defaults to 0.
	 */
	public Date getServerTimeStamp()
	{
		return getDateNull("server_time_stamp");
	}

}
