/*
 * Stores and reads track records in the local SQLite table Tracks, serialising a Track into column
 * values on write and turning cursor rows back into Track objects on read. Writes go through
 * insertDb and updateDb, which save the row and its track locations in one transaction and mark
 * the record as synced or not synced. Reads build WHERE fragments from small helper methods and
 * run them through query, rawQuery and the getTracksWith* methods, then attach likes, comments and
 * photo likes with readAdditionalInfo. Each get*Periods method turns the distinct track start
 * dates into sorted week, month, quarter, half-year or year ranges. The helper is a lazily created
 * singleton that holds the application context.
 */
package valnovex.phototracker.database.tracks;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.comments.CommentDbHelper;
import valnovex.phototracker.database.likes.LikeDbHelper;
import valnovex.phototracker.database.photo_likes.PhotoLikeDbHelper;
import valnovex.phototracker.database.track_locations.TrackLocationsDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class TrackDbHelper {
    private static final String TAG = "TrackDbHelper";

    /**
     * The single shared instance; it is created on the first call to get and returned unchanged
     * afterwards, whatever context later callers pass.
     */
    static private TrackDbHelper trackDbHelper = null;
    private Context mContext;


    /**
     * Lazily creates the shared helper on first use. Later contexts are ignored, because the
     * constructor keeps only the application context of the first caller.
     */
    static public TrackDbHelper get(Context context){
        if( trackDbHelper == null ){
            trackDbHelper = new TrackDbHelper(context);
        }

        return trackDbHelper;
    }

    /**
     * Keeps the application context rather than the passed one, so the long-lived singleton does
     * not hold on to an activity or another short-lived context.
     */
    private TrackDbHelper(Context context){
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * LIGHT reads only the row columns listed by getLightColumnsList and no location points; FULL
     * also loads the track locations through TrackLocationsDbHelper, or asks query for all
     * columns.
     */
    public enum LoadTypes {
        LIGHT,
        FULL
    }

    /**
     * Maps a Track onto Tracks columns. Dates are stored as epoch milliseconds. The translated
     * comment and the photo list are stored as Gson JSON text. A missing user, end time or time
     * stamp is written as NULL; a NULL end_time is what getNotEndedTrack later looks for. Returns
     * null for a null track.
     */
    private static ContentValues getContentValues(Track track){
        if( Utils.isNull(track) ) return null;
        ContentValues values = new ContentValues();
        values.put("uuid", track.getUUID().toString());
        values.put("user_uuid", Utils.isNull(track.getUserUUID())?null:track.getUserUUID().toString());
        values.put("start_time", track.getStartTime().getTime());
        values.put("end_time", Utils.isNull(track.getEndTime())?null:track.getEndTime().getTime());
        values.put("distance", track.getDistance());
        values.put("comment", track.getComment());
        values.put("comment_translated", AppGson.get().getGson().toJson(track.getCommentTranslated(), Translation.class));
        // The photo collection is copied into an ArrayList so that the value matches the
        // ArrayList<TrackPhoto> type token given to Gson when serialising.
        ArrayList<TrackPhoto> photoFiles = new ArrayList<>(track.getPhotoFiles());
        values.put("photo_files", AppGson.get().getGson().toJson(photoFiles, new TypeToken<ArrayList<TrackPhoto>>(){}.getType()));
        values.put("time_stamp", Utils.isNull(track.getTimeStamp())?null:track.getTimeStamp().getTime());
        values.put("sync", track.getSync());
        values.put("active", track.getActive());
        values.put("server_time_stamp", track.getServerTimeStamp());
        values.put("track_type", track.getTrackType().getValue());
        values.put("access_type", track.getAccessType().getValue());
        values.put("time_zone", track.getTimeZone());
        values.put("total_climb", track.getTotalClimb());
        values.put("total_climb_up", track.getTotalClimbUp());
        values.put("total_climb_down", track.getTotalClimbDown());
        values.put("southwest_latitude", track.getSouthwest_latitude());
        values.put("southwest_longitude", track.getSouthwest_longitude());
        values.put("northeast_latitude", track.getNortheast_latitude());
        values.put("northeast_longitude", track.getNortheast_longitude());
        values.put("online", track.getOnline());
        values.put("max_climb", track.getMaxClimb());
        return values;
    }

    /**
     * Sets the time stamp on the passed track, then inserts the row and all its location points
     * inside one transaction. If either step throws, the exception is logged and rethrown.
     * setTransactionSuccessful is then never reached, so endTransaction in finally rolls back both
     * the row and the locations.
     */
    private void insertDb(Track track){
        if( Utils.isNull(track) ) return;
        try {
            // The time stamp is written into the caller's Track object as well as into the stored
            // row.
            track.setTimeStamp(Calendar.getInstance().getTime());
            ContentValues contentValues = getContentValues(track);
            DbSchemaHelper.get(getContext()).getOperationDatabase().beginTransaction();
            DbSchemaHelper.get(getContext()).getOperationDatabase().insert("Tracks", null, contentValues);
            // The true flag asks TrackLocationsDbHelper to write all locations of the new track,
            // inside the transaction opened above.
            TrackLocationsDbHelper.get(getContext()).insertOrUpdateAllTrackLocations(track, true);
            DbSchemaHelper.get(getContext()).getOperationDatabase().setTransactionSuccessful();
        }catch (Exception e){
            Log.e(TAG, "insertDb: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            throw e;
        }finally {
            DbSchemaHelper.get(mContext).getOperationDatabase().endTransaction();
        }
    }

    /**
     * Short form that always rewrites the track locations as well as the row.
     */
    private void updateDb(Track track, boolean updateTimeStamp){
        updateDb(track, updateTimeStamp, true);
    }

    /**
     * Updates the row matched by uuid and then the locations, inside one transaction. The
     * locations are written only as far as updateTrackLocations asks. The result is false only for
     * a null track; any database error is rethrown after the transaction is rolled back, so a
     * normal return is always true.
     */
    private boolean updateDb(Track track, boolean updateTimeStamp, boolean updateTrackLocations){
        if( Utils.isNull(track) ) return false;
        try {
            // Silent synced updates pass false here, so the stored time_stamp keeps its previous
            // value.
            if( updateTimeStamp ) {
                track.setTimeStamp(Calendar.getInstance().getTime());
            }
            String[] whereArgs = new String[] { track.getUUID().toString() };
            ContentValues contentValues = getContentValues(track);
            DbSchemaHelper.get(getContext()).getOperationDatabase().beginTransaction();
            DbSchemaHelper.get(getContext()).getOperationDatabase().update("Tracks", contentValues, "uuid =?", whereArgs);
            TrackLocationsDbHelper.get(getContext()).insertOrUpdateAllTrackLocations(track, updateTrackLocations);
            DbSchemaHelper.get(getContext()).getOperationDatabase().setTransactionSuccessful();
        }catch (Exception e){
            Log.e(TAG, "updateDb: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            throw e;
        }finally {
            DbSchemaHelper.get(mContext).getOperationDatabase().endTransaction();
        }
        return true;
    }

    /**
     * Used for local edits: NOT_SYNC marks the record as pending, so getNotSyncTracks and
     * getNotSyncedTracksCount will pick it up.
     */
    public void insert(Track track){
        if( Utils.isNull(track) ) return;
        track.setSync(DbSchema.NOT_SYNC);
        insertDb(track);
    }

    /**
     * Used for records that already match the server: SYNC keeps them out of the not-synced
     * queries.
     */
    public void insertSynced(Track track){
        if( Utils.isNull(track) ) return;
        track.setSync(DbSchema.SYNC);
        insertDb(track);
    }

    /**
     * Marks the track as changed locally (NOT_SYNC), refreshes its time stamp and saves it.
     * updateTrackLoactions is passed through to decide how the location points are rewritten.
     */
    public boolean update(Track track, boolean updateTrackLoactions){
        if( Utils.isNull(track) ) return false;
        track.setSync(DbSchema.NOT_SYNC);
        return updateDb( track, true, updateTrackLoactions);
    }

    public void update(Track track){
        update(track, true);
    }

    /**
     * Same as update, except that the record is stored as SYNC.
     */
    public void updateSynced(Track track){
        if( Utils.isNull(track) ) return;
        track.setSync(DbSchema.SYNC);
        updateDb( track, true);
    }

    /**
     * Saves a synced record without touching its time stamp, unlike updateSynced.
     */
    public void updateSyncedSilent(Track track){
        if( Utils.isNull(track) ) return;
        track.setSync(DbSchema.SYNC);
        updateDb( track, false);
    }

    /**
     * First saves the row and locations as a local, not-synced change. Then the stored likes,
     * comments and photo likes are replaced with those carried by the track.
     */
    public void updateLiveTrack(Track track){
        update(track);

        // update additional info
        updateTrackAdditionalInfo(track);
    }

    // replaces stored likes, comments and photo likes with the ones of the track
    public void updateTrackAdditionalInfo(Track track){
        // Every like stored for the track is deleted before the track's own likes are inserted. If
        // the track's list is null, the stored likes are removed and none are added. The comments
        // and photo likes below follow the same delete-then-insert pattern.
        List<TrackLike> likes = LikeDbHelper.get(mContext).getLikes(track.getUUID());
        List<TrackLike> trackLikes = track.getTrackLikes();
        if( !Utils.isNull(likes) ) {
            for (TrackLike like : likes) {
                LikeDbHelper.get(mContext).delete(like);
            }
        }
        if( !Utils.isNull(trackLikes) ) {
            for (TrackLike like : trackLikes) {
                LikeDbHelper.get(mContext).insert(like);
            }
        }

        List<TrackComment> comments = CommentDbHelper.get(mContext).getComments(track.getUUID());
        List<TrackComment> trackComments = track.getTrackComments();
        if( !Utils.isNull(comments) ) {
            for (TrackComment comment : comments) {
                CommentDbHelper.get(mContext).delete(comment);
            }
        }
        if( !Utils.isNull(trackComments) ) {
            for (TrackComment comment : trackComments) {
                CommentDbHelper.get(mContext).insert(comment);
            }
        }

        List<TrackPhotoLike> photoLikes = PhotoLikeDbHelper.get(mContext).getPhotoLikes(track.getUUID());
        List<TrackPhotoLike> trackPhotoLikes = track.getTrackPhotoLikes();
        if( !Utils.isNull(photoLikes) ) {
            for (TrackPhotoLike like : photoLikes) {
                PhotoLikeDbHelper.get(mContext).delete(like);
            }
        }
        if( !Utils.isNull(trackPhotoLikes) ) {
            for (TrackPhotoLike like : trackPhotoLikes) {
                PhotoLikeDbHelper.get(mContext).insert(like);
            }
        }
    }

    // virtual delete: the record is marked as not active and not synced
    public void delete(Track track){
        // Changes only the Tracks row, with no transaction, and leaves the track locations in
        // place. Because the row stays with sync set to NOT_SYNC, getNotSyncTracks still returns
        // it, while the active filters used by the list and count queries hide it.
        if( Utils.isNull(track) ) return;

        track.setActive(DbSchema.NOT_ACTIVE);
        track.setSync(DbSchema.NOT_SYNC);
        track.setTimeStamp( Calendar.getInstance().getTime() );

        String uuidStr = track.getUUID().toString();
        String whereClause = "uuid =?";
        String[] whereArgs = new String[] { uuidStr };
        ContentValues contentValues = getContentValues(track);

        DbSchemaHelper.get(mContext).getOperationDatabase().update("Tracks",contentValues,whereClause, whereArgs);
    }

    /**
     * Physically removes the row and then the track locations, as two separate calls outside a
     * transaction.
     */
    public void deleteReal(Track track){
        if( Utils.isNull(track) ) return;

        DbSchemaHelper.get(mContext).getOperationDatabase().delete("Tracks", "uuid=?", new String[]{track.getUUID().toString()});

        TrackLocationsDbHelper.get(mContext).deleteAllTrackLocations(track);
    }



    /**
     * The null WHERE clause returns every row, inactive ones included, for all users. Only light
     * columns are read, and likes and comments are attached to each track.
     */
    public List<Track> getAllTracks() {
        return getTracksWithWhereClause(null, null, LoadTypes.LIGHT, true);
    }


    /**
     * Counts active tracks, optionally of one type. With no current user, only tracks whose
     * user_uuid is NULL are counted. With a user, the user's tracks and those with no user are
     * counted together. The args list is filled in the same order as the '?' markers are added.
     * Any error returns defaultValue.
     */
    public long getTracksCount(Track.TrackTypes trackType, long defaultValue) {
        User user = CurrentUser.get(mContext).getCurrentUser();
        try{
            List<String> args = new ArrayList<>();
            String whereClause = "";
            if( Utils.isNull(user) ) {
                whereClause = getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause();
            }else{
                whereClause = getActiveWhereClause() + " AND " + getUserWhereClause();
                // This argument fills the single '?' of getUserWhereClause.
                args.add( user.getUUID().toString() );
            }
            if( !Utils.isNull(trackType) ) {
                whereClause += " AND track_type=?";
                args.add( trackType.getValue().toString() );
            }
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks", whereClause, args.toArray( new String[]{} ));
        }catch (Exception e){
            Log.e(TAG, "getTracksCount error occurred, returned def value. " + e.toString() );
            return defaultValue;
        }
    }

    public long getFeedCount(long defaultValue) {
        User user = CurrentUser.get(mContext).getCurrentUser();
        // With no logged-in user this returns 0 rather than defaultValue; defaultValue is used
        // only when the query fails.
        if( Utils.isNull(user) ) return 0;
        try{
            // Counts active public tracks owned either by the user or by a user listed as an
            // active friend in Friends. The two arguments fill the owner '?' and the Friends
            // lookup '?'.
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks", getActiveAndPublicWhereClause() +
                    " AND (user_uuid= ? OR user_uuid"
                    + " in ( select friend_user_uuid from Friends where user_uuid = ? AND active=" + DbSchema.ACTIVE + "))",
                    new String[]{user.getUUID().toString(),user.getUUID().toString()});
        }catch (Exception e){
            Log.e(TAG, "getFeedCount error occurred, returned def value. " + e.toString() );
            return defaultValue;
        }
    }


    /**
     * Sums the distance column over the user's active tracks, including tracks with a NULL
     * user_uuid. When trackType is given, only that type is summed. Returns defaultValue when
     * there is no user or the query throws.
     */
    public long getTotalDistance(Track.TrackTypes trackType, long defaultValue) {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if( Utils.isNull(user) ) return defaultValue;
        try{
            if( Utils.isNull(trackType) ) {
                return DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(), "select sum(" +
                        "distance) from Tracks where " + getUserWhereClause() + " and " + getActiveWhereClause(),
                        new String[]{user.getUUID().toString()});
            }else {
                return DatabaseUtils.longForQuery(DbSchemaHelper.get(mContext).getOperationDatabase(), "select sum(" +
                        "distance) from Tracks where "  + getUserWhereClause() + " and " + getActiveWhereClause() + " and track_type=?", new String[]{user.getUUID().toString(), trackType.getValue().toString()});
            }
        }catch (Exception e){
            Log.e(TAG, "getTotalDistance error occurred, returned def value. " + e.toString() );
            return defaultValue;
        }
    }



    /**
     * Loads the track with its full location data and its likes and comments. Returns null when no
     * row has this uuid.
     */
    public Track getTrack(UUID trackUUID){
        return readTrackObjectById(trackUUID, LoadTypes.FULL);
    }

    /**
     * Loads the track row and its likes and comments, without location points.
     */
    public Track getTrackLight(UUID trackUUID){
        return readTrackObjectById(trackUUID, LoadTypes.LIGHT);
    }

    public Track getActiveTrack(UUID trackUUID){
        return getActiveTrack(trackUUID, LoadTypes.FULL);
    }

    public Track getActiveTrackLight(UUID trackUUID){
        return getActiveTrack(trackUUID, LoadTypes.LIGHT);
    }

    /**
     * Loads the track by uuid and then drops it unless its active value equals DbSchema.ACTIVE. A
     * NULL active value is rejected here, whereas getActiveWhereClause counts NULL as active.
     */
    private Track getActiveTrack(UUID trackUUID, LoadTypes loadType){
        Track track;
        if( LoadTypes.FULL.equals(loadType) ) {
            track = getTrack(trackUUID);
        }else{
            track = getTrackLight(trackUUID);
        }
        if( Utils.isNull(track) || !DbSchema.ACTIVE.equals(track.getActive()) ) return null;
        return track;
    }

    /**
     * Always reads the light columns first; for FULL it then loads the location points in a
     * separate call. A SQLiteBlobTooBigException is logged and swallowed. If the exception is
     * thrown while reading the row, track stays null and null is returned, because
     * readAdditionalInfo ignores a null track. If it is thrown while loading locations, the track
     * is returned without its track data.
     */
    private Track readTrackObjectById(UUID trackUUID, LoadTypes loadType){
        if( Utils.isNull(trackUUID) ) return null;
        Track track = null;
        TrackCursorWrapper cursor = query(getLightColumnsList(), "uuid = ?", new String[]{trackUUID.toString()});
        try {
            if( cursor.getCount() == 0 ) return null;
            cursor.moveToFirst();
            track = (Track) cursor.getObject();
            if( LoadTypes.FULL.equals(loadType) ) {
                track.setTrackData(TrackLocationsDbHelper.get(mContext).getTrackLocations(track.getUUID(), TrackLocationsDbHelper.DataViewTypes.FULL));
            }
        }catch (SQLiteBlobTooBigException e){
            Log.e(TAG, e.getMessage(), e);
        }finally {
            cursor.close();
        }
        readAdditionalInfo(track);
        return track;
    }

    /**
     * Completes tracks that were read with light columns. Location points are loaded only for
     * DataViewTypes.FULL; likes, comments and photo likes are attached for every view type.
     */
    private void readTrackData(List<Track> tracks, TrackLocationsDbHelper.DataViewTypes dataViewType){
        for (Track track : tracks) {
            if( TrackLocationsDbHelper.DataViewTypes.FULL.equals(dataViewType) ) {
                track.setTrackData(TrackLocationsDbHelper.get(mContext).getTrackLocations(track.getUUID(), dataViewType));
            }
            readAdditionalInfo(track);
        }
    }

    /**
     * Finds the active track whose end_time is still NULL, meaning recording has not finished.
     * With a user, it looks among that user's tracks and tracks without a user. Otherwise it looks
     * only among tracks with a NULL user_uuid. Since query orders by start_time desc, the most
     * recently started match is returned.
     */
    public Track getNotEndedTrack(){
        TrackCursorWrapper cursor;
        Track track = null;
        User user = CurrentUser.get(mContext).getCurrentUser();
        if( !Utils.isNull(user) ) {
            cursor = query("end_time IS NULL " + " AND "
                            + getActiveWhereClause() + " AND "
                            + getUserWhereClause()
                    ,new String[]{user.getUUID().toString()}, LoadTypes.LIGHT);
        }else{
            cursor = query("end_time IS NULL " + " AND " + getActiveWhereClause()  + " AND user_uuid is null "
                    ,null, LoadTypes.LIGHT);
        }
        if( Utils.isNull(cursor) ) return null;
        try {
            // An empty cursor leaves track null. Errors while reading are only logged, and
            // whatever was read so far is returned.
            cursor.moveToFirst();
            if( !cursor.isAfterLast() ) {
                track = (Track) cursor.getObject();
            }
        }catch (Exception e){
            Log.d(TAG, "getNotEndedTrack: " + e.toString() );
        }finally {
            cursor.close();
        }
        return track;
    }

    /**
     * Looks for the most recently started track that has ended, is active and is still NOT_SYNC.
     * It is returned only if it ended no more than 3 hours (10,800,000 ms) before now. Only the
     * first row is checked, so an older match further down is never considered.
     */
    public Track getLastNotVeryOldTrack(){
        TrackCursorWrapper cursor;
        Track track = null;
        User user = CurrentUser.get(mContext).getCurrentUser();
        // The user filter and its single argument are added together, so a null user yields no '?'
        // and a null args array.
        String whereClause = "end_time IS NOT NULL  AND " + getActiveWhereClause() + " AND sync=" + DbSchema.NOT_SYNC
                + (Utils.isNull(user)?"":(" AND " + getUserWhereClause()))
                ;
        String[] args = (Utils.isNull(user)?null:(new String[]{user.getUUID().toString()}));
        cursor = query(whereClause,args, LoadTypes.LIGHT);
        try {
            cursor.moveToFirst();
            if( cursor.isAfterLast() ) return null;
            track = (Track) cursor.getObject();

            // if the track was ended more than 3 hours ago, then don't return it
            if( !Utils.isNull(track) && Calendar.getInstance().getTime().getTime() - track.getEndTime().getTime() > (60 * 60 * 3 * 1000) ){
                track = null;
            }
            return track;
        }catch (Exception e){
            Log.d(TAG, "getLastNotVeryOldTrack: " + e.toString() );
            return track;
        }finally {
            cursor.close();
        }
    }

    /**
     * Returns light tracks for the chosen period. All online tracks come first, then offline ones
     * (online = OFFLINE or NULL), and each half is ordered newest first by query. With no user,
     * only tracks with a NULL user_uuid are listed. Otherwise the user's tracks and those without
     * a user are listed. Likes and comments are attached to every track.
     */
    public List<Track> getTracks(Settings.TrackPeriodTypes trackPeriodType, PageItemContent pageItemContent){
        User user = CurrentUser.get(mContext).getCurrentUser();
        if( Utils.isNull(user) ) {
            return  ListUtils.concat(
                         getTracksWithWhereClause(getLightColumnsList(), getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause() + " AND " + getOnlineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent), null, true)
                    ,getTracksWithWhereClause(getLightColumnsList(), getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause() + " AND " + getOfflineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent), null, true)
            );
        }else{
            return  ListUtils.concat(
                         getTracksWithWhereClause(getLightColumnsList(), getUserWhereClause() + " AND " + getActiveWhereClause() + " AND " + getOnlineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent)
                    , new String[]{Utils.isNull(user.getUUID())?null:user.getUUID().toString()}, true)
                 ,  getTracksWithWhereClause(getLightColumnsList(), getUserWhereClause() + " AND " + getActiveWhereClause() + " AND " + getOfflineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent)
                    , new String[]{Utils.isNull(user.getUUID())?null:user.getUUID().toString()}, true)
            );
        }
    }

    /**
     * Builds a feed of active public tracks, online ones before offline ones. When userUUID is
     * given, only that user's tracks are listed. Otherwise the current user's tracks and those of
     * active friends are listed, with the two arguments filling the two '?' of
     * getUserAndFriendsWhereClause. Returns null when no one is logged in.
     */
    public List<Track> getFeedTracks(UUID userUUID, Settings.TrackPeriodTypes trackPeriodType, PageItemContent pageItemContent){
        User user = CurrentUser.get(mContext).getCurrentUser();
        if( Utils.isNull(user) ) return null;
        if( !Utils.isNull(userUUID) ) {
            return  ListUtils.concat(
                         getTracksWithWhereClause(getLightColumnsList(), getActiveAndPublicWhereClause() + " AND user_uuid= ? "  + " AND " + getOnlineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent), new String[]{userUUID.toString()}, true)
                    ,    getTracksWithWhereClause(getLightColumnsList(), getActiveAndPublicWhereClause() + " AND user_uuid= ? "  + " AND " + getOfflineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent), new String[]{userUUID.toString()}, true)
            );
        }else {
            return  ListUtils.concat(
                         getTracksWithWhereClause(getLightColumnsList(),  getActiveAndPublicWhereClause() + " AND " + getUserAndFriendsWhereClause() + " AND " + getOnlineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent), new String[]{user.getUUID().toString(), user.getUUID().toString()}, true)
                    ,    getTracksWithWhereClause(getLightColumnsList(),  getActiveAndPublicWhereClause() + " AND " + getUserAndFriendsWhereClause() + " AND " + getOfflineWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent), new String[]{user.getUUID().toString(), user.getUUID().toString()}, true)
            );
        }
    }

    /**
     * Returns light tracks whose stored bounding box overlaps the map bounds. Likes and comments
     * are not attached. Without a user, the user UUID argument is an empty string.
     */
    public List<Track> getTracksByBounds(Settings.TrackPeriodTypes trackPeriodType,
                                   PageItemContent pageItemContent,
                                   LatLngBounds bounds
    ){
        if( Utils.isNull(mContext) ) return null;

        User user = CurrentUser.get(mContext).getCurrentUser();
        String userUUID = (!Utils.isNull(user) && !Utils.isNull(user.getUUID())?user.getUUID().toString():StringUtils.EMPTY_STRING);

        // The arguments must follow the '?' order of the SQL below: the user for
        // getUserWhereClause, then, only when other users' tracks are shown, the user again for
        // getUserNotWhereClause, then the four longitude and four latitude values.
        List<String> listArgs = new ArrayList<>();
        listArgs.add(userUUID);
        if( !Settings.get(mContext).isOtherTracksMapOnlyMyTracks() ) {
            listArgs.add(userUUID);
        }
        listArgs.add(String.valueOf(bounds.northeast.longitude));
        listArgs.add(String.valueOf(bounds.southwest.longitude));
        listArgs.add(String.valueOf(bounds.northeast.longitude));
        listArgs.add(String.valueOf(bounds.southwest.longitude));
        listArgs.add(String.valueOf(bounds.northeast.latitude));
        listArgs.add(String.valueOf(bounds.southwest.latitude));
        listArgs.add(String.valueOf(bounds.northeast.latitude));
        listArgs.add(String.valueOf(bounds.southwest.latitude));

        // AND binds tighter than OR, so the inner clause means (own active tracks in the period)
        // OR (other users' active public tracks in the period). Both are then ANDed with the
        // overlap test. user_uuid<> ? never matches rows whose user_uuid is NULL. Overlap example
        // on longitude: a track from 10 to 12 and a map from 11 to 15 give abs(22-26)=4 <= 2+4=6,
        // so it is kept. A map from 13 to 15 gives abs(22-28)=6 > 2+2=4, so it is dropped.
        return  getTracksWithWhereClause( "("
                        + getUserWhereClause() + " AND " + getActiveWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent)
                        + (!Settings.get(mContext).isOtherTracksMapOnlyMyTracks()?" OR " + getUserNotWhereClause() + " AND " + getActiveAndPublicWhereClause() + " AND " + getDateWhereClause(trackPeriodType, pageItemContent):StringUtils.EMPTY_STRING)
                        + ") AND ("
                        // track bounds intersect map bounds: distance between centers is not greater than the sum of half sizes
                        + "abs(northeast_longitude+southwest_longitude - ? - ? ) <= northeast_longitude-southwest_longitude + ? - ? "
                        + " AND "
                        + "abs(northeast_latitude+southwest_latitude - ? - ? ) <= northeast_latitude-southwest_latitude + ? - ? "
                        + ")"
                , listArgs.toArray(new String[0])
                , LoadTypes.LIGHT, false);
    }


    /**
     * Unions the user's own tracks with tracks of every user listed as the user's friend in
     * Friends, excluding the user's own UUID in that second part. No active or access filter is
     * applied. The three arguments fill the owner '?', the Friends.user_uuid '?' and the exclusion
     * '?'. Columns are table-qualified because the join brings in Friends columns with the same
     * names.
     */
    public List<Track> getUserAndFriendsTracks(User user) {
        if( Utils.isNull(user) ) return null;
        return getTracksWithSQL("select " + StringUtils.array2String( getLightColumnsList() ) + " from Tracks"
                        + " where " + getUserWhereClauseWithoutNull()
                + " union all select " + StringUtils.array2String( getLightColumnsList() ) + " from Tracks"
                       + " inner join Friends on Tracks.user_uuid=Friends.friend_user_uuid where Friends.user_uuid= ?"
                       + " AND Friends.friend_user_uuid<> ? "
                , new String[]{user.getUUID().toString(),user.getUUID().toString(),user.getUUID().toString()}
        );
    }


    /**
     * Collects every NOT_SYNC or NULL-sync track of the user or without a user. Inactive tracks
     * are included, so virtual deletes are returned too. Full location data is then loaded for
     * each one. Returns null when no one is logged in.
     */
    public List<Track> getNotSyncTracks() {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if( !Utils.isNull(user) ) {
            List<Track> allTracks = getTracksWithWhereClause(getUserWhereClause() + " AND " +
                            getNotSynWhereClause()
                    , new String[]{user.getUUID().toString()}, LoadTypes.LIGHT, true);
            readTrackData(allTracks, TrackLocationsDbHelper.DataViewTypes.FULL);
            return allTracks;
        }else{
            return null;
        }
    }

    /**
     * Counts the same rows that getNotSyncTracks returns. Returns 0 when no one is logged in and
     * defaultValue when the query fails.
     */
    public long getNotSyncedTracksCount(long defaultValue) {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if( Utils.isNull(user) ) return 0;
        try{
            return DatabaseUtils.queryNumEntries(DbSchemaHelper.get(mContext).getOperationDatabase(), "Tracks"
                    , getUserWhereClause() + " AND " +
                    getNotSynWhereClause()
                    , new String[]{user.getUUID().toString()});
        }catch (Exception e){
            Log.e(TAG, "getNotSyncedTracksCount error occurred, returned def value. " + e.toString() );
            return defaultValue;
        }
    }


    // todo common methods for all get*Periods
    public List<PageItemContent> getWeekPeriods(){
        // Keyed by "from_to" SQL date strings, so any number of track dates falling in the same
        // week produce a single period entry.
        HashMap<String, PageItemContent> periods = new HashMap<String, PageItemContent>();
        Integer firstDayOfWeek = Settings.get(getContext()).getFirstDayOfWeek();
        Cursor cursor = null;
        try{
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Dates are read in ascending order from getTrackDatesCursor.
                if( cursor.getLong(0) < 0 ){
                    cursor.moveToNext(); continue;//skip negative dates
                }
                Date trackDate = DateUtils.resetTimeToDateStart( new Date( cursor.getLong(0)) );
                Calendar cTrackDate = Calendar.getInstance();
                cTrackDate.setTime(trackDate);
                // The week containing the track date runs from the configured first day of the
                // week at day start to the matching end day at day end.
                Date from = DateUtils.resetTimeToDateStart( DateUtils.getWeekStartDate(cTrackDate.getTime(),firstDayOfWeek) );
                Date to = DateUtils.resetTimeToDateEnd( DateUtils.getWeekEndDate(cTrackDate.getTime(),firstDayOfWeek) );
                String key = DateUtils.Date2SQL(from) + "_" + DateUtils.Date2SQL(to);
                if( Utils.isNull( periods.get(key) ) ){
                    periods.put( key,  new PageItemContent(from, to, Settings.TrackPeriodTypes.WEEK, firstDayOfWeek ) );
                }
                cursor.moveToNext();
            }
        }catch (Exception e){
            Log.d(TAG, "getWeekPeriods: " + e.toString() );
        }finally {
            if( !Utils.isNull(cursor) ) cursor.close();
        }
        List<PageItemContent> result = new ArrayList<PageItemContent>( periods.values() );
        sortPeriods(result);
        return result;
    }
    /**
     * Builds month periods that begin on the configured first day of the month. With first day 15
     * and a track on 10 March, the day is set to 15 March. That is after the track, so the start
     * moves back to 15 February, and the end becomes 14 March. With first day 1, a track on 10
     * March gives 1 to 31 March.
     */
    public List<PageItemContent> getMonthPeriods(){
        HashMap<String, PageItemContent> periods = new HashMap<String, PageItemContent>();
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try{
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if( cursor.getLong(0) < 0 ){
                    cursor.moveToNext(); continue;//skip negative dates
                }
                Date trackDate = DateUtils.resetTimeToDateStart( new Date( cursor.getLong(0)) );
                Calendar cTrackDate = Calendar.getInstance();
                cTrackDate.setTime(trackDate);
                cTrackDate.set(Calendar.DAY_OF_MONTH, firstDayOfMonth );
                Date from = DateUtils.resetTimeToDateStart( cTrackDate.getTime() );
                if( from.after(trackDate) ){
                    cTrackDate.add( Calendar.MONTH, -1 );
                    from = DateUtils.resetTimeToDateStart( cTrackDate.getTime() );
                }
                if( firstDayOfMonth.equals(1) ) {
                    cTrackDate.set(Calendar.DAY_OF_MONTH, cTrackDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                }else{
                    // The next period starts one month after from, so this one ends the day before
                    // that start.
                    cTrackDate.add( Calendar.MONTH, 1 ); cTrackDate.set(Calendar.DAY_OF_MONTH, firstDayOfMonth-1);
                }
                Date to = DateUtils.resetTimeToDateEnd( cTrackDate.getTime() );
                String key = DateUtils.Date2SQL(from) + "_" + DateUtils.Date2SQL(to);
                if( Utils.isNull( periods.get(key) ) ){
                    periods.put( key, new PageItemContent(from, to, Settings.TrackPeriodTypes.MONTH, firstDayOfMonth ) );
                }
                cursor.moveToNext();
            }
        }catch (Exception e){
            Log.d(TAG, "getMonthPeriods: " + e.toString() );
        }finally {
            if( !Utils.isNull(cursor) ) cursor.close();
        }
        List<PageItemContent> result = new ArrayList<PageItemContent>( periods.values() );
        sortPeriods(result);
        return result;
    }
    /**
     * Splits the track's year into calendar quarters starting on 1 January, 1 April, 1 July and 1
     * October. cLocal starts from the current moment with its year replaced; the time of day is
     * cleared by resetTimeToDateStart and resetTimeToDateEnd.
     */
    public List<PageItemContent> getQuarterPeriods(){
        HashMap<String, PageItemContent> periods = new HashMap<String, PageItemContent>();
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try{
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if( cursor.getLong(0) < 0 ){
                    cursor.moveToNext(); continue;//skip negative dates
                }
                Date trackDate = DateUtils.resetTimeToDateStart( new Date( cursor.getLong(0)) );
                Calendar cTrackDate = Calendar.getInstance();
                cTrackDate.setTime(trackDate);
                Calendar cLocal = Calendar.getInstance();
                cLocal.set(Calendar.YEAR, cTrackDate.get(Calendar.YEAR));
                cLocal.set(Calendar.MONTH, 0 ); cLocal.set(Calendar.DAY_OF_MONTH, 1 );
                Date from1 = DateUtils.resetTimeToDateStart( cLocal.getTime() );
                // From 1 January, adding 3 months gives 1 April, and one day back gives 31 March,
                // the end of the first quarter.
                cLocal.add( Calendar.MONTH, 3 ); cLocal.add(Calendar.DAY_OF_MONTH, -1);
                Date to1 = DateUtils.resetTimeToDateEnd( cLocal.getTime() );
                // Going back to the 1st of the end month and adding one month reaches the first
                // day of the next quarter; for example, 31 March becomes 1 March and then 1 April.
                cLocal.set(Calendar.DAY_OF_MONTH, 1 );cLocal.add( Calendar.MONTH, 1 );
                Date from2 = DateUtils.resetTimeToDateStart( cLocal.getTime() );
                cLocal.add( Calendar.MONTH, 3 ); cLocal.add(Calendar.DAY_OF_MONTH, -1);
                Date to2 = DateUtils.resetTimeToDateEnd( cLocal.getTime() );
                cLocal.set(Calendar.DAY_OF_MONTH, 1 ); cLocal.add( Calendar.MONTH, 1 );
                Date from3 = DateUtils.resetTimeToDateStart( cLocal.getTime() );
                cLocal.add( Calendar.MONTH, 3 ); cLocal.add(Calendar.DAY_OF_MONTH, -1);
                Date to3 = DateUtils.resetTimeToDateEnd( cLocal.getTime() );
                cLocal.set(Calendar.DAY_OF_MONTH, 1 ); cLocal.add( Calendar.MONTH, 1 );
                Date from4 = DateUtils.resetTimeToDateStart( cLocal.getTime() );
                cLocal.add( Calendar.MONTH, 3 ); cLocal.add(Calendar.DAY_OF_MONTH, -1);
                Date to4 = DateUtils.resetTimeToDateEnd( cLocal.getTime() );
                Date from = from1; Date to = to1;
                // Because trackDate is at day start and each end is at day end, a track on the
                // last day of a quarter still matches. If no quarter matches, the first quarter is
                // kept as the fallback.
                if( !trackDate.before(from1) && trackDate.before(to1) ){
                    from = from1; to = to1;
                }else if( !trackDate.before(from2) && trackDate.before(to2) ){
                    from = from2; to = to2;
                }else if( !trackDate.before(from3) && trackDate.before(to3) ){
                    from = from3; to = to3;
                }else if( !trackDate.before(from4) && trackDate.before(to4) ){
                    from = from4; to = to4;
                }
                String key = DateUtils.Date2SQL(from) + "_" + DateUtils.Date2SQL(to);
                if( Utils.isNull( periods.get(key) ) ){
                    periods.put( key, new PageItemContent( from, to, Settings.TrackPeriodTypes.QUARTER, firstDayOfMonth ) );
                }
                cursor.moveToNext();
            }
        }catch (Exception e){
            Log.d(TAG, "getQuarterPeriods: " + e.toString() );
        }finally {
            if( !Utils.isNull(cursor) ) cursor.close();
        }
        List<PageItemContent> result = new ArrayList<PageItemContent>( periods.values() );
        sortPeriods(result);
        return result;
    }
    /**
     * Same approach as the quarters, with two halves: 1 January to 30 June and 1 July to 31
     * December. If neither half matches, the first half is kept.
     */
    public List<PageItemContent> getHalfYearPeriods(){
        HashMap<String, PageItemContent> periods = new HashMap<String, PageItemContent>();
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try{
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if( cursor.getLong(0) < 0 ){
                    cursor.moveToNext(); continue;//skip negative dates
                }
                Date trackDate = DateUtils.resetTimeToDateStart( new Date( cursor.getLong(0)) );
                Calendar cTrackDate = Calendar.getInstance();
                cTrackDate.setTime(trackDate);
                Calendar cLocal = Calendar.getInstance();
                cLocal.set(Calendar.YEAR, cTrackDate.get(Calendar.YEAR));
                cLocal.set(Calendar.MONTH, 0 ); cLocal.set(Calendar.DAY_OF_MONTH, 1 );
                Date from1 = DateUtils.resetTimeToDateStart( cLocal.getTime() );
                cLocal.add( Calendar.MONTH, 6 ); cLocal.add(Calendar.DAY_OF_MONTH, -1);
                Date to1 = DateUtils.resetTimeToDateEnd( cLocal.getTime() );
                cLocal.set(Calendar.DAY_OF_MONTH, 1 );cLocal.add( Calendar.MONTH, 1 );
                Date from2 = DateUtils.resetTimeToDateStart( cLocal.getTime() );
                cLocal.add( Calendar.MONTH, 6 ); cLocal.add(Calendar.DAY_OF_MONTH, -1);
                Date to2 = DateUtils.resetTimeToDateEnd( cLocal.getTime() );
                Date from = from1; Date to = to1;
                if( !trackDate.before(from1) && trackDate.before(to1) ){
                    from = from1; to = to1;
                }else if( !trackDate.before(from2) && trackDate.before(to2) ){
                    from = from2; to = to2;
                }
                String key = DateUtils.Date2SQL(from) + "_" + DateUtils.Date2SQL(to);
                if( Utils.isNull( periods.get(key) ) ){
                    periods.put( key, new PageItemContent( from, to, Settings.TrackPeriodTypes.HALF_YEAR, firstDayOfMonth ) );
                }
                cursor.moveToNext();
            }
        }catch (Exception e){
            Log.d(TAG, "getHalfYearPeriods: " + e.toString() );
        }finally {
            if( !Utils.isNull(cursor) ) cursor.close();
        }
        List<PageItemContent> result = new ArrayList<PageItemContent>( periods.values() );
        sortPeriods(result);
        return result;
    }
    /**
     * Each distinct track date maps to its calendar year, from 1 January at day start to 31
     * December at day end.
     */
    public List<PageItemContent> getYearPeriods(){
        HashMap<String, PageItemContent> periods = new HashMap<String, PageItemContent>();
        Integer firstDayOfMonth = Settings.get(getContext()).getFirstDayOfMonth();
        Cursor cursor = null;
        try{
            cursor = getTrackDatesCursor();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if( cursor.getLong(0) < 0 ){
                    cursor.moveToNext(); continue;//skip negative dates
                }
                Date trackDate = DateUtils.resetTimeToDateStart( new Date( cursor.getLong(0)) );
                Calendar cTrackDate = Calendar.getInstance();
                cTrackDate.setTime(trackDate);
                cTrackDate.set(Calendar.YEAR, cTrackDate.get(Calendar.YEAR));
                cTrackDate.set(Calendar.MONTH, 0 );
                cTrackDate.set(Calendar.DAY_OF_MONTH, 1 );
                Date from = DateUtils.resetTimeToDateStart( cTrackDate.getTime() );
                cTrackDate.set(Calendar.MONTH, 11 );
                // The month is December here, so the actual maximum is 31.
                cTrackDate.set(Calendar.DAY_OF_MONTH, cTrackDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                Date to = DateUtils.resetTimeToDateEnd( cTrackDate.getTime() );
                String key = DateUtils.Date2SQL(from) + "_" + DateUtils.Date2SQL(to);
                if( Utils.isNull( periods.get(key) ) ){
                    periods.put( key, new PageItemContent( from, to, Settings.TrackPeriodTypes.YEAR, firstDayOfMonth ) );
                }
                cursor.moveToNext();
            }
        }catch (Exception e){
            Log.d(TAG, "getYearPeriods: " + e.toString() );
        }finally {
            if( !Utils.isNull(cursor) ) cursor.close();
        }
        List<PageItemContent> result = new ArrayList<PageItemContent>( periods.values() );
        sortPeriods(result);
        return result;
    }

    /**
     * Orders periods by their start date, oldest first, because the HashMap values arrive in no
     * set order.
     */
    private void sortPeriods(List<PageItemContent> periods){
        if( Utils.isNull(periods) ) return;
        Collections.sort(periods, new Comparator<PageItemContent>() {
            @Override
            public int compare(PageItemContent item1, PageItemContent item2) {
                return Long.compare(item1.getDateFrom().getTime(), item2.getDateFrom().getTime());
            }
        });
    }

    // distinct track start dates plus the current time
    private Cursor getTrackDatesCursor(){
        // The current time is added to the active start times, so the period containing today is
        // always produced, even when no tracks exist. Results are sorted ascending by date.
        return DbSchemaHelper.get(getContext()).getOperationDatabase().rawQuery(
                "select distinct date from ( select distinct start_time as date from Tracks where " + getActiveWhereClause()
                        + " union all  select " + Calendar.getInstance().getTime().getTime() + " as date) as T order by T.date", null);
    }

    /**
     * Reads the largest server_time_stamp among the not-synced rows of the current user and of
     * rows without a user. The aggregate query yields one row, so the result depends on how
     * getServerTimeStamp reads that value. Errors give null.
     */
    public Date getMaxServerTimeStamp(){
        TrackCursorWrapper cursor;
        User user = CurrentUser.get(mContext).getCurrentUser();
        cursor = query(new String[]{"max(server_time_stamp) as server_time_stamp"}
                ,getUserWhereClause() + " AND " + getNotSynWhereClause(),
                Utils.isNull(user)?null:new String[]{user.getUUID().toString()});
        try {
            cursor.moveToFirst();
            if( cursor.isAfterLast() ) return null;
            return cursor.getServerTimeStamp();
        }catch (Exception e){
            Log.d(TAG, "getMaxServerTimeStamp: " + e.toString() );
            return null;
        }finally {
            cursor.close();
        }
    }

    /**
     * Runs arbitrary SQL that returns track columns. Rows read before an error are kept, and every
     * returned track gets its likes and comments attached.
     */
    private List<Track> getTracksWithSQL(String sql, String[] selectionArgs){
        List<Track> tracks = new ArrayList<>();
        TrackCursorWrapper cursor = null;
        try {
            cursor = rawQuery(sql, selectionArgs);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tracks.add((Track) cursor.getObject());
                cursor.moveToNext();
            }
        }catch (Exception e){
            Log.e(TAG, "getTracksWithWhereClause: " + e.toString() );
        }finally {
            if( !Utils.isNull(cursor) ) cursor.close();
        }
        for (Track track : tracks) {
            readAdditionalInfo(track);
        }
        return tracks;
    }

    /**
     * Chooses light columns for LIGHT; for FULL it passes null, which makes query select all
     * columns of Tracks.
     */
    private List<Track> getTracksWithWhereClause(String whereClause, String[] whereArgs, LoadTypes loadType, boolean readAdditional){
        return getTracksWithWhereClause(loadType == LoadTypes.LIGHT ? getLightColumnsList() : null, whereClause, whereArgs, readAdditional);
    }

    /**
     * Reads every matching row into a Track through TrackCursorWrapper. Errors are logged and the
     * rows read so far are returned. Likes, comments and photo likes are attached only when
     * readAdditional is true.
     */
    private List<Track> getTracksWithWhereClause(String[] columns, String whereClause, String[] whereArgs, boolean readAdditional){
        List<Track> tracks = new ArrayList<>();
        TrackCursorWrapper cursor = null;
        try {
            cursor = query(columns, whereClause, whereArgs);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                tracks.add((Track) cursor.getObject());
                cursor.moveToNext();
            }
        }catch (Exception e){
            Log.e(TAG, "getTracksWithWhereClause: " + e.toString() );
        }finally {
            if( !Utils.isNull(cursor) ) cursor.close();
        }
        if( readAdditional ) {
            for (Track track : tracks) {
                readAdditionalInfo(track);
            }
        }
        return tracks;
    }

    private TrackCursorWrapper query(String whereClause, String[] whereArgs, LoadTypes loadType){
        return query(loadType == LoadTypes.LIGHT ? getLightColumnsList() : null, whereClause, whereArgs);
    }

    /**
     * Every query through this method is ordered by start_time descending. Callers that take only
     * the first row therefore get the most recently started track.
     */
    private TrackCursorWrapper query(String[] columns, String whereClause, String[] whereArgs){
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().query(
                "Tracks", columns, whereClause, whereArgs, null, null, "start_time desc");
        return new TrackCursorWrapper(cursor);
    }

    private TrackCursorWrapper rawQuery(String sql, String[] selectionArgs){
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery(sql, selectionArgs);
        return new TrackCursorWrapper(cursor);
    }

    // all columns except the track data
    private String[] getLightColumnsList(){
        // The names are prefixed with the table so that the same list also works in joins with
        // Friends, which has its own user_uuid and active columns.
        return new String[]{"Tracks.uuid", "Tracks.user_uuid", "Tracks.start_time", "Tracks.end_time", "Tracks.comment",
                "Tracks.comment_translated", "Tracks.distance", "Tracks.photo_files", "Tracks.time_stamp",
                "Tracks.sync", "Tracks.active", "Tracks.server_time_stamp", "Tracks.track_type", "Tracks.access_type",
                "Tracks.time_zone", "Tracks.total_climb", "Tracks.total_climb_up", "Tracks.total_climb_down",
                "Tracks.southwest_latitude", "Tracks.southwest_longitude", "Tracks.northeast_latitude",
                "Tracks.northeast_longitude", "Tracks.online", "Tracks.max_climb"};
    }

    /**
     * A given pageItemContent supplies an explicit range with both bounds inclusive. Otherwise a
     * rolling window counted back from now is used, such as 30 days for MONTH or 365 for YEAR,
     * with no upper bound. Any other period type yields "0=0", which matches every row.
     */
    private String getDateWhereClause(Settings.TrackPeriodTypes trackPeriodType, PageItemContent pageItemContent){
        Calendar calendar = Calendar.getInstance();
        Date dateFrom;
        Date dateTo;
        if( !Utils.isNull(pageItemContent) ) {
            dateFrom = pageItemContent.getDateFrom();
            dateTo = pageItemContent.getDateTo();
        }else{
            switch (trackPeriodType) {
                case WEEK:
                    calendar.add(Calendar.DAY_OF_MONTH, -7);
                    break;
                case MONTH:
                    calendar.add(Calendar.DAY_OF_MONTH, -30);
                    break;
                case QUARTER:
                    calendar.add(Calendar.DAY_OF_MONTH, -90);
                    break;
                case HALF_YEAR:
                    calendar.add(Calendar.DAY_OF_MONTH, -182);
                    break;
                case YEAR:
                    calendar.add(Calendar.DAY_OF_MONTH, -365);
                    break;
                default:
                    break;
            }
            dateFrom = calendar.getTime();
            dateTo = null;
        }
        switch (trackPeriodType) {
            case WEEK:
            case MONTH:
            case QUARTER:
            case HALF_YEAR:
            case YEAR:
                return "(start_time >= " + dateFrom.getTime()
                        + (Utils.isNull(dateTo)?"":" AND start_time <= " + dateTo.getTime()) + ")";
            default:
                return "0=0";
        }
    }

    private String getActiveWhereClause(){
        // Rows with a NULL active value are treated as active by every query that uses this
        // clause.
        return "(active = " + DbSchema.ACTIVE + " OR active is null )";
    }

    private String getActiveAndPublicWhereClause(){
        // Combines the active test with access_type set to the public value. Feed and map queries
        // use it for tracks that can be shown to others.
        return "((active = " + DbSchema.ACTIVE + " OR active is null ) AND access_type=" + AccessTypes.PUBLIC_TYPE.getValue() + ")";
    }

    private String getNotSynWhereClause(){
        // A NULL sync value counts as not synced, so such rows are included in sync uploads and
        // counts.
        return "(sync is null  OR sync= " + DbSchema.NOT_SYNC + ")";
    }

    private String getOnlineWhereClause(){
        return "(online = " + DbSchema.ONLINE + ")";
    }

    private String getOfflineWhereClause(){
        // A NULL online value counts as offline, so every row lands in exactly one of the online
        // and offline halves of the list queries.
        return "(online = " + DbSchema.OFFLINE + " OR online is null )";
    }

    private String getUserWhereClause(){
        // Consumes one argument and also matches tracks with no owner, which are recorded while no
        // one is logged in.
        return "(user_uuid is null  OR user_uuid= ? )";
    }

    /**
     * Consumes one argument and is table-qualified for use in the union with the Friends join.
     */
    private String getUserWhereClauseWithoutNull(){
        return "(Tracks.user_uuid= ? )";
    }

    private String getUserWhereClauseWithoutUserUUID(){
        return "(user_uuid is null )";
    }

    private String getUserNotWhereClause(){
        // Consumes one argument. In SQL the comparison is not true for a NULL user_uuid, so
        // unowned tracks are excluded.
        return "user_uuid<> ? ";
    }

    private String getUserAndFriendsWhereClause(){
        // Consumes two arguments, both the current user's UUID: one for the owner test and one for
        // the Friends lookup.
        return "(user_uuid= ? OR user_uuid in ( select friend_user_uuid from Friends where user_uuid = ? AND active=" + DbSchema.ACTIVE + "))";
    }


    /**
     * Replaces the track's likes and comments with the active ones stored for its uuid, and its
     * photo likes with every stored photo like. Does nothing for a null track or context.
     */
    public void readAdditionalInfo(Track track){
        if( Utils.isNull(track) || Utils.isNull(mContext)) return;
        track.setTrackLikes( LikeDbHelper.get(mContext).getActiveLikes(track.getUUID()) );
        track.setTrackComments( CommentDbHelper.get(mContext).getActiveComments(track.getUUID()) );
        track.setTrackPhotoLikes( PhotoLikeDbHelper.get(mContext).getPhotoLikes(track.getUUID()) );
    }


    // todo it may be deleted. It is deprecated.
    @Deprecated
    public String readTrackDataStringById(UUID trackUUID) {
        // Reads the raw track_data column of one row. Its content is not included in the light
        // column list.
        Cursor cursor = DbSchemaHelper.get(mContext).getOperationDatabase().rawQuery("select track_data from Tracks where uuid=?",
                new String[]{trackUUID.toString()});
        AbstractWindowedCursor wCursor = (AbstractWindowedCursor) cursor;
        CursorWindow cursorWindow;
        // On API level 28 and later, a 10 MB cursor window is installed so that a large track_data
        // value can be read. Older versions use a window of the default size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cursorWindow = new CursorWindow("TrackData", 10 * 1024 * 1024);
        } else {
            cursorWindow = new CursorWindow("TrackData");
        }
        wCursor.setWindow(cursorWindow);
        try {
            // Returns null when no row has this uuid or when reading fails; errors are logged
            // together with the uuid.
            if( wCursor.getCount() == 0 ) return null;
            if (wCursor.moveToFirst()) {
                return wCursor.getString(wCursor.getColumnIndex("track_data"));
            }
        } catch (Exception e) {
            Log.e(TAG, "track uuid: " + trackUUID + "\n" + e.getMessage(), e);
        } finally {
            if (!Utils.isNull(cursor)) cursor.close();
        }
        return null;
    }

}
