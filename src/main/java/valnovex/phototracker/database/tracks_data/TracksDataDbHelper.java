/*
 * Stores a track's location list in the TracksData table as ordered JSON chunks and reads it back
 * either whole or thinned out. insertOrUpdateTrackData deletes the track's old chunks, then cuts
 * the locations into slices of TRACK_DATA_MAX_LENGTH. It serializes each slice with Gson and
 * inserts it under its chunk index through the inherited insert, which builds the row from
 * getContentValues and getID. On reading, getTracksData returns the chunk strings in index order.
 * getTrackLocations then either concatenates every parsed chunk (full) or samples them (LIGHT).
 * The helper is a lazily created singleton, and read failures are logged and yield an empty or
 * partial list.
 */
package valnovex.phototracker.database.tracks_data;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.database.tracks.TrackDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackData;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.Utils;

@Deprecated
public class TracksDataDbHelper extends BaseDbHelper {

    private static final String TAG = "TracksDataDbHelper";

    private static TracksDataDbHelper tracksDataDbHelper;

    /**
     * The instance is built on the first call, and later calls ignore the context they pass.
     */
    public static TracksDataDbHelper get(Context context) {
        if (tracksDataDbHelper == null) {
            tracksDataDbHelper = new TracksDataDbHelper(context);
        }
        return tracksDataDbHelper;
    }

    private TracksDataDbHelper(Context context) {
        super("TracksData",context);
    }

    private List<TrackLocation> getTrackLocationsFull(UUID trackUUID) {
        return getTrackLocationsFull(trackUUID, DbSchemaHelper.get(getContext()).getOperationDatabase());
    }

