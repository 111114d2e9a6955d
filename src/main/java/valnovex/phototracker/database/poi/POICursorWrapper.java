/*
 * Builds a POI from the current row of a POIs query, reversing the column layout that
 * POIDbHelper.getContentValues writes. Columns are looked up by name, so the query must select
 * them under these names. The sync, active, access_type and server_time_stamp columns are read
 * through BaseCursorWrapper helpers that take a default, and photo_files is parsed back from JSON.
 */
package valnovex.phototracker.database.poi;

import android.database.Cursor;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackPhoto;
import valnovex.phototracker.utils.Utils;

public class POICursorWrapper extends BaseCursorWrapper {

    public POICursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        // uuid must be present and well formed, because UUID.fromString throws on null or
        // malformed text and that aborts reading the row.
        POI poi = new POI(UUID.fromString(getString(getColumnIndex("uuid"))));
        String userUUIDStr = getString(getColumnIndex("user_uuid"));
        poi.setUserUUID(Utils.isNull(userUUIDStr) ? null : UUID.fromString(userUUIDStr));
        poi.setDescription(getString(getColumnIndex("description")));
        // create_time holds epoch milliseconds.
        poi.setCreateTime(new Date(getLong(getColumnIndex("create_time"))));
        // photo_files holds a JSON array of TrackPhoto objects; the anonymous TypeToken subclass
        // carries the generic list type to Gson.
        List<TrackPhoto> photos = AppGson.get().getGson().fromJson(getString(getColumnIndex("photo_files")), new TypeToken<ArrayList<TrackPhoto>>(){}.getType());
        poi.setPhotoFiles(photos);
        int sync = getIntegerDefault("sync", DbSchema.NOT_SYNC);
        poi.setSync(sync);
        int active = getIntegerDefault("active", DbSchema.ACTIVE);
        poi.setActive(active);
        // The integer code goes through AccessTypes.fromInteger, with the public type's code given
        // as the default.
        AccessTypes accessType = AccessTypes.fromInteger(getIntegerDefault("access_type", AccessTypes.PUBLIC_TYPE.getValue()));
        poi.setAccessType(accessType);
        poi.setLatitude(getDouble(getColumnIndex("latitude")));
        poi.setLongitude(getDouble(getColumnIndex("longitude")));
        Date timeStamp = getDateNull("time_stamp");
        poi.setTimeStamp(timeStamp);
        long serverTimeStamp = getLongDefault("server_time_stamp", 0L);
        poi.setServerTimeStamp(serverTimeStamp);
        String timeZone = getString(getColumnIndex("time_zone"));
        poi.setTimeZone(timeZone);
        return poi;
    }

    /**
     * Reads the same server_time_stamp column that getObject reads as a long, but returns it as a
     * Date.
     */
    public Date getServerTimeStamp() { return this.getDateNull("server_time_stamp"); }

}
