/*
 * Stores and loads the GPS points of a track in the TrackLocations table, keyed by track UUID plus
 * SQLite rowid. get() hands out one shared helper and rebuilds it whenever a different non-null
 * context is passed. Reads go through the base query, whose result is cast to the
 * TrackLocationsCursorWrapper that newInstance creates, and can be thinned for previews.
 * insertOrUpdateAllTrackLocations either replaces all of a track's rows inside one transaction or
 * appends only unsaved points. getContentValues, getID and getIDWhereClause supply the row values
 * and key the base helper uses. Failures are logged rather than thrown, so callers get empty or
 * partial results.
 */
package valnovex.phototracker.database.track_locations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.Utils;

public class TrackLocationsDbHelper extends BaseDbHelper
{
    /**
     * PREVIEW selects the thinned list from getTrackLocationsShortPreview; FULL selects every
     * stored row.
     */
    public enum DataViewTypes
    {
        PREVIEW,
        FULL
    }

    private static final String TAG   = "TrackLocationsDbHelper";
    private static TrackLocationsDbHelper mDbHelper = null;

    public static TrackLocationsDbHelper get(Context context)
    {
        // The helper is rebuilt when none exists yet or when a non-null context differs from the
        // stored one. A null context reuses the existing helper.
        if(Utils.isNull(mDbHelper) || (!Utils.isNull(context) && !context.equals(mDbHelper.getContext())))
            mDbHelper = new TrackLocationsDbHelper(context);

        return mDbHelper;
    }

    private TrackLocationsDbHelper(Context context)
    {
        super("TrackLocations", context);
    }

    private List<TrackLocation> getTrackLocationsFull(UUID track_uuid)
    {		
    	List<TrackLocation> list = new ArrayList<TrackLocation>();

    	TrackLocationsCursorWrapper cursor = null;
        try
        {
            // rowid is named explicitly because the wrapper reads it, and getID later needs it to
            // address the row.
            cursor = (TrackLocationsCursorWrapper) query("track_uuid =?", new String[]{track_uuid.toString()}, null, null, null,
                    new String[]
                            {
                                    "rowid",
                                    "track_uuid",
                                    "time_stamp",
                                    "longitude",
                                    "latitude",
                                    "altitude",
                                    "hr",
                                    "cad"
                            });
            
            // On an empty result moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
            	TrackLocation location = (TrackLocation)cursor.getObject();
            	// Rows loaded from the table are flagged saved so that a later non-delete_all
            	// insert pass does not write them a second time.
            	location.setSaved(true);
                list.add(location);
                cursor.moveToNext();
            }
        }
        catch (OutOfMemoryError oom)
        {
            // The locations read before the failure are still returned, so a caller cannot tell an
            // error from a short track.
            Log.e(TAG, "getTrackLocationsFull.OutOfMemoryError: " + oom.getMessage()+"\n"+ Debug.getStackTrace(oom));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getTrackLocationsFull: " + ex.getMessage()+"\n"+ Debug.getStackTrace(ex));
        }
    	finally
    	{
	        // The cursor is null here if query itself threw. Otherwise it is closed on every path.
	        if (!Utils.isNull(cursor))
	        {
	            cursor.close();
	        }
    	}

