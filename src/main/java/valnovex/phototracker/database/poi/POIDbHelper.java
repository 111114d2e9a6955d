/*
 * Stores POIs in the POIs table and serves the lists and counts used for the current user's
 * points, friends' points and points inside a map viewport. Filters are composed from small
 * parenthesized SQL fragments. Fragments with a user placeholder take that UUID as a positional
 * argument, in the order the fragments appear. Rows are read through the BaseDbHelper query and
 * the POICursorWrapper returned by newInstance. Every write except deleteReal first sets the sync
 * flag, NOT_SYNC for local changes and SYNC for server data. All but updateSyncedSilent then stamp
 * the current time and rewrite the whole row from getContentValues. delete only flags a row
 * inactive, while deleteReal removes it.
 */
package valnovex.phototracker.database.poi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class POIDbHelper extends BaseDbHelper {
    private static final String TAG = "POIDbHelper";

    private static POIDbHelper mDbHelper;

    private POIDbHelper(Context context) {
        super("POIs", context);
    }

    /**
     * The cached instance is replaced whenever a non-null context not equal to the cached one's is
     * passed; a null context reuses an existing instance.
     */
    public static POIDbHelper get(Context context) {
        if( Utils.isNull(mDbHelper) ||
                ( !Utils.isNull(context) && !context.equals(mDbHelper.getContext()) ) ) {
            mDbHelper = new POIDbHelper(context);
        }
        return mDbHelper;
    }

    /**
     * Rows whose active column is null count as active; the public variant also requires
     * access_type to equal the public type's code.
     */
    private String getActiveAndPublicWhereClause() {
        return "((" + "active = " + DbSchema.ACTIVE + " OR " + "active is null )" +
                " AND " +
                "access_type=" + AccessTypes.PUBLIC_TYPE.getValue() + ")";
    }

    private String getActiveWhereClause() {
        return "(" + "active = " + DbSchema.ACTIVE + " OR " + "active is null )";
    }

    /**
     * Binds one argument and matches rows with no owner or owned by that user.
     */
    private String getUserWhereClause() {
        return "(" + "user_uuid is null " +
                " OR " + "user_uuid= ? " + ")";
    }

    /**
     * Has no parentheses, so callers combine it only with AND, which binds tighter than the OR
     * around it.
     */
    private String getUserNotWhereClause() {
        return "user_uuid<> ? ";
    }

    /**
     * Takes no argument, for use when nobody is signed in.
     */
    private String getUserWhereClauseWithoutUserUUID() {
        return "(" + "user_uuid is null " + ")";
    }
    /**
     * Binds one argument: the POI owner must appear as an active friend of that user in Friends.
     */
    private String getFriendsWhereClause() {
        return "(user_uuid in " +
                "( select friend_user_uuid from Friends" +
                " where user_uuid = ?" +
                " AND active=" + DbSchema.ACTIVE + "))";
    }

    /**
     * A null sync value is treated the same as NOT_SYNC.
     */
    private String getNotSynWhereClause() {
        return "(" + "sync is null " +
                " OR " + "sync= " + DbSchema.NOT_SYNC + ")";
    }

    private List<POI> getPOIsWithWhereClause(String whereClause, String[] whereArgs) {
        List<POI> res = new ArrayList<>();
        POICursorWrapper cursor = null;
        try {
            // Sorted newest first by create_time; any failure, including in the query itself, is
            // logged and the rows read so far are returned.
            cursor = (POICursorWrapper)query(whereClause, whereArgs, "create_time desc");
            cursor.moveToFirst();
            while( !cursor.isAfterLast() ) {
                POI item = (POI)cursor.getObject();
                res.add(item);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getPOIsWithWhereClause: " + e.toString());
        } finally {
            if( !Utils.isNull(cursor) ) {
                cursor.close();
            }
        }
        return res;
    }

    /**
     * A null id returns null without touching the database.
     */
    public POI getPOIById(UUID id) {
        if( Utils.isNull(id) ) {
            return null;
        }
        return (POI)getObjectById(id.toString());
    }

    public POI getActivePOIById(UUID id) {
        POI res = getPOIById(id);
        // Rows flagged inactive by delete are still found by getPOIById but yield null here.
        if( !Utils.isNull(res) && res.getActive() == DbSchema.ACTIVE ) {
            return res;
        }
        return null;
    }

    /**
     * Returns null rather than an empty list when nobody is signed in; otherwise lists the active
     * public POIs of the user's active friends.
     */
    public List<POI> getFriendPOIs() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if( Utils.isNull(currentUser) ) {
            return null;
        }
        return getPOIsWithWhereClause(getFriendsWhereClause() + " AND " +
                        getActiveAndPublicWhereClause(),
                new String[]{ (Utils.isNull(currentUser.getUUID()) ? null : currentUser.getUUID().toString()) });
    }

    public List<POI> getPOIsByBounds(LatLngBounds bounds) {
        if( Utils.isNull(getContext()) ) {
            return null;
        }
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        String userUUIDStr = (Utils.isNull(currentUser) || Utils.isNull(currentUser.getUUID()) ? StringUtils.EMPTY_STRING : currentUser.getUUID().toString());
        List<String> selectArgsList = new ArrayList<>();
        // This argument fills the placeholder in getUserWhereClause.
        selectArgsList.add(userUUIDStr);
        // The setting is read again while the clause is built; both reads must agree or the
        // argument count stops matching the placeholders.
        if( !Settings.get(getContext()).isOnlyMyPOIs() ) {
            // Second copy for getUserNotWhereClause; the clause then reads as (owned or ownerless
            // and active) OR (someone else's and active and public), since AND binds tighter than
            // OR.
            selectArgsList.add(userUUIDStr);
        }
        // Bounds arguments follow the user arguments in placeholder order: longitude as northeast,
        // southwest, northeast, southwest, then latitude in the same pattern.
        selectArgsList.add(String.valueOf(bounds.northeast.longitude));
        selectArgsList.add(String.valueOf(bounds.southwest.longitude));
        selectArgsList.add(String.valueOf(bounds.northeast.longitude));
        selectArgsList.add(String.valueOf(bounds.southwest.longitude));
        // With southwest latitude 10 and northeast 20, a point at 15 gives |30 - 30| = 0 <= 10 and
        // is kept, one at 20 gives 10 <= 10 and is kept on the edge, and one at 25 gives 20 > 10
        // and is dropped; latitude-latitude adds zero, leaving northeast minus southwest on the
        // right.
        selectArgsList.add(String.valueOf(bounds.northeast.latitude));
        selectArgsList.add(String.valueOf(bounds.southwest.latitude));
        selectArgsList.add(String.valueOf(bounds.northeast.latitude));
        selectArgsList.add(String.valueOf(bounds.southwest.latitude));
        // point lies inside the bounds: |2*x - ne - sw| <= ne - sw
        return getPOIsWithWhereClause("(" + getUserWhereClause() + " AND " + getActiveWhereClause() +
                                        (Settings.get(getContext()).isOnlyMyPOIs() ? StringUtils.EMPTY_STRING : " OR " +
                                                getUserNotWhereClause() + " AND " +
                                                getActiveAndPublicWhereClause() ) +
                                        ")" +
                                        " AND abs(longitude+longitude - ? - ? ) <= " +
                                            "longitude-longitude + ? - ? " +
                                        " AND abs(latitude+latitude - ? - ? ) <= " +
                                            "latitude-latitude + ? - ? ",
                selectArgsList.toArray(new String[0]));
    }

    public long getFriendPOIsCount(long defaultValue) {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if( Utils.isNull(currentUser) ) {
            // With no signed-in user the result is 0, not defaultValue; defaultValue is returned
            // only when the count fails.
            return 0;
        }
        try {
            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            // Same filter as getFriendPOIs, so the count matches the length of that list.
            return DatabaseUtils.queryNumEntries(db, "POIs",
                    getActiveAndPublicWhereClause() + " AND " +
                            "user_uuid in " +
                            "( select friend_user_uuid from Friends" +
                            " where user_uuid = ?" +
                            " AND active=" + DbSchema.ACTIVE + ")",
                    new String[]{currentUser.getUUID().toString()});
        } catch (Exception e) {
            Log.e(TAG, "getFriendPOIsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    public List<POI> getMyPOIs() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        // Without a user only ownerless active POIs are listed; with one, getPOIsByUserUUID also
        // returns the user's own.
        if( Utils.isNull(currentUser) ) {
            return getPOIsWithWhereClause(getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause(), null);
        }
        return getPOIsByUserUUID(currentUser.getUUID());
    }

    public List<POI> getPOIsByUserUUID(UUID userUUID) {
        // Ownerless rows are returned alongside the given user's own active rows.
        return getPOIsWithWhereClause(getUserWhereClause() + " AND " + getActiveWhereClause(),
                new String[]{(Utils.isNull(userUUID) ? null : userUUID.toString())});
    }

    public long getMyPOIsCount(long defaultValue) {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        try {
            List<String> whereArgs = new ArrayList<>();
            String whereClause = StringUtils.EMPTY_STRING;
            // Uses the same selection as getMyPOIs so count and list agree; a signed-in user
            // without a UUID throws below and defaultValue is returned.
            if (Utils.isNull(currentUser)) {
                whereClause = getUserWhereClauseWithoutUserUUID() + " AND " + getActiveWhereClause();
            } else {
                whereClause = getActiveWhereClause() + " AND " + getUserWhereClause();
                whereArgs.add(currentUser.getUUID().toString());
            }
            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            return DatabaseUtils.queryNumEntries(db, "POIs",
                    whereClause,
                    whereArgs.toArray(new String[0]));
        } catch (Exception e) {
            Log.e(TAG, "getPOIsCount: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
        return defaultValue;
    }

    public List<POI> getNotSyncPOIs() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        // Returns null rather than an empty list when nobody is signed in.
        if( Utils.isNull(currentUser) ) {
            return null;
        }
        // No active filter is applied, so rows soft-deleted by delete, which marks them NOT_SYNC,
        // are returned as well.
        return getPOIsWithWhereClause(getUserWhereClause() + " AND " + getNotSynWhereClause(),
                new String[]{ currentUser.getUUID().toString() });
    }

    public long getNotSyncedPOIsCount(long defaultValue) {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        if( Utils.isNull(currentUser) ) {
            // With no signed-in user the result is 0; defaultValue is returned only when the count
            // fails.
            return 0;
        }
        try {
            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            // Same filter as getNotSyncPOIs, so the count matches that list.
            return DatabaseUtils.queryNumEntries(db, "POIs",
                    getUserWhereClause() + " AND " +
                            getNotSynWhereClause(),
                    new String[]{ currentUser.getUUID().toString() });
        } catch (Exception e) {
            Log.e(TAG, "getNotSyncedPOIsCount error occurred, returned def value. " + e.toString());
        }
        return defaultValue;
    }

    @Override
    protected ContentValues getContentValues(Object object) {
        POI poi = (POI)object;
        if( Utils.isNull(poi) ) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("uuid", poi.getUUID().toString());
        values.put("user_uuid", Utils.isNull(poi.getUserUUID()) ? null : poi.getUserUUID().toString());
        values.put("description", poi.getDescription());
        // createTime must be non-null; it is stored as epoch milliseconds.
        values.put("create_time", poi.getCreateTime().getTime());
        // The photo list is copied into an ArrayList matching the TypeToken type POICursorWrapper
        // reads back; a null photo list throws here.
        List<TrackPhoto> photoList = new ArrayList<>(poi.getPhotoFiles());
        values.put("photo_files", AppGson.get().getGson().toJson(photoList, new TypeToken<ArrayList<TrackPhoto>>(){}.getType()));
        values.put("sync", poi.getSync());
        values.put("active", poi.getActive());
        // The access type must be non-null; only its integer code is stored.
        values.put("access_type", poi.getAccessType().getValue());
        values.put("latitude", poi.getLatitude());
        values.put("longitude", poi.getLongitude());
        values.put("time_stamp", Utils.isNull(poi.getTimeStamp()) ? null : poi.getTimeStamp().getTime());
        values.put("server_time_stamp", poi.getServerTimeStamp());
        values.put("time_zone", poi.getTimeZone());
        return values;
    }

    // region Update methods

    /**
     * inserts as not synced
     * @param poi data
     */
    public void insert(POI poi) {
        if( Utils.isNull(poi) ) {
            return;
        }
        // The flag is set on the caller's object, which keeps it after the call.
        poi.setSync(DbSchema.NOT_SYNC);
        insertDb(poi);
    }

    /**
     * gets from sync
     * @param poi data
     */
    public void insertSynced(POI poi) {
        if( Utils.isNull(poi) ) {
            return;
        }
        poi.setSync(DbSchema.SYNC);
        insertDb(poi);
    }

    public boolean update(POI poi) {
        if( Utils.isNull(poi) ) {
            return false;
        }
        poi.setSync(DbSchema.NOT_SYNC);
        // A local edit is marked NOT_SYNC so getNotSyncPOIs picks it up; database errors are
        // rethrown by updateDb rather than turned into false.
        return updateDb(poi, true);
    }

    /**
     * gets from sync
     * @param poi data
     */
    public void updateSynced(POI poi) {
        if( Utils.isNull(poi) ) {
            return;
        }
        poi.setSync(DbSchema.SYNC);
        updateDb(poi, true);
    }
    /**
     * Like updateSynced, but the POI keeps its existing time stamp.
     */
    public void updateSyncedSilent(POI poi) {
        if( Utils.isNull(poi) ) {
            return;
        }
        poi.setSync(DbSchema.SYNC);
        updateDb(poi, false);
    }

    /**
     * deletes by remove flag
     * @param poi data
     */
    public void delete(POI poi) {
        if( Utils.isNull(poi) ) {
            return;
        }
        // Soft delete: the full row is rewritten inactive and NOT_SYNC, so it drops out of every
        // active-filtered query yet is still returned by getNotSyncPOIs.
        poi.setActive(DbSchema.NOT_ACTIVE);
        poi.setSync(DbSchema.NOT_SYNC);
        poi.setTimeStamp(Calendar.getInstance().getTime());
        SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();

        String whereClause = "uuid =?";
        String[] whereArgs = new String[]{poi.getUUID().toString()};
        ContentValues contentValues = getContentValues(poi);
        db.update("POIs", contentValues, whereClause, whereArgs);
    }

    /**
     * deletes the row from the db
     * @param poi data
     */
    public void deleteReal(POI poi) {
        if( Utils.isNull(poi) ) {
            return;
        }
        SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
        // Removes the row outright, so nothing remains for getNotSyncPOIs to return.
        db.delete("POIs", "uuid=?", new String[]{poi.getUUID().toString()});
    }

    /**
     * real insert into db
     * @param poi data
     */
    private void insertDb(POI poi) {
        if( Utils.isNull(poi) ) {
            return;
        }
        try {
            // The caller's POI receives the insert time before its row values are built from it.
            poi.setTimeStamp(Calendar.getInstance().getTime());
            ContentValues values = getContentValues(poi);
            SQLiteDatabase db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            db.insert("POIs", null, values);
        } catch(Exception e) {
            // Logged and then rethrown, so callers still see the failure.
            Log.e(TAG, "insertDb: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            throw e;
        }
    }

    /**
     * real update in db
     * @param poi data
     */
    private boolean updateDb(POI poi, boolean setTimeStamp) {
        if( Utils.isNull(poi) ) {
            return false;
        }
        SQLiteDatabase db;
        try {
            // Only updateSyncedSilent passes false here, leaving the stored time stamp as it was.
            if( setTimeStamp ) {
                poi.setTimeStamp(Calendar.getInstance().getTime());
            }

            db = DbSchemaHelper.get(getContext()).getOperationDatabase();
            String whereClause = "uuid =?";
            String[] whereArgs = new String[]{poi.getUUID().toString()};
            ContentValues contentValues = getContentValues(poi);
            db.update("POIs", contentValues, whereClause, whereArgs);
            // True means the update statement ran, not that a row with this uuid existed.
            return true;
        } catch(Exception e) {
            Log.e(TAG, "updateDb: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
            throw e;
        }
    }

    // endregion

    @Override
    protected String[] getID(Object object) {
        // Supplies the single argument for the one placeholder in getIDWhereClause.
        return new String[]{((POI)object).getUUID().toString()};
    }

    @Override
    protected String getIDWhereClause() { return "uuid=?"; }

    @Override
    protected BaseCursorWrapper newInstance(Cursor cursor) {
        // getPOIsWithWhereClause casts the query result to POICursorWrapper, which holds because
        // of this return.
        return new POICursorWrapper(cursor);
    }

}
