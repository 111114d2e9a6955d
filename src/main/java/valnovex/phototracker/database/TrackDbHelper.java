/*
 * Stores Track objects as rows of the "Tracks" table in the operation database from
 * DbSchemaHelper, and reads them back. getContentValues writes each track as column values, with
 * its location list and photo list serialized to JSON through Gson. The public write methods set
 * the sync flag: 0 marks a local change still to be uploaded and 1 marks a row that already
 * matches the server. They then call insertDb or updateDb, which set time_stamp to the current
 * time. Reads build where clauses from small string helpers, mostly scoped to the user from
 * CurrentUser, and map rows through TrackCursorWrapper. Likes, comments and photo likes are kept
 * by other helpers and attached after the row is read.
 */
package valnovex.phototracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.Settings;
import valnovex.phototracker.gson.PhotoTrackerGson;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackDbHelper {

    private static final String TAG = "TrackDbHelper";

    /**
     * Created lazily by get and then returned to every caller.
     */
    private static TrackDbHelper trackDbHelper;
    /**
     * Keeps the application context rather than the caller's, because the single instance outlives
     * any Activity that first asked for it.
     */
    private Context mContext;

    /**
     * Only the first call's context is used; later calls ignore their argument and return the same
     * instance.
     */
    public static TrackDbHelper get(Context context) {
        if (trackDbHelper == null) {
            trackDbHelper = new TrackDbHelper(context);
        }
        return trackDbHelper;
    }

    private TrackDbHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null for a null track. uuid, start time, track data, photo files, track type and
     * access type are dereferenced unchecked, so they must be non-null. user_uuid, end_time and
     * time_stamp become SQL NULL when absent. Dates are stored as epoch milliseconds.
     */
    private static ContentValues getContentValues(Track track) {
        ContentValues values = null;
        if (!Utils.isNull(track)) {
            values = new ContentValues();
            values.put("uuid", track.getUUID().toString());
            values.put("user_uuid", Utils.isNull(track.getUserUUID()) ? null : track.getUserUUID().toString());
            values.put("start_time", track.getStartTime().getTime());
            values.put("end_time", Utils.isNull(track.getEndTime()) ? null : track.getEndTime().getTime());
            values.put("distance", track.getDistance());
            values.put("comment", track.getComment());
            // Copying into an ArrayList matches the TypeToken's declared type, so Gson serializes
            // the elements as TrackLocation; readTrackData parses them back with the same type.
            ArrayList<TrackLocation> trackLocations = new ArrayList<>(track.getTrackData());
            String trackData = PhotoTrackerGson.get().getGson().toJson(trackLocations, new TypeToken<ArrayList<TrackLocation>>(){}.getType());
            values.put("track_data", trackData);
            ArrayList<TrackPhoto> photos = new ArrayList<>(track.getPhotoFiles());
            String photoFiles = PhotoTrackerGson.get().getGson().toJson(photos, new TypeToken<ArrayList<TrackPhoto>>(){}.getType());
            values.put("photo_files", photoFiles);
            // insertDb, updateDb and delete set the time stamp just before calling this, so on
            // those paths the column is filled.
            values.put("time_stamp", !Utils.isNull(track.getTimeStamp()) ? track.getTimeStamp().getTime() : null);
            values.put("sync", track.getSync());
            values.put("active", track.getActive());
            values.put("server_time_stamp", track.getServerTimeStamp());
            values.put("track_type", track.getTrackType().getValue());
            values.put("access_type", track.getAccessType().getValue());
            values.put("time_zone", track.getTimeZone());
            values.put("total_climb", track.getTotalClimb());
            values.put("southwest_latitude", track.getSouthwest_latitude());
            values.put("southwest_longitude", track.getSouthwest_longitude());
            values.put("northeast_latitude", track.getNortheast_latitude());
            values.put("northeast_longitude", track.getNortheast_longitude());
            values.put("online", track.getOnline());
        }
        return values;
    }

    /**
     * Sets sync to 0 on the caller's object, so getNotSyncTracks and getNotSyncedTracksCount
     * include the new row until it is stored again with insertSynced or updateSynced.
     */
    public void insert(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setSync(0);
        insertDb(track);
    }

    /**
     * Used for rows that already match the server: sync=1 keeps them out of the not-synced
     * queries.
     */
    public void insertSynced(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setSync(1);
        insertDb(track);
    }


    /**
     * Rewrites every column of the row with the same uuid and sets sync to 0 so the change is
     * uploaded later.
     */
    public void update(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setSync(0);
        updateDb(track);
    }

    /**
     * Updates the row first, then replaces the track's likes, comments and photo likes with the
     * lists the object carries.
     */
    public void updateLiveTrack(Track track) {
        update(track);
        updateTrackAdditionalInfo(track);
    }

    /**
     * For each of the three kinds, deletes every entry the other helper currently returns for this
     * track, then inserts the object's list. A null new list still deletes the old entries, so the
     * track ends up with none of that kind.
     */
    public void updateTrackAdditionalInfo(Track track) {

        List<TrackLike> currentTrackLikes = LikeDbHelper.get(mContext).getLikes(track.getUUID());
        List<TrackLike> newTrackLikes = track.getTrackLikes();
        if (! Utils.isNull(currentTrackLikes)) {
            for (TrackLike curLike: currentTrackLikes) {
                LikeDbHelper.get(mContext).delete(curLike);
            }
        }
        if (! Utils.isNull(newTrackLikes)) {
            for (TrackLike newLike: newTrackLikes) {
                LikeDbHelper.get(mContext).insert(newLike);
            }
        }

        List<TrackComment> currentTrackComments = CommentDbHelper.get(mContext).getComments(track.getUUID());
        List<TrackComment> newTrackComments = track.getTrackComments();
        if (! Utils.isNull(currentTrackComments)) {
            for (TrackComment curCom: currentTrackComments) {
                CommentDbHelper.get(mContext).delete(curCom);
            }
        }
        if (! Utils.isNull(newTrackComments)) {
            for (TrackComment newCom: newTrackComments) {
                CommentDbHelper.get(mContext).insert(newCom);
            }
        }

        List<TrackPhotoLike> currentTrackPhotoLikes = PhotoLikeDbHelper.get(mContext).getPhotoLikes(track.getUUID());
        List<TrackPhotoLike> newTrackPhotoLikes = track.getTrackPhotoLikes();
        if (! Utils.isNull(currentTrackPhotoLikes)) {
            for (TrackPhotoLike curLike: currentTrackPhotoLikes) {
                PhotoLikeDbHelper.get(mContext).delete(curLike);
            }
        }
        if (! Utils.isNull(newTrackPhotoLikes)) {
            for (TrackPhotoLike newLike: newTrackPhotoLikes) {
                PhotoLikeDbHelper.get(mContext).insert(newLike);
            }
        }

    }

    /**
     * Like update, but sets sync to 1, so the stored row counts as already matching the server.
     */
    public void updateSynced(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setSync(1);
        updateDb(track);
    }


    /**
     * Sets the object's time stamp before it is turned into column values, so the stored
     * time_stamp is the moment of this insert. The null column hack is null, so values must hold
     * at least one column, which getContentValues always gives for a non-null track.
     */
    private void insertDb(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setTimeStamp(Calendar.getInstance().getTime());
        ContentValues values = getContentValues(track);
        DbSchemaHelper.get(mContext).getOperationDatabase().insert("Tracks", null, values);
    }

    /**
     * Matches on uuid only. If no row has that uuid nothing is written, and no row is inserted in
     * its place.
     */
    private void updateDb(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setTimeStamp(Calendar.getInstance().getTime());
        String where_clause = "uuid =?";
        String track_uuid = track.getUUID().toString();
        ContentValues values = getContentValues(track);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Tracks", values, where_clause, new String[]{track_uuid});
    }

    /**
     * Soft delete: active=0 hides the row from every query that uses getActiveWhereClause. sync=0
     * makes the deletion part of the next upload, while the row itself stays in the table.
     */
    public void delete(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        track.setActive(0);
        track.setSync(0);
        track.setTimeStamp(Calendar.getInstance().getTime());
        String where_clause = "uuid =?";
        String track_uuid = track.getUUID().toString();
        ContentValues values = getContentValues(track);
        DbSchemaHelper.get(mContext).getOperationDatabase().update("Tracks", values, where_clause, new String[]{track_uuid});
    }

    /**
     * Removes the row for good and leaves sync untouched. The track's likes and comments, kept by
     * other helpers, are not removed here.
     */
    public void deleteReal(Track track) {
        if (Utils.isNull(track)) {
            return;
        }
        String where_clause = "uuid=?";
        String track_uuid = track.getUUID().toString();
        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Tracks",where_clause,new String[]{track_uuid});
    }

    /**
     * LIGHT reads the getLightColumnsList columns, which leave out track_data. FULL passes a null
     * column list, which SQLite treats as all columns.
     */
    enum LoadTypes { LIGHT, FULL }

    private TrackCursorWrapper query(String whereClause, String[] whereArgs, LoadTypes loadType) {
        String[] columnsList = loadType == LoadTypes.LIGHT ? getLightColumnsList() : null;
        return query(columnsList, whereClause, whereArgs);
    }

    /**
     * Results are always newest start first. getNotEndedTrack and getLastNotVeryOldTrack rely on
     * this, because they look only at the first row.
     */
    private TrackCursorWrapper query(String [] columnsList, String whereClause, String[] whereArgs) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().query(
                "Tracks",
                columnsList,
                whereClause,
                whereArgs,
                null,
                null,
                "start_time desc"
        );
        return new TrackCursorWrapper(cursor);
    }

    /**
     * The ordering is whatever the given SQL says, since no order is added here.
     */
    private TrackCursorWrapper rawQuery(String sql, String[] whereArgs) {
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(sql, whereArgs);
        return new TrackCursorWrapper(cursor);
    }

    // Public
    private String getActiveAndPublicWhereClause() {
        // The access type value is written into the SQL as a literal, so the clause needs no bind
        // argument. A NULL active counts as active, as in getActiveWhereClause.
        return "((active = 1 OR active is null ) AND access_type=" + Track.AccessTypes.PUBLIC_TYPE.getValue() + ")";
    }

    /**
     * The result is the online tracks followed by the offline ones, each group newest first. With
     * no current user, only rows whose user_uuid is NULL are read. Otherwise the user's own rows
     * and rows with a NULL user_uuid are read, with the user's UUID bound to the single
     * placeholder. Likes and comments are loaded for every track.
     */
    public List<Track> getTracks() {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) {
            return ListUtils.concat(getTracksWithWhereClause(getLightColumnsList(), getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause() + " AND " + getOnlineWhereClause(), null, true),
                    getTracksWithWhereClause(getLightColumnsList(), getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause() + " AND " + getOfflineWhereClause(), null, true));
        } else {
            return ListUtils.concat(getTracksWithWhereClause(getLightColumnsList(), getUserWhereClause() + " AND " + getActiveWhereClause() + " AND " + getOnlineWhereClause(),
                    new String[]{!Utils.isNull(user.getUUID()) ? user.getUUID().toString() : null}, true),
                    getTracksWithWhereClause(getLightColumnsList(), getUserWhereClause() + " AND " + getActiveWhereClause() + " AND " + getOfflineWhereClause(),
                            new String[]{!Utils.isNull(user.getUUID()) ? user.getUUID().toString() : null}, true));
        }
    }

    /**
     * Counts active tracks in the same scope as getTracks, whether online or offline. Any
     * exception is logged and default_value is returned.
     */
    public long getTracksCount(long default_value) {
        long trackCount = default_value;
        User user = CurrentUser.get(mContext).getCurrentUser();
        try {
            if (Utils.isNull(user)) {
                trackCount = DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks",
                        getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause());
            } else {
                trackCount = DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks",
                        getActiveWhereClause() + " AND " + getUserWhereClause(), new String[] {user.getUUID().toString()});
            }
        } catch (Exception e) {
            Log.e(TAG, "getTracksCount error occurred, returned def value. " + e.toString());
        }
        return trackCount;
    }

    /**
     * Returns null when nobody is signed in. With userUUID set, it returns that user's active
     * public tracks. Otherwise it returns those of the current user and of their active friends,
     * with the current UUID bound twice for the two placeholders. In both cases online tracks come
     * before offline ones.
     */
    public List<Track> getFeedTracks(UUID userUUID) {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) {
            return null;
        }
        if (!Utils.isNull(userUUID)) {
            return ListUtils.concat(getTracksWithWhereClause(getLightColumnsList(), getActiveAndPublicWhereClause() + " AND user_uuid= ?  AND " + getOnlineWhereClause(), new String[]{userUUID.toString()}, true),
                    getTracksWithWhereClause(getLightColumnsList(), getActiveAndPublicWhereClause() + " AND user_uuid= ?  AND " + getOfflineWhereClause(), new String[]{userUUID.toString()}, true));
        } else {
            return ListUtils.concat(getTracksWithWhereClause(getLightColumnsList(), getActiveAndPublicWhereClause() + " AND " + getUserAndFriendsWhereClause() + " AND " + getOnlineWhereClause(),
                    new String[]{user.getUUID().toString(),user.getUUID().toString()}, true),
                    getTracksWithWhereClause(getLightColumnsList(), getActiveAndPublicWhereClause() + " AND " + getUserAndFriendsWhereClause() + " AND " + getOfflineWhereClause(),
                            new String[]{user.getUUID().toString(),user.getUUID().toString()}, true));
        }
    }

    /**
     * Counts with the same filter as the friends branch of getFeedTracks. With no current user it
     * returns 0, not default_value; after a failed query it returns default_value.
     */
    public long getFeedCount(long default_value) {
        long trackCount = default_value;
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) {
            return 0;
        }
        try {
            trackCount = DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks",
                    getActiveAndPublicWhereClause() + " AND (user_uuid= ? OR user_uuid in ( select friend_user_uuid from Friends where user_uuid = ? AND active=1))",
                    new String[] {user.getUUID().toString(), user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getFeedCount error occurred, returned def value. " + e.toString());
        }
        return trackCount;
    }

    /**
     * Lists every column getContentValues writes except track_data, so list queries avoid the
     * large JSON column. The "Tracks." prefix keeps the names unambiguous in the join with Friends
     * in getUserAndFriendsTracks.
     */
    private String[] getLightColumnsList() {
        return new String[]{
            "Tracks.uuid",
                "Tracks.user_uuid",
                "Tracks.start_time",
                "Tracks.end_time",
                "Tracks.comment",
                "Tracks.distance",
                "Tracks.photo_files",
                "Tracks.time_stamp",
                "Tracks.sync",
                "Tracks.active",
                "Tracks.server_time_stamp",
                "Tracks.track_type",
                "Tracks.access_type",
                "Tracks.time_zone",
                "Tracks.total_climb",
                "Tracks.southwest_latitude",
                "Tracks.southwest_longitude",
                "Tracks.northeast_latitude",
                "Tracks.northeast_longitude",
                "Tracks.online"
        };
    }

    /**
     * No where clause, so soft-deleted rows and rows of every user are included.
     */
    public List<Track> getAllTracks() {
        List<Track> trackList = getTracksWithWhereClause(null, null, LoadTypes.LIGHT, true);
        return trackList;
    }

    /**
     * The first SELECT takes rows owned by the user. The UNION ALL adds rows of every user listed
     * as a friend in Friends, skipping a self link. The three arguments are the user's UUID for
     * Tracks.user_uuid, Friends.user_uuid and the <> check, in that order. Neither branch filters
     * on active, and the SQL sets no order.
     */
    public List<Track> getUserAndFriendsTracks(User user) {
        if (Utils.isNull(user)) {
            return null;
        }
        String sql = "select " + StringUtils.array2String(getLightColumnsList()) + " from Tracks" +
                " where " + getUserWhereClauseWithoutNull() +
                " union all select " + StringUtils.array2String(getLightColumnsList()) + " from Tracks inner join Friends on Tracks.user_uuid" +
                "=Friends.friend_user_uuid" +
                " where Friends.user_uuid= ? AND Friends.friend_user_uuid<> ? ";
        return getTracksWithSQL(sql, new String[]{user.getUUID().toString(),
                user.getUUID().toString(),
                user.getUUID().toString()
        });
    }

    /**
     * Returns null if there is no context. The bound arguments must follow the placeholder order:
     * the owner clause, then the not-owner clause only when the map shows other users' tracks too,
     * then four longitude and four latitude values.
     */
    public List<Track> getTracksByBounds(LatLngBounds bounds) {
        if (Utils.isNull(mContext)) {
            return null;
        }
        User user = CurrentUser.get(mContext).getCurrentUser();
        String userUUIDStr = !Utils.isNull(user) && !Utils.isNull(user.getUUID()) ? user.getUUID().toString() : StringUtils.EMPTY_STRING;
        List<String> whereArgs = new ArrayList<>();
        whereArgs.add(userUUIDStr);
        // When other tracks are shown, getUserNotWhereClause adds a second placeholder that needs
        // the same UUID.
        if (!Settings.get(mContext).isOtherTracksMapOnlyMyTracks()) {
            whereArgs.add(userUUIDStr);
        }
        whereArgs.add(String.valueOf(bounds.northeast.longitude));
        whereArgs.add(String.valueOf(bounds.southwest.longitude));
        whereArgs.add(String.valueOf(bounds.northeast.longitude));
        whereArgs.add(String.valueOf(bounds.southwest.longitude));
        whereArgs.add(String.valueOf(bounds.northeast.latitude));
        whereArgs.add(String.valueOf(bounds.southwest.latitude));
        whereArgs.add(String.valueOf(bounds.northeast.latitude));
        whereArgs.add(String.valueOf(bounds.southwest.latitude));

        // Track bounding box must intersect the given bounds on both axes
        String whereClause =

                "(" + getUserWhereClause() +
                " AND " + getActiveWhereClause() +
                (Settings.get(mContext).isOtherTracksMapOnlyMyTracks() ? StringUtils.EMPTY_STRING :  " OR " + getUserNotWhereClause() + " AND " + getActiveAndPublicWhereClause()) + ")" +
                " AND (" +
                            "abs(northeast_longitude+" +
                                          "southwest_longitude - ? - ? ) <= " +
                                          "northeast_longitude-" +
                                          "southwest_longitude + ? - ?  AND " +
                            "abs(northeast_latitude+" +
                                          "southwest_latitude - ? - ? ) <= " +
                                          "northeast_latitude-" +
                                          "southwest_latitude + ? - ? )";

        // Likes and comments are skipped, but the full location list is read for each result.
        List<Track> trackList = getTracksWithWhereClause(whereClause, whereArgs.toArray(new String[0]), LoadTypes.LIGHT, false);
        readTrackData(trackList);
        return trackList;
    }

    /**
     * Returns null when nobody is signed in. The query has no active filter, so soft-deleted
     * tracks are also returned and their deletion can be uploaded. The full location data is read
     * for each track.
     */
    public List<Track> getNotSyncTracks() {
        List<Track> result = null;
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) {
            return null;
        }
        result = getTracksWithWhereClause(getUserWhereClause() + " AND " + getNotSynWhereClause(),
                                                 new String[] {user.getUUID().toString()}, LoadTypes.LIGHT,true);
        readTrackData(result);
        return result;
    }

    /**
     * Runs one extra query per track. When readTrackDataStringById returns null, Gson's fromJson
     * also gives null, so that track's data is set to null.
     */
    private void readTrackData(List<Track> trackList) {
        for (Track track: trackList) {
            String trackData = readTrackDataStringById(track.getUUID());
            List<TrackLocation> locations = PhotoTrackerGson.get().getGson().fromJson(trackData, new TypeToken<ArrayList<TrackLocation>>(){}.getType());
            track.setTrackData(locations);
        }
    }

    /**
     * Errors are logged and not rethrown, so the caller gets the rows read before the failure, and
     * possibly an empty list. On an empty cursor, moveToFirst leaves isAfterLast true and the loop
     * does not run. The cursor is closed before the per-track related data queries begin.
     */
    private List<Track> getTracksWithWhereClause(String[] columnsList, String whereClause, String[] whereArgs, boolean readAdditional) {
        List<Track> result = new ArrayList<>();
        TrackCursorWrapper cursor = null;
        try {
            cursor = query(columnsList, whereClause, whereArgs);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Track track = cursor.getTrack();
                result.add(track);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getTracksWithWhereClause: " + e.toString());
        } finally {
            if (!Utils.isNull(cursor)) {
                cursor.close();
            }
        }
        if (readAdditional) {
            for (Track track : result) {
                readAdditionalInfo(track);
            }
        }
        return result;
    }

    /**
     * Same row loop as getTracksWithWhereClause, but it runs caller-written SQL and always loads
     * likes and comments.
     */
    private List<Track> getTracksWithSQL(String sql, String[] whereArgs) {
        List<Track> result = new ArrayList<>();
        TrackCursorWrapper cursor = null;
        try {
            cursor = rawQuery(sql, whereArgs);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Track track = cursor.getTrack();
                result.add(track);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getTracksWithWhereClause: " + e.toString());
        } finally {
            if (!Utils.isNull(cursor)) {
                cursor.close();
            }
        }
        for (Track track: result) {
            readAdditionalInfo(track);
        }
        return result;
    }

    /**
     * Likes and comments come from the helpers' "active" reads, while photo likes use the
     * unfiltered read.
     */
    public void readAdditionalInfo(Track track) {
        track.setTrackLikes(LikeDbHelper.get(mContext).getActiveLikes(track.getUUID()));
        track.setTrackComments(CommentDbHelper.get(mContext).getActiveComments(track.getUUID()));
        track.setTrackPhotoLikes(PhotoLikeDbHelper.get(mContext).getPhotoLikes(track.getUUID()));
    }

    /**
     * Turns the load type into a column list: LIGHT gives the light columns, and FULL gives null,
     * which means all columns.
     */
    private List<Track> getTracksWithWhereClause(String whereClause, String[] whereArgs, LoadTypes loadType, boolean readAdditional) {
        String[] columnsList = loadType == LoadTypes.LIGHT ? getLightColumnsList() : null;
        return getTracksWithWhereClause(columnsList, whereClause, whereArgs, readAdditional);
    }

    public Track getTrack(UUID id) {
        return readTrackObjectById(id, LoadTypes.FULL);
    }

    public Track getTrackLight(UUID id) {
        return readTrackObjectById(id, LoadTypes.LIGHT);
    }

    /**
     * Always reads the light columns, then for FULL fetches track_data through
     * readTrackDataStringById's larger window. Returns null when no row matches or when reading
     * the row throws SQLiteBlobTooBigException, which is logged. The finally block closes the
     * cursor on the early return as well.
     */
    private Track readTrackObjectById(UUID id, LoadTypes loadType) {
        Track result = null;
        TrackCursorWrapper cursor = query(getLightColumnsList(), "uuid = ?",
                new String[]{id.toString()});
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            result = cursor.getTrack();
        } catch (SQLiteBlobTooBigException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            cursor.close();
        }
        if (Utils.isNull(result)) {
            return null;
        }
        if (loadType == LoadTypes.FULL) {
            String trackData = readTrackDataStringById(id);
            List<TrackLocation> locations = PhotoTrackerGson.get().getGson().fromJson(trackData, new TypeToken<ArrayList<TrackLocation>>(){}.getType());
            result.setTrackData(locations);
        }
        readAdditionalInfo(result);
        return result;
    }

    /**
     * Reads track_data alone, through a replaced cursor window. The cast works because
     * SQLiteDatabase.rawQuery returns an SQLiteCursor, which is an AbstractWindowedCursor. Returns
     * null when no row matches, or when reading fails with IllegalStateException or
     * SQLiteBlobTooBigException.
     */
    private String readTrackDataStringById(UUID id) {
        String result = null;
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery("select track_data from Tracks where uuid=?",
                new String[]{id.toString()});
        AbstractWindowedCursor windowedCursor = (AbstractWindowedCursor) cursor;
        // Larger cursor window so that big track data fits
        windowedCursor.setWindow(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                new CursorWindow("TrackData", 10485760L) :
                new CursorWindow("TrackData"));
        try {
            if (windowedCursor.getCount() == 0) {
                return null;
            }
            if (windowedCursor.moveToFirst()) {
                result = windowedCursor.getString(windowedCursor.getColumnIndex("track_data"));
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "track uuid: " + id + "\n" + e.getMessage(), e);
            return null;
        } catch (SQLiteBlobTooBigException e) {
            Log.e(TAG, "track uuid: " + id + "\n" + e.getMessage(), e);
            return null;
        } finally {
            if (!Utils.isNull(cursor)) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Reads the light columns for one uuid and maps the row with the wrapper's getTrackOld instead
     * of getTrack. Likes and comments are attached only when a row was found.
     */
    public Track getTrackOld(UUID id) {
        Track result = null;
        TrackCursorWrapper cursor = query("uuid = ?",
                new String[] { id.toString() }, LoadTypes.LIGHT);
        try {
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            result = cursor.getTrackOld();
        } finally {
            cursor.close();
        }
        if (!Utils.isNull(result)) {
            readAdditionalInfo(result);
        }
        return result;
    }

    /**
     * Counts the rows getNotSyncTracks would return. With no current user it returns 0, and after
     * a failed query it returns default_value.
     */
    public long getNotSyncedTracksCount(long default_value) {
        long trackCount = default_value;
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) {
            return 0;
        }
        try {
            trackCount = DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks",
                    getUserWhereClause() + " AND " + getNotSynWhereClause(), new String[]{user.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getNotSyncedTracksCount error occurred, returned def value. " + e.toString());
        }
        return trackCount;
    }

    /**
     * A NULL end_time marks a track still being recorded. Because the query sorts newest start
     * first, the latest such track is returned. With no current user, only tracks without a
     * user_uuid are searched. Errors are logged at debug level and give null.
     */
    public Track getNotEndedTrack() {
        TrackCursorWrapper cursor = null;
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (!Utils.isNull(user)) {
            cursor = query("end_time IS NULL  AND " + getActiveWhereClause() + " AND " + getUserWhereClause(), new String[]{user.getUUID().toString()}, LoadTypes.LIGHT);
        } else {
            cursor = query("end_time IS NULL  AND " + getActiveWhereClause() + " AND user_uuid is null ", null, LoadTypes.LIGHT);
        }
        Track track = null;
        if (Utils.isNull(cursor)) {
            return null;
        }
        try {
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                track = cursor.getTrack();
            }
        } catch (Exception e) {
            Log.d(TAG, "getNotEndedTrack: " + e.toString());
        } finally {
            cursor.close();
        }
        return track;
    }

    /**
     * Takes the newest-started finished, active, unsynced track and returns it only if it ended at
     * most three hours ago. Only that first row is checked, so an older one is never used.
     */
    public Track getLastNotVeryOldTrack() {
        TrackCursorWrapper cursor = null;
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (!Utils.isNull(user)) {
            // The ternary is always true in this branch and always false in the else branch, so
            // only the signed-in case adds the owner clause and its argument.
            cursor = query("end_time IS NOT NULL  AND " + getActiveWhereClause() + " AND sync=" + 0 + (!Utils.isNull(user) ? " AND " + getUserWhereClause() : ""), new String[]{user.getUUID().toString()}, LoadTypes.LIGHT);
        } else {
            cursor = query("end_time IS NOT NULL  AND " + getActiveWhereClause() + " AND sync=" + 0 + (!Utils.isNull(user) ? " AND " + getUserWhereClause() : ""), null, LoadTypes.LIGHT);
        }
        Track track = null;
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return track;
            }
            track = cursor.getTrack();
            if (Utils.isNull(track)) {
                return track;
            }
            // 3 * 3600 * 1000 = 10,800,000 ms. A track that ended 2 h ago passes, and one that
            // ended 4 h ago gives null.
            if ((Calendar.getInstance().getTime().getTime() - track.getEndTime().getTime()) > (3L * 3600L * 1000L)) {
                track = null;
                return track;
            }
        } catch (Exception e) {
            Log.d(TAG, "getLastNotVeryOldTrack: " + e.toString());
        } finally {
            cursor.close();
        }
        return track;
    }

    /**
     * Takes the largest server_time_stamp among the user's not-synced rows. The aggregate is
     * aliased to server_time_stamp so that getServerTimeStamp finds the column by its usual name.
     */
    public Date getMaxServerTimeStamp() {
        Date maxServerTimeStamp = null;
        User user = CurrentUser.get(mContext).getCurrentUser();
        String userUUIDStr = !Utils.isNull(user) && !Utils.isNull(user.getUUID()) ? user.getUUID().toString() : StringUtils.EMPTY_STRING;
        TrackCursorWrapper cursor = query(new String[]{"max(server_time_stamp) as server_time_stamp"},
                                                getUserWhereClause() + " AND " + getNotSynWhereClause(),
                                                new String[]{userUUIDStr});
        try {
            cursor.moveToFirst();
            if (cursor.isAfterLast()) {
                return maxServerTimeStamp;
            }
            maxServerTimeStamp = cursor.getServerTimeStamp();
        } catch (Exception e) {
            Log.d(TAG, "getMaxServerTimeStamp: " + e.toString());
        } finally {
            cursor.close();
        }
        return maxServerTimeStamp;
    }

    /**
     * Sums distance over the user's active tracks, or only those whose track_type matches when a
     * type is given. Returns default_value when nobody is signed in or the query throws.
     */
    public long getTotalDistance(Track.TrackTypes trackType, long default_value) {
        long distance = default_value;
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user)) {
            return distance;
        }
        try {
            if (Utils.isNull(trackType)) {
                distance = DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(), "select sum(distance) from Tracks where " + getUserWhereClause() + " and " + getActiveWhereClause(), new String[]{user.getUUID().toString()});
            } else {
                distance = DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(), "select sum(distance) from Tracks where " + getUserWhereClause() + " and " + getActiveWhereClause() + " and track_type=?", new String[]{user.getUUID().toString(), trackType.getValue().toString()});
            }
        }catch (Exception e) {
            Log.e(TAG, "getTotalDistance error occurred, returned def value. " + e.toString());
        }
        return distance;
    }

    /**
     * A NULL active value counts as active, so rows stored before the column was filled stay
     * visible.
     */
    private String getActiveWhereClause() {
        return "(active = 1 OR active is null )";
    }

    /**
     * A NULL sync value counts as not synced, so such rows are uploaded.
     */
    private String getNotSynWhereClause() {
        return "(sync is null  OR sync= 0)";
    }

    /**
     * A NULL online value counts as offline, so every row falls into exactly one of the online and
     * offline groups getTracks and getFeedTracks concatenate.
     */
    private String getOfflineWhereClause() {
        return "(online = 0 OR online is null )";
    }

    private String getOnlineWhereClause() {
        return "(online = 1)";
    }

    /**
     * Both placeholders take the same user UUID: one for own tracks and one for the Friends
     * lookup. Only friend links with active=1 count.
     */
    private String getUserAndFriendsWhereClause() {
        return "(user_uuid= ? OR user_uuid in ( select friend_user_uuid from Friends where user_uuid = ? AND active=1))";
    }

    /**
     * A NULL user_uuid never satisfies <>, so tracks with no owner are never read as another
     * user's tracks.
     */
    private String getUserNotWhereClause() {
        return "user_uuid<> ? ";
    }

    /**
     * Rows with no owner match whatever UUID is bound, so they appear among the signed-in user's
     * tracks.
     */
    private String getUserWhereClause() {
        return "(user_uuid is null  OR user_uuid= ? )";
    }

    /**
     * Qualified with the table name because the join in getUserAndFriendsTracks also brings in
     * Friends.user_uuid.
     */
    private String getUserWhereClauseWithoutNull() {
        StringBuilder result = new StringBuilder();
        result.append("(").append("Tracks").append(".").append("user_uuid= ? )");
        return result.toString();
    }

    /**
     * Has no placeholder, so callers pass null arguments with it.
     */
    private String getUserWhereClauseWithoutUserUUID() {
        return "(user_uuid is null )";
    }

}
