/*
 * Singleton helper for the Blobs table, storing each Blob's uuid and data. It plugs Blob mapping
 * into BaseDbHelper and adds Blob-typed insert, update and delete that write straight to the table
 * by uuid. Because these overloads are more specific, calls made with a Blob argument reach them
 * rather than the inherited Object versions.
 */
package valnovex.phototracker.database.blobs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.model.Blob;

public class BlobDbHelper extends BaseDbHelper {
    @SuppressWarnings("unused")
    private static final String TAG = "BlobDbHelper";

    private static BlobDbHelper blobDbHelper;
    private Context mContext;

    /**
     * The first Context passed is kept; later calls return the same instance whatever Context they
     * pass.
     */
    public static BlobDbHelper get(Context context) {
        if (blobDbHelper == null) {
            blobDbHelper = new BlobDbHelper(context);
        }
        return blobDbHelper;
    }

    private BlobDbHelper(Context context) {
        super("Blobs", context);
        mContext = context;
    }

    /**
     * The blob and its UUID must be non-null, since the where argument is built from them before
     * anything else runs.
     */
    public void delete(final Blob blob){
        String[] whereArgs = new String[]{
                blob.getUUID().toString()
        };
        SQLiteDatabase sqlDatabase = DbSchemaHelper.get(mContext).getOperationDatabase();
        sqlDatabase.delete("Blobs",
                "uuid =?",
                whereArgs);

    }
    protected ContentValues getContentValues(final Object object) {
        Blob blob = (Blob)object;
        ContentValues values = new ContentValues();
        values.put("uuid", blob.getUUID().toString());
        values.put("data", blob.getData());
        return values;
    }
    protected String[] getID(final Object object){
        Blob blob = (Blob)object;
        return new String[] { blob.getUUID().toString() };
    }
    protected String getIDWhereClause(){
        return "uuid=?";
    }
    /**
     * Looks the blob up through BaseDbHelper.getObject, so it returns null when no row has this
     * uuid; a null id throws.
     */
    public Blob getBlobById(UUID id){
        return (Blob)getObjectById(id.toString());
    }
    /**
     * Unlike the inherited insert, this overload discards the new row id.
     */
    public void insert(final Blob blob) {
        ContentValues values = getContentValues(blob);
        SQLiteDatabase sqlDatabase = DbSchemaHelper.get(mContext).getOperationDatabase();
        sqlDatabase.insert("Blobs", null, values);
    }
    protected BaseCursorWrapper newInstance(Cursor cursor){
        return new BlobCursorWrapper(cursor);
    }
    public void update(final Blob blob){
        String[] whereArgs = new String[] {
                blob.getUUID().toString()
        };
        ContentValues values = getContentValues(blob);
        SQLiteDatabase sqlDatabase = DbSchemaHelper.get(mContext).getOperationDatabase();
        sqlDatabase.update("Blobs", values,
                "uuid =?",
                whereArgs);
    }

}
