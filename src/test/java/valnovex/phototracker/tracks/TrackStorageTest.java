/*
 * Checks the storage layer directly, without screens. The tests build Tracks and TrackLocations by
 * hand, write them through TrackDbHelper or raw SQL on DbSchemaHelper's operation database, and
 * read them back. They cover creating and upgrading the schema, a full track round trip with
 * points and a photo, Settings defaults from resources, and the totals and bounds a Track derives
 * from its points. They also cover quarter and half-year periods and a null active flag.
 * TrackDbHelper and DbSchemaHelper are reached through get, so the schema test closes the helper's
 * database before deleting its file.
 */
package valnovex.phototracker.tracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.fragment.XAxisTypesDialogFragment;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.DbUtils;

/** The model and database core: schema, upgrade, track round trip, settings, track totals. */
@RunWith(RobolectricTestRunner.class)
public class TrackStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSchemaIsCreatedAndAVersion55DatabaseIsUpgraded() {
        // The path is taken from an opened database, so the file can be deleted and rebuilt under
        // the same name.
        DbSchemaHelper helper = DbSchemaHelper.get(context);
        String path = helper.getOperationDatabase().getPath();

        // a fresh install
        helper.closeOperationDatabase();
        SQLiteDatabase.deleteDatabase(new File(path));
        SQLiteDatabase db = helper.getOperationDatabase();
        // The new database reports version 62, and each of the five tables listed must exist.
        assertEquals(62, db.getVersion());
        for (String table : new String[]{"Tracks", "TrackLocations", "Comments", "POIs", "UserLocations"}) {
            assertTrue(table, DbUtils.isTableExists(db, table));
        }

