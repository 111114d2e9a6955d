package valnovex.phototracker.database.tracks_data;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.TrackData;

/**
 * One stored chunk of a track's points: the track UUID, the chunk index and its JSON text.
 */
public class TracksDataCursorWrapper extends BaseCursorWrapper {

    public TracksDataCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        TrackData trackData = new TrackData();
        trackData.setTrackUUID(UUID.fromString(getString(getColumnIndex("track_uuid"))));
        trackData.setTrackIndex(getInt(getColumnIndex("track_data_index")));
        trackData.setTrackData(getString(getColumnIndex("track_data")));
        return trackData;
    }
}
