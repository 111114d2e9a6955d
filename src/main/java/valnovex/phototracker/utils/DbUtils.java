package valnovex.phototracker.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbUtils {

    private static final String TAG = "DbUtils";

    public static void addColumn(SQLiteDatabase db, String tableName, String columnName) {
        addColumn(db, tableName, columnName, StringUtils.EMPTY_STRING);
    }

    /**
     * Names are put into the statement as given. With a type, the SQL is for example ALTER TABLE t
     * ADD COLUMN c TEXT; with a blank type the column is added with no declared type.
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String columnType) {
        try {
            if (!isColumnExist(db, tableName, columnName)) {
                db.execSQL(
                        "ALTER TABLE " + tableName + " ADD COLUMN " + columnName +
                                (StringUtils.isNullOrBlank(columnType) ? StringUtils.EMPTY_STRING : StringUtils.ONE_SPACE_STRING + columnType)
                );
            }
        } catch (Exception e) {
            Log.e(TAG, "addColumn: " + e.toString());
        }
    }

    /**
     * script is expected to create tableName; only the name's presence is checked, not the table's
     * shape.
     */
    public static void addTable(SQLiteDatabase db, String tableName, String script) {
        try {

            if (!isTableExists(db, tableName)) {
                db.execSQL(script);
            }
        } catch (Exception e) {
            Log.e(TAG, "addTable: " + e.toString());
        }
    }

    public static boolean isColumnExist(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        try {
            cursor.moveToFirst();
            boolean isExist = false;
            do {
                // column 1 of table_info is the column name
                String name = cursor.getString(1);
                if (name.equals(columnName)) {
                    isExist = true;
                }
            } while (cursor.moveToNext());

            return isExist;
        } finally {
            cursor.close();
        }
    }

    public static boolean isTableExists(SQLiteDatabase db, String tableName) {
        boolean retval = false;
        // tableName is bound as a parameter, and any sqlite_master entry whose tbl_name equals it
        // counts as a match.
        Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if (c != null) {
            if (c.getCount() > 0) {
                retval = true;
                c.close();
            } else {
                c.close();
            }
        }
        return retval;
    }

}