        // an install at version 55: points still in TracksData, no TrackLocations, UserLocations or POIs
        helper.closeOperationDatabase();
        SQLiteDatabase.deleteDatabase(new File(path));
        // The old file is written by hand with a plain SQLiteDatabase, bypassing the helper.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        for (String sql : new String[]{DbSchema.TracksTable.SQL_CREATE_CLAUSE, DbSchema.UsersTable.SQL_CREATE_CLAUSE,
                DbSchema.LikesTable.SQL_CREATE_CLAUSE, DbSchema.CommentsTable.SQL_CREATE_CLAUSE,
                DbSchema.FriendsTable.SQL_CREATE_CLAUSE, DbSchema.NotificationsTable.SQL_CREATE_CLAUSE,
                DbSchema.MessagesTable.SQL_CREATE_CLAUSE, DbSchema.PhotoLikesTable.SQL_CREATE_CLAUSE,
                DbSchema.UserAvatarsTable.SQL_CREATE_CLAUSE,
                "create table Blobs(uuid, data BLOB, PRIMARY KEY (uuid))",
                "create table TracksData(track_uuid, track_data_index integer DEFAULT 0, track_data, PRIMARY KEY (track_uuid,track_data_index))"}) {
            old.execSQL(sql);
        }
        UUID uuid = UUID.randomUUID();
        // One Tracks row plus one TracksData chunk at index 0 holds both points as a single JSON
        // array.
        ContentValues row = new ContentValues();
        row.put("uuid", uuid.toString());
        row.put("start_time", 1_700_000_000_000L);
        row.put("end_time", 1_700_000_600_000L);
        old.insert("Tracks", null, row);
        List<TrackLocation> points = Arrays.asList(
                new TrackLocation(30.30, 59.90, 10, 5, new Date(1_700_000_000_000L)),
                new TrackLocation(30.31, 59.91, 12, 5, new Date(1_700_000_300_000L)));
        ContentValues chunk = new ContentValues();
        chunk.put("track_uuid", uuid.toString());
        chunk.put("track_data_index", 0);
        // The points are serialised with the app's own Gson, so their JSON uses the same field
        // names the app writes.
        chunk.put("track_data", AppGson.get().getGson().toJson(points));
        old.insert("TracksData", null, chunk);
        // Marking the file as version 55 makes opening it at 62 an upgrade rather than a fresh
        // create.
        old.setVersion(55);
        old.close();

        // This read is the first access after the old file was written, so the upgrade to 62 must
        // already have run when the track comes back.
        Track upgraded = TrackDbHelper.get(context).getTrack(uuid);

        db = helper.getOperationDatabase();
        assertEquals(62, db.getVersion());
        assertTrue(DbUtils.isTableExists(db, "POIs"));
        assertTrue(DbUtils.isColumnExist(db, "Notifications", "poi_uuid"));
        // Both points survive the move out of TracksData, with the second point's latitude and
        // time intact.
        assertEquals(2, upgraded.getTrackData().size());
        assertEquals(59.91, upgraded.getTrackData().get(1).getLatitude(), 1e-9);
        // 1_700_000_300_000 is 300 000 ms, or five minutes, after the track's start.
        assertEquals(1_700_000_300_000L, upgraded.getTrackData().get(1).getTimeStamp().getTime());
    }

    @Test
    public void aTrackWithPointsAndPhotosRoundTripsThroughTheTrackDbHelper() {
        Track track = new Track();
        track.setStartTime(new Date(1_700_000_000_000L));
        track.setEndTime(new Date(1_700_000_900_000L));
        track.setActive(DbSchema.ACTIVE);
        track.setTrackType(Track.TrackTypes.BIKE_TRACK_TYPE);
        track.setAccessType(AccessTypes.PRIVATE_TYPE);
        track.setComment("Along the river");
        // The second argument is read back as latitude; in this six-argument form the fifth value,
        // 130 for the second point, comes back from getHr.
        track.addTrackItem(new TrackLocation(30.30, 59.90, 10, 5, 120, 80, new Date(1_700_000_000_000L)));
        track.addTrackItem(new TrackLocation(30.32, 59.91, 25, 5, 130, 82, new Date(1_700_000_900_000L)));
        // The photo is tied to the last point, so the stored photo must point back to a location
        // at that point's latitude of 59.91.
        track.getPhotoFiles().add(new TrackPhoto("IMG_river.jpg", track.getLastTrackItem()));
        // Totals are computed before the insert, so the stored distance and bounds can be compared
        // with the in-memory ones.
        track.recalculateTotals();

        TrackDbHelper.get(context).insert(track);
        Track stored = TrackDbHelper.get(context).getTrack(track.getUUID());

        assertEquals(track.getStartTime(), stored.getStartTime());
        assertEquals(track.getEndTime(), stored.getEndTime());
        assertEquals(Track.TrackTypes.BIKE_TRACK_TYPE, stored.getTrackType());
        assertEquals(AccessTypes.PRIVATE_TYPE, stored.getAccessType());
        assertEquals("Along the river", stored.getComment());
        assertEquals(track.getDistance(), stored.getDistance(), 1e-9);
        assertEquals(track.getNortheast_latitude(), stored.getNortheast_latitude(), 1e-9);
        assertEquals(2, stored.getTrackData().size());
        assertEquals(130, stored.getTrackData().get(1).getHr());
        assertEquals(track.getLastTrackItem().getTimeStamp(), stored.getLastTrackItem().getTimeStamp());
        assertEquals(1, stored.getPhotoFiles().size());
        assertEquals("IMG_river.jpg", stored.getPhotoFiles().get(0).getName());
        assertEquals(59.91, stored.getPhotoFiles().get(0).getTrackLocation().getLatitude(), 1e-9);
        // A freshly inserted track reads back as NOT_SYNC.
        assertEquals(DbSchema.NOT_SYNC, stored.getSync());
    }

    @Test
    public void settingsReadTheirDefaultsFromResourcesAndKeepWhatIsSet() {
        Settings settings = Settings.get(context);
        // The defaults come from resources: the x-axis type from an integer resource through
        // fromInteger, and the location flag from a boolean resource.
        assertEquals(XAxisTypesDialogFragment.XAxisTypes.fromInteger(context.getResources().getInteger(R.integer.x_axis_type_default)),
                settings.getXAxisType());
        assertEquals(context.getResources().getBoolean(R.bool.on_location_changed_default), settings.isOnLocationChanged());

        settings.setXAxisType(XAxisTypesDialogFragment.XAxisTypes.DISTANCE);
        settings.setTrackAccessTypeDefault(AccessTypes.PRIVATE_TYPE);
        assertEquals(XAxisTypesDialogFragment.XAxisTypes.DISTANCE, settings.getXAxisType());
        assertEquals(AccessTypes.PRIVATE_TYPE, settings.getTrackAccessTypeDefault());

        // These calls put the values back to TIME and PUBLIC_TYPE; nothing is asserted on them.
        settings.setXAxisType(XAxisTypesDialogFragment.XAxisTypes.TIME);
        settings.setTrackAccessTypeDefault(AccessTypes.PUBLIC_TYPE);
    }

    @Test
    public void aTrackRecalculatesDistanceClimbBoundsAndTimesFromItsPoints() {
        Track track = new Track();
        track.setStartTime(new Date(0));
        // The start and end are set to values that recalcStartTime and recalcEndTime must replace
        // with times taken from the points.
        track.setEndTime(new Date(1));
        List<TrackLocation> points = new ArrayList<>();
        // about 1.1 km north in 0.001° steps, up 20 m and back down 10 m
        for (int i = 0; i <= 10; i++) {
            // Altitude climbs 4 m per step to 120 at i = 5 (100, 104, and so on up to 120), then
            // drops 2 m per step to 110 at i = 10.
            points.add(new TrackLocation(30.0, 60.0 + i * 0.001, i <= 5 ? 100 + i * 4 : 120 - (i - 5) * 2,
                    5, new Date(1_700_000_000_000L + i * 60_000L)));
        }
        track.setTrackData(points);

        track.recalculateTotals();
        track.recalcStartTime();
        track.recalcEndTime();

        // Ten steps of 0.001° of latitude make 0.01°, about 1.113 km.
        assertEquals(1.113, track.getDistance(), 0.01);
        // getMaxClimb is checked against the highest altitude, 120 at i = 5.
        assertEquals(120, track.getMaxClimb(), 1e-9);
        assertTrue(track.getTotalClimbUp() > 0);
        assertTrue(track.getTotalClimbDown() > 0);
        // The total climb must be the sum of the climbs up and down.
        assertEquals(track.getTotalClimbUp() + track.getTotalClimbDown(), track.getTotalClimb(), 1e-9);
        // The bounds are the extreme latitudes: 60.0 at the first point and 60.01 at the last.
        assertEquals(60.0, track.getSouthwest_latitude(), 1e-9);
        assertEquals(60.01, track.getNortheast_latitude(), 1e-9);
        assertEquals(1_700_000_000_000L, track.getStartTime().getTime());
        // The end time comes from the last point: 10 steps of 60 000 ms, or 600 000 ms after the
        // start.
        assertEquals(1_700_000_600_000L, track.getEndTime().getTime());

        // a track still recording keeps no end time
        track.setEndTime(null);
        // With a null end time, recalcEndTime leaves it null even though the track has points.
        track.recalcEndTime();
        assertNull(track.getEndTime());
        assertNotNull(track.getLastTrackItem());
    }

    @Test
    public void sparsePointsAtOneAltitudeAddNoClimb() {
        Track track = new Track();
        List<TrackLocation> points = new ArrayList<>();
        // about 445 m apart, so each step alone closes a 300 m window; all at 1000 m
        for (int i = 0; i <= 3; i++) {
            points.add(new TrackLocation(30.0, 60.0 + i * 0.004, 1000, 5, new Date(1_700_000_000_000L + i * 60_000L)));
        }
        track.setTrackData(points);

        track.recalculateTotals();

        // With no change in altitude, no window can add climb, so the total stays 0 even though
        // every step is long.
        assertEquals(0, track.getTotalClimb(), 1e-9);
    }

    @Test
    public void aTrackOnTheFirstDayOfAQuarterOrHalfYearFallsInThatPeriod() {
        Calendar start = Calendar.getInstance();
        // clear() zeroes every field, so the time becomes exactly 10:00:00.000 in the default time
        // zone.
        start.clear();
        // The first day of a month that opens both a quarter and a half-year, at 10:00 within that
        // day.
        start.set(2021, Calendar.JULY, 1, 10, 0);
        Track track = new Track();
        track.setStartTime(start.getTime());
        track.setEndTime(new Date(start.getTimeInMillis() + 600_000L));
        track.setActive(DbSchema.ACTIVE);
        TrackDbHelper.get(context).insert(track);
        // Setting the hour to 0 gives that day's midnight, which a period's getDateFrom must
        // equal; a period that starts a day later would leave this track out.
        start.set(Calendar.HOUR_OF_DAY, 0);

        List<Date> quarters = new ArrayList<>();
        // Collects the start of every quarter and half-year period that TrackDbHelper returns.
        for (PageItemContent period : TrackDbHelper.get(context).getQuarterPeriods()) quarters.add(period.getDateFrom());
        List<Date> halves = new ArrayList<>();
        for (PageItemContent period : TrackDbHelper.get(context).getHalfYearPeriods()) halves.add(period.getDateFrom());

        // The list is used as the failure message, so a mismatch shows which start dates were
        // produced.
        assertTrue(quarters.toString(), quarters.contains(start.getTime()));
        assertTrue(halves.toString(), halves.contains(start.getTime()));
    }

    @Test
    public void aTrackRowWithoutAnActiveFlagIsReadAsActive() {
        Track track = new Track();
        track.setStartTime(new Date(1_700_000_000_000L));
        track.setEndTime(new Date(1_700_000_600_000L));
        TrackDbHelper.get(context).insert(track);
        ContentValues noFlag = new ContentValues();
        // Sets active to SQL NULL directly in the table, bypassing Track and TrackDbHelper.
        noFlag.putNull("active");
        DbSchemaHelper.get(context).getOperationDatabase().update("Tracks", noFlag, "uuid=?", new String[]{track.getUUID().toString()});

        // getActiveTrack must treat a NULL flag as active and still return the track.
        assertNotNull(TrackDbHelper.get(context).getActiveTrack(track.getUUID()));
    }
}
