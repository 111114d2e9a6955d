/*
 * Records a friendship link from one user to another, with a local timestamp, an active flag and a
 * server timestamp. find locates a matching link in a list.
 */
package valnovex.phototracker.model;

import java.util.Date;
import java.util.List;

public class Friend {

    private User mUser;
    private User mFriendUser;
    private Date mTimeStamp;
    private Integer mActive;
    private Long mServerTimeStamp;

    /**
     * Matches only when both the user and the friend user UUIDs are equal, so the pair is ordered:
     * A to B does not match B to A. Returns the first match or null. A list item with no user, no
     * friend user or a null UUID throws, and so does a query with no user.
     */
    public static Friend find(List<Friend> list, Friend friend) {
        for (Friend item : list) {
            if (item.getUser().getUUID().equals(friend.getUser().getUUID()) &&
                    item.getFriendUser().getUUID().equals(friend.getFriendUser().getUUID())) {
                return item;
            }
        }
        return null;
    }

    public Friend() {
    }

    public Integer getActive() {
        return mActive;
    }

    public User getFriendUser() {
        return mFriendUser;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public User getUser() {
        return mUser;
    }

    public void setActive(Integer active) {
        mActive = active;
    }

    public void setFriendUser(User friendUser) {
        mFriendUser = friendUser;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public void setUser(User user) {
        mUser = user;
    }

}