        return list;
    }

    private List<TrackLocation> getTrackLocationsShortPreview(UUID track_uuid)
    {
        List<TrackLocation> full = getTrackLocationsFull(track_uuid);
        // preview keeps the first, the last and every tenth location
        List<TrackLocation> result = new ArrayList<TrackLocation>();
        try
        {
            // With a step of 10 and 25 locations, indices 0, 10, 20 and 24 are kept. A single
            // location is added once by the first branch. An empty track gives an empty list.
            for (int i = 0; i < full.size(); i++)
            {
                if (i == 0)
                    result.add(full.get(0));
                else if (i == full.size() - 1) // the end location
                    result.add(full.get(full.size() - 1));
                else if (i % DbSchema.TrackLocationsTable.TRACK_DATA_SHORT_PREVIEW_STEP == 0)
                    result.add(full.get(i));
            }
        }
        catch (OutOfMemoryError oom)
        {
            Log.e(TAG, "getTrackLocationsShortPreview.OutOfMemoryError: " + oom.getMessage()+"\n"+ Debug.getStackTrace(oom));
        }
        catch (Exception ex)
        {
            Log.e(TAG, "getTrackLocationsShortPreview: " + ex.getMessage()+"\n"+ Debug.getStackTrace(ex));
        }
        return result;
    }

    /**
     * The delete runs directly on the operation database and joins a transaction only if the
     * caller has already opened one.
     */
    public void deleteAllTrackLocations(Track track)
    {
        DbSchemaHelper.get(getContext()).getOperationDatabase()
                .delete("TrackLocations", "track_uuid=?", new String[]{track.getUUID().toString()});
    }

    protected ContentValues getContentValues(Object obj)
    {
        TrackLocation location = (TrackLocation)obj;

        ContentValues values = new ContentValues();
        // The track UUID must already be set, or toString fails. insertOrUpdateAllTrackLocations
        // assigns it before each insert.
        values.put("track_uuid", location.getTrackUUID().toString());

        values.put("time_stamp", Utils.isNull(location.getTimeStamp()) ? null :  location.getTimeStamp().getTime());

        values.put("longitude", location.getLongitude());
        values.put("latitude", location.getLatitude());
        values.put("altitude", location.getAltitude());
        values.put("hr", location.getHr());
        values.put("cad", location.getCad());

        return values;
    }

    /**
     * The array order must match the placeholders in getIDWhereClause: track UUID first, then
     * rowid.
     */
    protected String[] getID(Object obj)
    {
        TrackLocation location = (TrackLocation)obj;
        String[] whereArgs = new String[2];
        whereArgs[0] = location.getTrackUUID().toString();
        whereArgs[1] = Long.toString(location.getRowId());

        return whereArgs;
    }

    protected BaseCursorWrapper newInstance(Cursor cursor)
    {
        return new TrackLocationsCursorWrapper(cursor);
    }

    protected String getIDWhereClause()
    {
        return "track_uuid =? AND rowid =?";
    }

	public List<TrackLocation> getTrackLocations(UUID track_uuid, DataViewTypes dataViewType)
	{
		if (DataViewTypes.PREVIEW.equals(dataViewType))
			return getTrackLocationsShortPreview(track_uuid); 
		else
			return getTrackLocationsFull(track_uuid); 
	}

    /**
     * With delete_all true, every existing row of the track is removed and every non-null location
     * is inserted again. With delete_all false, only locations not flagged saved are inserted, and
     * existing rows are left unchanged.
     */
    public void insertOrUpdateAllTrackLocations(Track track, boolean delete_all)
    {
        try
        {
            if (Utils.isNull(track) || Utils.isNull(track.getTrackData()))
                return;

            List<TrackLocation> trackLocations = null;

            // not to change collection in foreach!
            trackLocations = new ArrayList<TrackLocation>(track.getTrackData());

            // The transaction is opened only for delete_all. If any insert throws, endTransaction
            // runs without setTransactionSuccessful, so the delete is rolled back along with the
            // inserts.
            if (delete_all)
                DbSchemaHelper.get(getContext()).getOperationDatabase().beginTransaction();
            try
            {
                if (delete_all)
                    deleteAllTrackLocations(track);

                for (TrackLocation location : trackLocations)
                {
                    if (!Utils.isNull(location) && (delete_all || !location.isSaved()))
                    {
                        // The parent track's UUID overwrites whatever UUID the location carried,
                        // so every row is tied to this track.
                        location.setTrackUUID(track.getUUID());
                        insert(location);
                    }
                }

                if (delete_all)
                    DbSchemaHelper.get(getContext()).getOperationDatabase().setTransactionSuccessful();
            }
            finally
            {
                if (delete_all)
                    DbSchemaHelper.get(getContext()).getOperationDatabase().endTransaction();
            }
        }
        catch (Exception | OutOfMemoryError ex)
        {
            // Errors and OutOfMemoryError are only logged, and the caller sees no signal that the
            // save failed.
            Log.e(TAG, "insertOrUpdateAllTrackLocations: " + ex.getMessage()+"\n"+ Debug.getStackTrace(ex));
        }
    }

}
