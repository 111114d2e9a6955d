/*
 * Generic create, read, update and delete layer over one named table, using the database from
 * DbSchemaHelper. Subclasses supply four hooks: row-to-object mapping (newInstance), object-to-row
 * mapping (getContentValues), and the key's where clause and values (getIDWhereClause, getID).
 * Reads go through query, which wraps the cursor in the subclass's wrapper; getObjects and
 * getObject then walk it, call getObject per row and close it. Writes match rows with
 * getIDWhereClause plus getID, so the number of placeholders and values must agree.
 */
package valnovex.phototracker.database.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.utils.Utils;

public abstract class BaseDbHelper {
    private static final String TAG = "BaseDbHelper";
    /**
     * Held weakly so the helper does not keep the Context alive; as a result getContext can return
     * null once the Context is collected.
     */
    private WeakReference<Context> mWeakContext;
    private String mTableName;

    protected BaseDbHelper(String tableName, Context context){
        super();
        this.mTableName = tableName;
        this.mWeakContext = new WeakReference<Context>(context);
    }

    public Context getContext(){
        if (Utils.isNull(mWeakContext))
            return null;
        return mWeakContext.get();
    }
    protected abstract ContentValues getContentValues(final Object object);
    protected abstract BaseCursorWrapper newInstance(Cursor cursor);
    protected abstract String[] getID(final Object object);
    protected abstract String getIDWhereClause();

    protected BaseCursorWrapper query(String whereClause, String[] whereArgs){
        return  query(whereClause, whereArgs,  null, null, null, null);
    }
    protected BaseCursorWrapper query(String whereClause, String[] whereArgs, String orderBy){
        return  query(whereClause, whereArgs,  null, orderBy, null, null);
    }

    /**
     * Every read path ends here; having is always null, and a null columns array selects all
     * columns.
     */
    protected BaseCursorWrapper query(String whereClause, String[] whereArgs, String groupBy, String orderBy, String limit, String[] columns){
        Cursor cursor = DbSchemaHelper.get(getContext()).getOperationDatabase().query(
                getTableName(),
                columns,
                whereClause,
                whereArgs,
                groupBy,    // groupBy
                null, // having
                orderBy,    // orderBy
                limit
        );
        return newInstance(cursor);
    }
    public String getTableName() {
        return mTableName;
    }

    protected List<Object> getObjects(String whereClause, String[] whereArgs, String orderBy){
        return  getObjects(whereClause, whereArgs, null, orderBy, null);
    }

    protected List<Object> getObjects(String whereClause, String[] whereArgs){
        return  getObjects(whereClause, whereArgs, null);
    }
    /**
     * Rows read before an exception are kept: the error is logged and the partial list is
     * returned. The cursor is closed in every case where it was opened and is still open.
     */
    protected List<Object> getObjects(String whereClause, String[] whereArgs, String groupBy, String orderBy, String limit){
        List<Object> objects = new ArrayList<>();
        BaseCursorWrapper cursor = null;
        try {
            cursor = query(whereClause, whereArgs, groupBy, orderBy, limit, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                objects.add(cursor.getObject());
                cursor.moveToNext();
            }
        } catch (Exception ex){
            Log.e(TAG, "getObjects: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        } finally {
            if (!(Utils.isNull(cursor) || cursor.isClosed()))
                cursor.close();
        }
        return objects;
    }

    /**
     * Returns the first matching row's object, or null when nothing matches or reading fails; any
     * further matches are ignored.
     */
    protected Object getObject(String whereClause, String[] whereArgs){
        Object object = null;
        BaseCursorWrapper cursor = null;
        try {
            cursor = query(whereClause, whereArgs);
            if (cursor.getCount() == 0)
                return null;
            cursor.moveToFirst();
            object = cursor.getObject();
        } catch (Exception ex) {
            Log.e(TAG, "getObject: " + ex.getMessage() + "\n" + Debug.getStackTrace(ex));
        } finally {
            if (!Utils.isNull(cursor))
                cursor.close();
        }
        return object;
    }
    /**
     * Returns the result of SQLiteDatabase.insert: the new row id, or -1 on failure.
     */
    public long insert(final Object object) {
        ContentValues values = getContentValues(object);
        SQLiteDatabase sqlDatabase = DbSchemaHelper.get(getContext()).getOperationDatabase();
        return sqlDatabase.insert(getTableName(), null, values);
    }

    /**
     * The numeric overloads return null for a null id; the String overload passes its argument
     * straight to the query.
     */
    public Object getObjectById(Long objectID){
        if (Utils.isNull(objectID))
            return null;
        return getObject(getIDWhereClause(), new String[]{objectID.toString()});
    }
    public Object getObjectById(Integer objectID){
        if (Utils.isNull(objectID))
            return null;
        return getObject(getIDWhereClause(), new String[]{objectID.toString()});
    }
    public Object getObjectById(String objectUUID){
        return getObject(getIDWhereClause(), new String[]{objectUUID});
    }
    /**
     * Does nothing when the object or its id array is null; the id array supplies the arguments
     * for getIDWhereClause.
     */
    public void delete(Object object) {
        if (Utils.isNull(object))
            return;
        String[] id = getID(object);
        if (Utils.isNull(id))
            return;
        DbSchemaHelper.get(getContext()).getOperationDatabase().delete(
                getTableName(),
                getIDWhereClause(),
                id
        );
    }
    /**
     * Rewrites every column from getContentValues, the key included, on the rows matched by the
     * key.
     */
    public void update(Object object){
        if (Utils.isNull(object))
            return;
        String[] id = getID(object);
        if (Utils.isNull(id))
            return;
        ContentValues values = getContentValues(object);
        DbSchemaHelper.get(getContext()).getOperationDatabase().update(
                getTableName(),
                values,
                getIDWhereClause(),
                id
        );
    }
}
