/*
 * Creates and migrates the app's local SQLite database. `get` hands out one shared helper. The
 * platform calls `onCreate` to build every table for a new file, and calls `onUpgrade` when the
 * stored version is below `VERSION`. `onUpgrade` then runs each `upgrade_N` step with N above the
 * stored version, in ascending order, until the schema reaches version 62. `getOperationDatabase`
 * and `closeOperationDatabase` manage one long-lived writable connection that callers share
 * between those two calls.
 */
package valnovex.phototracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.tracks.TrackCursorWrapper;
import valnovex.phototracker.database.tracks_data.TracksDataDbHelper;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.DbUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * As a `SQLiteOpenHelper`, the platform compares the file's stored version with `VERSION` on first
 * open and picks `onCreate`, `onUpgrade` or `onDowngrade` accordingly.
 */
public class DbSchemaHelper extends SQLiteOpenHelper {

    private static final String TAG = "DbSchemaHelper";

    /**
     * Raising this number needs a matching `upgrade_N` method and an `oldVersion < N` branch in
     * `onUpgrade`; otherwise existing files are stamped with the new version without getting the
     * change.
     */
    private static final int VERSION = 62;

    public static final String DATABASE_NAME = "trackerDatabase.db";

    /**
     * Built by the first call to `get` and returned to every later caller.
     */
    private static DbSchemaHelper dbSchemaHelper;

    /**
     * Null until `getOperationDatabase` opens it, and null again after `closeOperationDatabase`;
     * callers share this one connection rather than opening their own.
     */
    private SQLiteDatabase mOperationDatabase;

    Context mContext;

    private DbSchemaHelper(Context context) {

        super(context, DATABASE_NAME, null, VERSION);

        mContext = context;
    }

    /**
     * New installs get their schema only from here, while existing files reach it through the
     * upgrade steps, so a table or column added in a new step belongs here as well.
     */
    private void createSchemaTables(SQLiteDatabase db) {
        db.execSQL(DbSchema.TracksTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.UsersTable.SQL_CREATE_CLAUSE);

        db.execSQL(DbSchema.LikesTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.CommentsTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.FriendsTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.NotificationsTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.MessagesTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.PhotoLikesTable.SQL_CREATE_CLAUSE);
        db.execSQL(DbSchema.UserAvatarsTable.SQL_CREATE_CLAUSE);
        // One row per uuid, since uuid is the whole primary key; a second insert with the same
        // uuid fails instead of adding a row.
        db.execSQL("create table Blobs(" +
                "uuid, " +
                "data" + " BLOB, " +
                "PRIMARY KEY (uuid))");
        // The composite key lets one track hold several data chunks, numbered by
        // `track_data_index` from the default 0.
        db.execSQL("create table TracksData(" +
                "track_uuid, " +
                "track_data_index integer DEFAULT 0, " +
                "track_data, " +
                "PRIMARY KEY (track_uuid,track_data_index))");

        // No primary key is declared, so nothing stops duplicate points for the same track and
        // time; `hr` and `cad` fall back to 0 when an insert leaves them out.
        db.execSQL("create table TrackLocations(" +
                "track_uuid, " +
                "time_stamp, " +
                "longitude real, " +
                "latitude real, " +
                "altitude real DEFAULT 0," +
                "hr integer DEFAULT 0," +
                "cad integer DEFAULT 0" +
                ")");
        db.execSQL(DbSchema.UserLocationsTable.SQL_CREATE_CLAUSE);

        db.execSQL(DbSchema.POITable.SQL_CREATE_CLAUSE);
    }