    /**
     * Static so callers can read with their own database handle. It catches OutOfMemoryError as
     * well as exceptions, so a failure partway returns the locations collected so far instead of
     * throwing.
     */
    public static List<TrackLocation> getTrackLocationsFull(UUID trackUUID, SQLiteDatabase db) {
        // TODO: need research for memory issues
        List<TrackLocation> trackLocations = new ArrayList<>();
        try {
            List<String> trackLocationsDataList = getTracksData(trackUUID, db);

            // getTracksData returns null both when the track has no rows and when the query fails.
            if (!Utils.isNull(trackLocationsDataList)) {
                for (String trackLocationsData : trackLocationsDataList) {
                    List<TrackLocation> list = AppGson.get().fromJsonNoException(trackLocationsData, new TypeToken<ArrayList<TrackLocation>>() {
                    }.getType());
                    // A chunk that does not parse to a list is skipped, and the remaining chunks
                    // are still appended.
                    if (!Utils.isNull(list)) {
                        trackLocations.addAll(list);
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "getTrackLocationsFull: trackUUID = " + trackUUID.toString() + "\n" + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return trackLocations; // return empty list if error. It's OK for its way
    }

    /**
     * Keeps the first location of the first chunk and the last location of the last chunk. In
     * between, it keeps interior positions whose index within their own chunk is a multiple of
     * TRACK_DATA_SHORT_PREVIEW_STEP. With step 10 and one chunk of 25 locations, it keeps
     * positions 0, 10, 20 and 24.
     */
    private List<TrackLocation> getTrackLocationsShortPreview(UUID trackUUID) {
        // TODO: need research for memory issues
        List<TrackLocation> trackLocations = new ArrayList<>();
        try {
            List<String> trackLocationsDataList = getTracksData(trackUUID);

            if (!Utils.isNull(trackLocationsDataList)) {
                for (int index = 0; index < trackLocationsDataList.size(); index++) {
                    String trackLocationsData = trackLocationsDataList.get(index);
                    List<TrackLocation> list = AppGson.get().fromJsonNoException(trackLocationsData, new TypeToken<ArrayList<TrackLocation>>() {
                    }.getType());
                    if (Utils.isNull(list) || list.isEmpty()) {
                        continue;
                    }
                    // If the first chunk is empty or unparsable, the `continue` above skips it,
                    // and no starting point is added.
                    if (index == 0) {
                        trackLocations.add(list.get(0));
                    }
                    // The sampling index restarts at each chunk and skips each chunk's first and
                    // last positions. Because of this, the spacing is per chunk rather than over
                    // the whole track.
                    for (int locationIndex = 1; locationIndex < list.size() - 1; locationIndex++) {
                        if (locationIndex % DbSchema.TracksDataTable.TRACK_DATA_SHORT_PREVIEW_STEP == 0) {
                            trackLocations.add(list.get(locationIndex));
                        }
                    }
                    if (index == trackLocationsDataList.size() - 1) {
                        trackLocations.add(list.get(list.size() - 1));
                    }
                }
            }
        } catch (Exception | OutOfMemoryError e) {
            Log.e(TAG, "getTrackLocationsShortPreview: trackUUID = " + trackUUID.toString() + "\n" + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return trackLocations; // return empty list if error. It's OK for its way
    }

    private List<String> getTracksData(UUID trackUUID) {
        return getTracksData(trackUUID, DbSchemaHelper.get(getContext()).getOperationDatabase());
    }

    public static List<String> getTracksData(UUID trackUUID, SQLiteDatabase db) {
        List<String> tracksData = new ArrayList<>();
        // Ordering by track_data_index returns the chunks in the order insertOrUpdateTrackData
        // wrote them.
        Cursor cursor = db.rawQuery("select track_data from TracksData where track_uuid=? order by track_data_index", new String[] { trackUUID.toString() });
        ((AbstractWindowedCursor)cursor).setWindow(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                        new CursorWindow("TrackData", 1024L * 1024L * 10L)
                        : new CursorWindow("TrackData"));

        try {
            // The method returns null, not an empty list, when there are no rows, and callers test
            // for null.
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int columnIndex = cursor.getColumnIndex("track_data");
                String trackData = cursor.getString(columnIndex);
                tracksData.add(trackData);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "track uuid: " + trackUUID + "\n" + e.getMessage(), e);
            return null;
        } finally {
            if (!Utils.isNull(cursor)) {
                cursor.close();
            }
        }

        return tracksData;
    }

    public void deleteTrackData(Track track) {
        SQLiteDatabase db = DbSchemaHelper.get(this.getContext()).getOperationDatabase();
        // Removes every chunk of the track, whatever its index.
        db.delete(
                "TracksData",
                "track_uuid=?",
                new String[]{track.getUUID().toString()}
        );
    }

    @Override
    protected ContentValues getContentValues(Object object) {
        TrackData trackData = (TrackData) object;
        ContentValues values = new ContentValues();
        values.put("track_uuid", trackData.getTrackUUID().toString());
        values.put("track_data_index", trackData.getTrackIndex());
        values.put("track_data", trackData.getTrackData());
        return values;
    }

    @Override
    protected String[] getID(Object object) {
        TrackData trackData = (TrackData) object;
        // The order is UUID then chunk index, which must match the placeholder order in
        // getIDWhereClause.
        return new String[]{trackData.getTrackUUID().toString(), trackData.getTrackIndex().toString()};
    }

    @Override
    protected String getIDWhereClause() {
        return "track_uuid =? AND track_data_index =?";
    }

    @Override
    protected BaseCursorWrapper newInstance(Cursor cursor) {
        return new TracksDataCursorWrapper(cursor);
    }

    public List<TrackLocation> getTrackLocations(UUID trackUUID, TrackDbHelper.LoadTypes loadType) {
        List<TrackLocation> trackLocations;
        // Any value other than LIGHT, including null, takes the full load.
        if (TrackDbHelper.LoadTypes.LIGHT.equals(loadType)) {
            trackLocations = getTrackLocationsShortPreview(trackUUID); // LIGHT
        } else {
            trackLocations = getTrackLocationsFull(trackUUID); // FULL
        }
        return trackLocations;
    }

    public void insertOrUpdateTrackData(Track track) {
        if (Utils.isNull(track) || Utils.isNull(track.getTrackData())) return;

        // The slices below are taken from this copy rather than from the track's own list.
        List<TrackLocation> trackData = new ArrayList<>(track.getTrackData());

        // remove existing
        deleteTrackData(track);

        // Old chunks are deleted first so that a shorter list does not leave stale higher-index
        // chunks behind.
        int SIZE = DbSchema.TracksDataTable.TRACK_DATA_MAX_LENGTH;
        // The loop runs size / SIZE + 1 times. With SIZE 500 and 1200 locations, chunks 0, 1 and 2
        // hold 0–500, 500–1000 and 1000–1200. With exactly 1000 locations, or with none, the last
        // chunk is an empty JSON array.
        for (int index = 0; index <= trackData.size() / SIZE; index++) {
            final int startIndex = index * SIZE;
            int endIndex = startIndex + SIZE;
            if (endIndex > trackData.size()) endIndex = trackData.size();

            TrackData recordTrackData = new TrackData();
            recordTrackData.setTrackUUID(track.getUUID());
            recordTrackData.setTrackIndex(index);
            String trackDataLocationsJson = AppGson.get().getGson().toJson(
                    trackData.subList(startIndex, endIndex),
                    new TypeToken<ArrayList<TrackLocation>>() {
                    }.getType());
            recordTrackData.setTrackData(trackDataLocationsJson);

            insert(recordTrackData);
        }
    }


}
