/*
 * Reads a Track from the current cursor row and decodes the JSON columns track_data and
 * photo_files into lists with Gson. getTrack uses the shared PhotoTrackerGson instance and also
 * reads the bounding box, total climb and online columns. getTrackOld builds a default Gson per
 * call, reads fewer columns, and takes server_time_stamp with no fallback. Columns that may be
 * absent are read through getIntegerDefault and getLongDefault, with the fallback passed in.
 */
package valnovex.phototracker.database;

import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.gson.PhotoTrackerGson;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.Utils;

public class TrackCursorWrapper extends BaseCursorWrapper{

    public TrackCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    public Track getTrack() {
        // uuid must be present; UUID.fromString throws on null.
        String uuidString = getString(getColumnIndex("uuid"));
        Track track = new Track(UUID.fromString(uuidString));
        String userUuidString = getString(getColumnIndex("user_uuid"));
        // A null user_uuid yields a track with no owner, which PhotoLikeDbHelper's count treats as
        // matching every user.
        track.setUserUUID(Utils.isNull(userUuidString) ? null : UUID.fromString(userUuidString));
        // start_time is stored as epoch milliseconds and read without a null check, unlike
        // end_time.
        track.setStartTime(new Date(getLong(getColumnIndex("start_time"))));
        track.setEndTime(getDateNull("end_time"));
        track.setDistance(getDouble(getColumnIndex("distance")));
        track.setComment(getString(getColumnIndex("comment")));
        // to be backward compatible
        int index = getColumnIndex("track_data");
        // getColumnIndex returns -1 when the result has no track_data column, and in that case the
        // track's data is left unset.
        if(index!=-1) {
            String trackDataJSON = getString(index);
            // Gson returns null for a null JSON string, so a NULL column gives a null list rather
            // than an empty one.
            List<TrackLocation> trackLocations = PhotoTrackerGson.get().getGson().fromJson(trackDataJSON, new TypeToken<ArrayList<TrackLocation>>() {
            }.getType());
            track.setTrackData(trackLocations);
        }
        String photoFilesJSON = getString(getColumnIndex("photo_files"));
        List<TrackPhoto> photoFiles = PhotoTrackerGson.get().getGson().fromJson(photoFilesJSON, new TypeToken<ArrayList<TrackPhoto>>() {}.getType());
        track.setPhotoFiles(photoFiles);
        track.setTimeStamp(getDateNull("time_stamp"));
        // The fallbacks are: sync 0, active 1, walk track type and public access. Each value
        // passed is the one getIntegerDefault or getLongDefault falls back to.
        track.setSync(getIntegerDefault("sync", 0));
        track.setActive(getIntegerDefault("active", 1));
        track.setServerTimeStamp(getLongDefault("server_time_stamp", 0L));
        track.setTrackType(Track.TrackTypes.fromInteger(getIntegerDefault("track_type", Track.TrackTypes.WALK_TRACK_TYPE.getValue())));
        track.setAccessType(Track.AccessTypes.fromInteger(getIntegerDefault("access_type", Track.AccessTypes.PUBLIC_TYPE.getValue())));
        track.setTimeZone(getString(getColumnIndex("time_zone")));
        track.setTotalClimb(getDouble(getColumnIndex("total_climb")));
        track.setSouthwest_latitude(getDouble(getColumnIndex("southwest_latitude")));
        track.setSouthwest_longitude(getDouble(getColumnIndex("southwest_longitude")));
        track.setNortheast_latitude(getDouble(getColumnIndex("northeast_latitude")));
        track.setNortheast_longitude(getDouble(getColumnIndex("northeast_longitude")));
        // The online flag falls back to DbSchema.OFFLINE.
        track.setOnline(getIntegerDefault("online", DbSchema.OFFLINE));
        return track;
    }


    /**
     * Differs from getTrack in two ways. It parses with a fresh default Gson rather than
     * PhotoTrackerGson. It also leaves total climb, the bounding box and online unset.
     */
    public Track getTrackOld() {
        String uuidString = getString(getColumnIndex("uuid"));
        Track track = new Track(UUID.fromString(uuidString));
        String userUuidString = getString(getColumnIndex("user_uuid"));
        track.setUserUUID(Utils.isNull(userUuidString) ? null : UUID.fromString(userUuidString));
        track.setStartTime(new Date(getLong(getColumnIndex("start_time"))));
        track.setEndTime(getDateNull("end_time"));
        track.setDistance(getDouble(getColumnIndex("distance")));
        track.setComment(getString(getColumnIndex("comment")));
        // to be backward compatible
        int index = getColumnIndex("track_data");
        if(index!=-1) {
            track.setTrackData(parseTrackDataJSON(getString(index)));
        }
        track.setPhotoFiles(parsePhotoFilesJSON(getString(getColumnIndex("photo_files"))));
        track.setTimeStamp(getDateNull("time_stamp"));
        track.setSync(getIntegerDefault("sync", 0));
        track.setActive(getIntegerDefault("active", 1));
        // Read with plain getLong and no fallback, unlike getTrack's getLongDefault.
        track.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        track.setTrackType(Track.TrackTypes.fromInteger(getIntegerDefault("track_type", Track.TrackTypes.WALK_TRACK_TYPE.getValue())));
        track.setAccessType(Track.AccessTypes.fromInteger(getIntegerDefault("access_type", Track.AccessTypes.PUBLIC_TYPE.getValue())));
        track.setTimeZone(getString(getColumnIndex("time_zone")));
        return track;
    }


    /**
     * Reads the same server_time_stamp column as a nullable Date; getTrack reads it as a long.
     */
    public Date getServerTimeStamp() {
        return getDateNull("server_time_stamp");
    }

    /**
     * Each call builds a default Gson, so any settings in PhotoTrackerGson do not apply here.
     */
    private ArrayList<TrackLocation> parseTrackDataJSON(String value) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(value, new TypeToken<ArrayList<TrackLocation>>() {}.getType());
    }

    private ArrayList<TrackPhoto> parsePhotoFilesJSON(String value) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(value, new TypeToken<ArrayList<TrackPhoto>>() {}.getType());
    }
}
