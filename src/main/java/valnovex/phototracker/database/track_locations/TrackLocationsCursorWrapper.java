/*
 * Turns the current row of a TrackLocations cursor into a TrackLocation model by reading each
 * column by name. The query projection must therefore include rowid, track_uuid and the six value
 * columns read below.
 */
package valnovex.phototracker.database.track_locations;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackLocation;

public class TrackLocationsCursorWrapper extends BaseCursorWrapper
{
    public TrackLocationsCursorWrapper(Cursor cursor)
    {
        super(cursor);
    }

    @Override
    public Object getObject()
    {
        TrackLocation location = new TrackLocation();
        location.setRowId(getLong(getColumnIndex("rowid")));
        // If track_uuid is malformed, UUID.fromString throws. getTrackLocationsFull catches that
        // and returns the locations read before that row.
        location.setTrackUUID(UUID.fromString(getString(getColumnIndex("track_uuid"))));
        // The timestamp is read by column name through the base helper because getContentValues
        // stores a missing timestamp as SQL NULL.
        location.setTimeStamp(getDateNull("time_stamp"));
        location.setLongitude(getDouble(getColumnIndex("longitude")));
        location.setLatitude(getDouble(getColumnIndex("latitude")));
        location.setAltitude(getDouble(getColumnIndex("altitude")));
        location.setHr(getLong(getColumnIndex("hr")));
        location.setCad(getLong(getColumnIndex("cad")));

        return location;
    }

}
