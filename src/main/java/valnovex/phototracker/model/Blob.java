/*
 * Holds a byte payload keyed by a UUID; the no-argument constructor leaves the UUID null, while
 * createNewInstance assigns a random one.
 */
package valnovex.phototracker.model;

import java.util.UUID;

public class Blob {

    private byte[] mData;
    private UUID mUUID;

    public Blob() {
        this.mUUID = null;
    }
    public Blob(UUID uuid) {
        this.mUUID = uuid;
    }

    public static Blob createNewInstance() {
        UUID uuidNext = UUID.randomUUID();
        return new Blob(uuidNext);
    }

    public byte[] getData() { return mData; }
    public UUID getUUID() { return mUUID; }
    public void setData(byte[] data) { this.mData = data; }
    public void setUUID(UUID uuid) { this.mUUID = uuid; }
}