    /**
     * "if exists" lets this run on a file that holds only some of these tables, as an old version
     * may.
     */
    private void dropSchemaTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists Tracks");
        db.execSQL("drop table if exists Users");
        db.execSQL("drop table if exists Likes");
        db.execSQL("drop table if exists Comments");
        db.execSQL("drop table if exists Friends");
        db.execSQL("drop table if exists Notifications");
        db.execSQL("drop table if exists Messages");
        db.execSQL("drop table if exists PhotoLikes");
        db.execSQL("drop table if exists UserAvatars");
        db.execSQL("drop table if exists Blobs");
        db.execSQL("drop table if exists TracksData");
        db.execSQL("drop table if exists TrackLocations");
        db.execSQL("drop table if exists UserLocations");
        db.execSQL("drop table if exists POIs");
    }

    /**
     * The context passed on the first call is the one kept; later calls return the existing
     * instance and ignore their argument.
     */
    public static DbSchemaHelper get(Context context) {

        if (dbSchemaHelper == null) {
            dbSchemaHelper = new DbSchemaHelper(context);
        }

        return dbSchemaHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        createSchemaTables(db);
    }

    /**
     * The base class throws on a downgrade; overriding it with a log line lets this older schema
     * code open a newer file as is, without touching its tables.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i(TAG,"Downgrading db...");
    }

    /**
     * Reads every track uuid, loads that track's points through
     * `TracksDataDbHelper.getTrackLocationsFull` on the same db, and writes one `TrackLocations`
     * row per point. Any exception is logged and swallowed, so the upgrade still finishes and the
     * table may be only partly filled. `hr` and `cad` are not copied and keep their default 0.
     */
    private void migrateTrackLocationsToNewSchema(SQLiteDatabase db) {

        try {
            Cursor tracksCursor = db.query("Tracks", new String[]{"uuid"},
                    null, null, null, null, null
            );

            TrackCursorWrapper trackCursorWrapper = new TrackCursorWrapper(tracksCursor);

            List<UUID> tracksUuid = new ArrayList<>();
            // All uuids are collected and the cursor closed before any per-track query runs, so no
            // cursor on Tracks stays open during the inserts.
            trackCursorWrapper.moveToFirst();
            while (trackCursorWrapper.isAfterLast() == false) {
                // `UUID.fromString` throws on a malformed stored value, which ends the whole
                // migration in the catch below, not just that track.
                tracksUuid.add(UUID.fromString(trackCursorWrapper.getString(0)));
                trackCursorWrapper.moveToNext();
            }
            tracksCursor.close();

            Log.i(TAG, "Total tracks: " + tracksUuid.size());

            long totalRow = 0;
            for (UUID trackUuid : tracksUuid) {

                ++totalRow;

                // Logs every tenth track; with 25 tracks this prints at 10 and 20 only.
                if ((totalRow % 10) == 0) {
                    Log.i(TAG, "Processing tracks: "+totalRow+" of "+tracksUuid.size()+"...");
                }

                if (Utils.isNull(trackUuid)) {
                    continue;
                }

                String strTrackUuid = trackUuid.toString();
                if (StringUtils.isNullOrBlank(strTrackUuid)) {
                    continue;
                }

                // An empty list means the track has no stored points, so no rows are written for
                // it.
                List<TrackLocation> trackLocations = TracksDataDbHelper.getTrackLocationsFull(trackUuid, db);
                if (trackLocations.isEmpty()) {
                    continue;
                }

                for (TrackLocation trackLocation : trackLocations) {

                    if (Utils.isNull(trackLocation)) {
                        continue;
                    }

                    ContentValues trackLocationDbValues = new ContentValues();
                    trackLocationDbValues.put("track_uuid", strTrackUuid);
                    // The value stored is `getTime()` of the point's timestamp, or SQL NULL when
                    // the point has none.
                    trackLocationDbValues.put("time_stamp",
                            Utils.isNull(trackLocation.getTimeStamp()) ? null : trackLocation.getTimeStamp().getTime());
                    trackLocationDbValues.put("longitude", trackLocation.getLongitude());
                    trackLocationDbValues.put("latitude", trackLocation.getLatitude());
                    trackLocationDbValues.put("altitude", trackLocation.getAltitude());

                    // `SQLiteDatabase.insert` reports failure by returning -1 rather than
                    // throwing, and that result is not checked here.
                    db.insert("TrackLocations", null, trackLocationDbValues);
                }
            }

            Log.i(TAG, "All tracks have been processed successfully.");
        }
        catch (Exception ex) {

            Log.e(TAG, "migrateTrackLocationsToNewSchema: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        }
    }

    /**
     * Files older than 34 are wiped and rebuilt with the current schema, losing all their rows.
     * The later steps in `onUpgrade` still run on the rebuilt file afterwards.
     */
    private void upgrade_34_schema_from_blank(SQLiteDatabase db) {

        dropSchemaTables(db);
        createSchemaTables(db);
    }

    private void upgrade_35(SQLiteDatabase db) {

        DbUtils.addTable(db,"PhotoLikes",
                DbSchema.PhotoLikesTable.SQL_CREATE_CLAUSE);

        DbUtils.addColumn(db,"Comments",
                "photo_name");
    }

    private void upgrade_36(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Notifications","tag");
    }

    /**
     * Dropping both tables first discards all cached avatars and blobs, and the tables are then
     * recreated empty.
     */
    private void upgrade_37(SQLiteDatabase db) {
        db.execSQL("drop table if exists UserAvatars");
        db.execSQL("drop table if exists Blobs");
        DbUtils.addTable(db,"UserAvatars", DbSchema.UserAvatarsTable.SQL_CREATE_CLAUSE);
        DbUtils.addTable(db,"Blobs", "create table Blobs(uuid, data BLOB, PRIMARY KEY (uuid))");
    }

    private void upgrade_38(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","show_adds",
                "integer DEFAULT 0");
    }

    private void upgrade_39(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","add_info");
    }

    /**
     * The default is written into the SQL literal, so rows that already exist read
     * `DbSchema.DEFAULT_LOCALE` for `locale` once the step has run.
     */
    private void upgrade_40(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users",
                "locale", "TEXT DEFAULT '"+ DbSchema.DEFAULT_LOCALE+"'");
    }

    private void upgrade_41(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","google_id");
        DbUtils.addColumn(db,"Users","google_email");
    }

    private void upgrade_42(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","create_time_stamp");
    }

    private void upgrade_43(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Tracks","online","INTEGER DEFAULT 0");
    }

    private void upgrade_44(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Messages","service_desk",
                "integer DEFAULT 0");
    }

    private void upgrade_45(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","hide_tracks_data");
    }

    private void upgrade_46(SQLiteDatabase db) {

        // The default is the numeric value of `PhotoCloudTypes.NONE`, so existing users read as
        // having no photo cloud set.
        DbUtils.addColumn(db,"Users","photo_cloud_type",
                " integer DEFAULT "+ User.PhotoCloudTypes.NONE.getValue());
    }

    private void upgrade_47(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","mailru_access_token");
        DbUtils.addColumn(db,"Users","mailru_uid");
    }

    private void upgrade_48(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","vk_access_token");
    }

    private void upgrade_49(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","google_photos_access_token");
    }

    /**
     * Each new `_pro` column starts as a copy of its older counterpart, so users who already had
     * tokens keep them under both names.
     */
    private void upgrade_50(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","vk_access_token_pro");
        DbUtils.addColumn(db,"Users","google_photos_access_token_pro");
        db.execSQL("update Users set vk_access_token_pro=vk_access_token");
        db.execSQL("update Users set google_photos_access_token_pro=google_photos_access_token");
    }

    private void upgrade_51(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users","server_time_stamp");
        DbUtils.addColumn(db,"Friends","server_time_stamp");
        DbUtils.addColumn(db,"Likes","server_time_stamp");
        DbUtils.addColumn(db,"Likes","active");
        DbUtils.addColumn(db,"PhotoLikes","server_time_stamp");
        DbUtils.addColumn(db,"PhotoLikes","active");
        DbUtils.addColumn(db,"Comments","server_time_stamp");
        DbUtils.addColumn(db,"Comments","active");
        DbUtils.addColumn(db,"Messages","real_server_time_stamp");
    }

    private void upgrade_52(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Messages","active",
                "integer DEFAULT "+DbSchema.ACTIVE);
    }

    private void upgrade_53(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Tracks","comment_translated");
        DbUtils.addColumn(db,"Comments","comment_translated");
        DbUtils.addColumn(db,"Messages","message_translated");
        DbUtils.addColumn(db,"Comments","latitude",
                " real DEFAULT 0");
        DbUtils.addColumn(db,"Comments","longitude",
                " real DEFAULT 0");
        DbUtils.addColumn(db,"Comments","sync",
                " integer DEFAULT "+DbSchema.SYNC);
    }

    /**
     * Rebuilds `TracksData` and moves each track's `track_data` from `Tracks` into it as chunk
     * index 0. This gives one row per track; `Tracks` keeps its own copy.
     */
    private void upgrade_54(SQLiteDatabase db) {

        //Prepare TracksData table
        db.execSQL("drop table if exists TracksData");
        DbUtils.addTable(db,"TracksData",
                "create table TracksData(track_uuid, track_data_index integer DEFAULT 0, track_data, PRIMARY KEY (track_uuid,track_data_index))");
        db.execSQL(" INSERT INTO  TracksData(track_uuid, track_data_index, track_data) SELECT uuid, 0, track_data FROM Tracks");
    }

    private void upgrade_55(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Tracks","max_climb",
                " real DEFAULT 0");
    }

    /**
     * `TrackLocations` is recreated empty here, so everything in it afterwards comes from the
     * migration that follows. If that migration fails partway, the table stays partly filled.
     */
    private void upgrade_56(SQLiteDatabase db) {

        //Prepare TrackLocations table
        db.execSQL("drop table if exists TrackLocations");
        db.execSQL("create table TrackLocations(" +
                "track_uuid, " +
                "time_stamp, " +
                "longitude real, " +
                "latitude real, " +
                "altitude real DEFAULT 0," +
                "hr integer DEFAULT 0," +
                "cad integer DEFAULT 0" +
                ")");

        //Migrate TrackLocations data
        migrateTrackLocationsToNewSchema(db);
    }

    /**
     * Dropping the table first discards any stored user locations.
     */
    private void upgrade_57(SQLiteDatabase db) {

        //Prepare UserLocations table
        db.execSQL("drop table if exists UserLocations");
        db.execSQL(DbSchema.UserLocationsTable.SQL_CREATE_CLAUSE);
    }

    private void upgrade_58(SQLiteDatabase db) {

        DbUtils.addColumn(db, "UserLocations", "time_stamp");
        DbUtils.addColumn(db, "UserLocations", "time_zone",
                "TEXT DEFAULT '"+ DbSchema.DEFAULT_TIME_ZONE+"'");
    }

    /**
     * Added with default 0 so existing tracks report no climb until they are recalculated.
     */
    private void upgrade_59(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Tracks", "total_climb_up",
                " real DEFAULT 0");
        DbUtils.addColumn(db,"Tracks", "total_climb_down",
                " real DEFAULT 0");
    }

    /**
     * Drops and recreates `POIs` empty, then adds `poi_uuid` so notifications can point at a POI.
     */
    private void upgrade_60(SQLiteDatabase db) {

        //Prepare POI table
        db.execSQL("drop table if exists POIs");
        DbUtils.addTable(db,"POIs", DbSchema.POITable.SQL_CREATE_CLAUSE);

        DbUtils.addColumn(db,"Notifications", "poi_uuid");
    }

    private void upgrade_61(SQLiteDatabase db) {

        DbUtils.addColumn(db,"TrackLocations", "hr",
                " integer DEFAULT 0");
        DbUtils.addColumn(db,"TrackLocations", "cad",
                " integer DEFAULT 0");
    }

    private void upgrade_62(SQLiteDatabase db) {

        DbUtils.addColumn(db,"Users", "hide_online_users");
    }

    /**
     * Clearing the field even after `close` makes the next `getOperationDatabase` open a fresh
     * connection instead of returning a closed one.
     */
    public void closeOperationDatabase() {

        if (!Utils.isNull(mOperationDatabase)) {
            mOperationDatabase.close();
        }
        mOperationDatabase = null;
    }

    /**
     * Write-ahead logging is switched on once, when the connection is opened, so readers can
     * proceed while a write is in progress.
     */
    public SQLiteDatabase getOperationDatabase() {

        if (Utils.isNull(mOperationDatabase)) {
            mOperationDatabase = getWritableDatabase();
            mOperationDatabase.enableWriteAheadLogging();
        }

        return mOperationDatabase;
    }

    /**
     * The checks are separate ifs, not else-ifs, so every step above `oldVersion` runs in
     * ascending order. Starting from 58, for example, steps 59, 60, 61 and 62 run in turn. The
     * order matters because later steps change tables that earlier ones create, such as step 61
     * altering the `TrackLocations` table that step 56 rebuilds.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG,"Upgrading db...");

        if (oldVersion < 34) {
            upgrade_34_schema_from_blank(db);
        }
        if (oldVersion < 35) {
            upgrade_35(db);
        }
        if (oldVersion < 36) {
            upgrade_36(db);
        }
        if (oldVersion < 37) {
            upgrade_37(db);
        }
        if (oldVersion < 38) {
            upgrade_38(db);
        }
        if (oldVersion < 39) {
            upgrade_39(db);
        }
        if (oldVersion < 40) {
            upgrade_40(db);
        }
        if (oldVersion < 41) {
            upgrade_41(db);
        }
        if (oldVersion < 42) {
            upgrade_42(db);
        }
        if (oldVersion < 43) {
            upgrade_43(db);
        }
        if (oldVersion < 44) {
            upgrade_44(db);
        }
        if (oldVersion < 45) {
            upgrade_45(db);
        }
        if (oldVersion < 46) {
            upgrade_46(db);
        }
        if (oldVersion < 47) {
            upgrade_47(db);
        }
        if (oldVersion < 48) {
            upgrade_48(db);
        }
        if (oldVersion < 49) {
            upgrade_49(db);
        }
        if (oldVersion < 50) {
            upgrade_50(db);
        }
        if (oldVersion < 51) {
            upgrade_51(db);
        }
        if (oldVersion < 52) {
            upgrade_52(db);
        }
        if (oldVersion < 53) {
            upgrade_53(db);
        }
        if (oldVersion < 54) {
            upgrade_54(db);
        }
        if (oldVersion < 55) {
            upgrade_55(db);
        }
        if (oldVersion < 56) {
            upgrade_56(db);
        }
        if (oldVersion < 57) {
            upgrade_57(db);
        }
        if (oldVersion < 58) {
            upgrade_58(db);
        }
        if (oldVersion < 59) {
            upgrade_59(db);
        }
        if (oldVersion < 60) {
            upgrade_60(db);
        }
        if (oldVersion < 61) {
            upgrade_61(db);
        }
        if (oldVersion < 62) {
            upgrade_62(db);
        }
    }
}
