/*
 * Base for cursor wrappers that turn database rows into model objects. Subclasses read the current
 * row with the helpers below, which map zero, NULL or blank values to null or to a default the
 * caller gives. Each subclass returns the built object from getObject.
 */
package valnovex.phototracker.database.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Date;
import java.util.UUID;

import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public abstract class BaseCursorWrapper extends CursorWrapper {

    public BaseCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    /**
     * Returns null when Utils.isNull accepts the text; otherwise it calls UUID.fromString, which
     * throws on malformed text.
     */
    protected static UUID getUUID(String uuid) {
        UUID uu_id = null;
        if(!Utils.isNull(uuid))
            uu_id = UUID.fromString(uuid);
        return uu_id;
    }
    /**
     * A stored value of 0 counts as no date, so a row holding 0 yields null instead of the epoch.
     */
    protected Date getDateNull(String columnName){
        if (getLong(getColumnIndex(columnName)) == 0)
            return null;
        return new Date(getLong(getColumnIndex(columnName)));
    }
    /**
     * Falls back to the default for whatever StringUtils.isNullOrBlank accepts, so an empty string
     * also returns default_.
     */
    protected String getStringDefault(String columnName, String default_) {
        String out = getString(getColumnIndex(columnName));
        if (StringUtils.isNullOrBlank(out))
            return default_;
        return out;
    }
    protected Integer getIntegerDefault(String columnName, Integer default_) {
        Integer out = getInt(getColumnIndex(columnName));
        if (isNull(getColumnIndex(columnName)))
            return default_;
        return out;
    }
    protected Long getLongDefault(String columnName, Long default_) {
        Long out = getLong(getColumnIndex(columnName));
        if (isNull(getColumnIndex(columnName)))
            return default_;
        return out;
    }
    protected Double getDoubleDefault(String columnName, Double default_) {
        Double out = getDouble(getColumnIndex(columnName));
        if (isNull(getColumnIndex(columnName)))
            return default_;
        return out;
    }
    /**
     * Builds the model object from the current row; BaseDbHelper calls it once for each row it
     * reads.
     */
    public abstract Object getObject();


}
