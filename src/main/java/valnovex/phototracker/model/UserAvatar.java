/*
 * Links an avatar image blob to its owner's user UUID, together with a sync value and local and
 * server timestamps. Static helpers look up an avatar in a list by owner UUID.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.utils.Utils;

public class UserAvatar {

    private UUID mUserUUID;
    private Blob mBlob;
    private Integer mSync;
    private Date mTimeStamp;
    private Long mServerTimeStamp;

    /**
     * Linear scan that returns the first avatar whose user UUID equals the argument, or null when
     * none does. The list and each element's user UUID must be non-null.
     */
    public static UserAvatar find(List<UserAvatar> items, UUID userUUID) {
        for (UserAvatar i : items) {
            if (i.getUserUUID().equals(userUUID)) {
                return i;
            }
        }
        return null;
    }

    /**
     * The local timestamp is set to creation time. The blob, sync value and server timestamp stay
     * null until their setters run.
     */
    public UserAvatar(UUID userUUID) {
        this.mUserUUID = userUUID;

        mTimeStamp = new Date();
    }

    public Blob getBlob() {
        return mBlob;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public Integer getSync() {
        return mSync;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public UUID getUserUUID() {
        return mUserUUID;
    }

    /**
     * Delegates to find using the item's user UUID, so item must be non-null. Any avatar in the
     * list with the same owner counts as a match.
     */
    public static boolean isExist(List<UserAvatar> items, UserAvatar item) {
        return (!Utils.isNull(find(items, item.getUserUUID())));
    }

    public void setBlob(Blob blob) {
        mBlob = blob;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }

    public void setSync(Integer sync) {
        this.mSync = sync;
    }

    public void setTimeStamp(Date timeStamp) {
        this.mTimeStamp = timeStamp;
    }

    public void setUserUUID(UUID userUUID) {
        this.mUserUUID = userUUID;
    }
}
