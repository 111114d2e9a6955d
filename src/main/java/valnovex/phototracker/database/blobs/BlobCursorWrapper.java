/*
 * Turns the current row of a blob query into a Blob, taking its id from the uuid column and its
 * bytes unchanged from the data column.
 */
package valnovex.phototracker.database.blobs;

import android.database.Cursor;

import java.util.UUID;

import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.model.Blob;

public class BlobCursorWrapper extends BaseCursorWrapper {

    public BlobCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Object getObject() {
        Blob blob = new Blob(UUID.fromString(getString(getColumnIndex("uuid"))));
        blob.setData(getBlob(getColumnIndex("data")));
        return blob;
    }
}
