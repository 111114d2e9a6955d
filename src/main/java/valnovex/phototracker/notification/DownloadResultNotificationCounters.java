/*
 * Holds running int totals of downloaded items, one per kind, which callers add to, merge, reset
 * and format into the finish message. addCounts folds another instance into this one field by
 * field, and clear sets those fields back to zero. getFormatted fills the
 * backend_download_group_finished string with tracks, users, friends, comments, likes and
 * messages, in that order. The user-avatar total is handled only by its own setter and getter.
 */
package valnovex.phototracker.notification;

import android.content.Context;

import valnovex.phototracker.R;

/**
 * Counters for showing complete result on finished downloading
 */
public class DownloadResultNotificationCounters {

    private int mTracksCount;
    private int mFriendsCount;
    private int mUsersCount;
    private int mLikesCount;
    private int mCommentsCount;
    private int mMessagesCount;
    /**
     * Changed only by setUserAvatarsCount. addCounts, clear and getFormatted leave it out.
     */
    private int mUserAvatarsCount;

    public DownloadResultNotificationCounters() {
    }

    public void addCommentsCount(int commentsCount) {
        mCommentsCount += commentsCount;
    }

    /**
     * Only the argument is read. Example: 2 tracks and 1 like merged with 3 tracks and 4 likes
     * gives 5 tracks and 5 likes.
     */
    public void addCounts(DownloadResultNotificationCounters groupCounters) {
        addTracksCount(groupCounters.getTracksCount());
        addFriendsCount(groupCounters.getFriendsCount());
        addUsersCount(groupCounters.getUsersCount());
        addLikesCount(groupCounters.getLikesCount());
        addCommentsCount(groupCounters.getCommentsCount());
        addMessagesCount(groupCounters.getMessagesCount());
    }

    public void addFriendsCount(int friendsCount) {
        mFriendsCount += friendsCount;
    }

    public void addLikesCount(int likesCount) {
        mLikesCount += likesCount;
    }

    public void addMessagesCount(int messagesCount) {
        mMessagesCount += messagesCount;
    }

    public void addTracksCount(int tracksCount) {
        mTracksCount += tracksCount;
    }

    public void addUsersCount(int usersCount) {
        mUsersCount += usersCount;
    }

    /**
     * Zeroes the six totals that addCounts merges; mUserAvatarsCount keeps its value.
     */
    public void clear() {
        setTracksCount(0);
        setUsersCount(0);
        setFriendsCount(0);
        setLikesCount(0);
        setCommentsCount(0);
        setMessagesCount(0);
    }

    public int getCommentsCount() {
        return mCommentsCount;
    }

    /**
     * The format string must take six integers in exactly this argument order. Example: 5 tracks,
     * 1 user, 0 friends, 2 comments, 3 likes and 0 messages fill its placeholders in that order.
     */
    public String getFormatted(Context context) {
        return String.format(context.getResources().getString(R.string.backend_download_group_finished), getTracksCount(),
                getUsersCount(), getFriendsCount(), getCommentsCount(), getLikesCount(), getMessagesCount());
    }

    public int getFriendsCount() {
        return mFriendsCount;
    }

    public int getLikesCount() {
        return mLikesCount;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public int getTracksCount() {
        return mTracksCount;
    }

    public int getUserAvatarsCount() {
        return mUserAvatarsCount;
    }

    public int getUsersCount() {
        return mUsersCount;
    }

    public void setCommentsCount(int commentsCount) {
        mCommentsCount = commentsCount;
    }

    public void setFriendsCount(int friendsCount) {
        mFriendsCount = friendsCount;
    }

    public void setLikesCount(int likesCount) {
        mLikesCount = likesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public void setTracksCount(int tracksCount) {
        mTracksCount = tracksCount;
    }

    public void setUserAvatarsCount(int userAvatarsCount) {
        mUserAvatarsCount = userAvatarsCount;
    }

    public void setUsersCount(int usersCount) {
        mUsersCount = usersCount;
    }

}
