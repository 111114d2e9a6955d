/*
 * Builds a UserLocation from the current row: the user's UUID, the time, time zone and server time
 * stamp, and longitude, latitude and altitude as doubles. user_uuid must be non-NULL, because
 * UUID.fromString throws on null; the other columns are read without checks.
 */
package valnovex.phototracker.database.user_locations;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.UserLocation;

/**
 * The last known location of one user, as UserLocationDbHelper stores it.
 */
public class UserLocationCursorWrapper extends BaseCursorWrapper {

    public UserLocationCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        UserLocation userLocation = new UserLocation(UUID.fromString(getString(getColumnIndex("user_uuid"))));
        userLocation.setTimeStamp(getDateNull("time_stamp"));
        userLocation.setTimeZone(getString(getColumnIndex("time_zone")));
        userLocation.setServerTimeStamp(getLong(getColumnIndex("server_time_stamp")));
        userLocation.setLongitude(getDouble(getColumnIndex("longitude")));
        userLocation.setLatitude(getDouble(getColumnIndex("latitude")));
        userLocation.setAltitude(getDouble(getColumnIndex("altitude")));
        return userLocation;
    }
}
