/*
 * Models a user account: an identity UUID, names, email and password, locale, tokens and access
 * flags for several photo-cloud services, an avatar, and three UUID lists of favorite tracks,
 * hidden tracks and hidden online users. The add methods for these lists skip duplicates and
 * create a list when it is null. The remove methods do nothing on a null list. The track filters
 * take a caller's Track list and build a new list from members that pass a UUID membership test
 * against these lists. Static helpers look up a User in a list by UUID.
 */
package valnovex.phototracker.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class User {

    /**
     * Each constant carries a fixed numeric code from 0 to 4, and fromInteger maps a code back to
     * its constant.
     */
    public enum PhotoCloudTypes {
        NONE(0)
        , FLICKR(1)
        , MAIL_RU(2)
        , VK(3)
        , GOOGLE_PHOTOS(4);
        private final int value;
        PhotoCloudTypes(final int newValue) {
            value = newValue;
        }
        public Integer getValue() {
            return value;
        }
        /**
         * Codes outside 0 to 4 fall out of the switch and return null; for example, fromInteger(3)
         * gives VK and fromInteger(7) gives null. A null argument throws NullPointerException when
         * the switch unboxes it.
         */
        public static PhotoCloudTypes fromInteger(Integer value) {
            switch (value) {
                case 1:
                    return PhotoCloudTypes.FLICKR;
                case 2:
                    return PhotoCloudTypes.MAIL_RU;
                case 3:
                    return PhotoCloudTypes.VK;
                case 4:
                    return PhotoCloudTypes.GOOGLE_PHOTOS;
                case 0:
                    return PhotoCloudTypes.NONE;
            }
            return null;
        }
    }

    private UUID mUUID;
    private String mName;
    private String mFullName;
    private String mGoogleId;
    private String mGoogleEmail;
    private PhotoCloudTypes mPhotoCloudType;
    private String mEmail;
    private String mPassword;
    private String mLocale;
    private Date mCreateTimeStamp;
    private Date mTimeStamp;
    private Long mServerTimeStamp;
    private UUID mRegistrationToken;
    private UUID mAccessToken;
    private Integer mActive;
    private Integer mShowAdds;
    private UserAvatar mUserAvatar;
    /**
     * The public constructors start these three lists empty. The setters can replace them with any
     * list, including null, and the add and remove helpers tolerate a null list.
     */
    private List<UUID> mFavoritesTracks;
    private List<UUID> mHideTracks;
    private List<UUID> mHideOnlineUsers;

    private String mGooglePhotosRefreshTokenPro;
    private String mVKAccessToken;
    private String mVKAccessTokenPro;
    private String mMailRURefreshToken;
    private String mMailRUUid;

    private String mGooglePhotosRefreshToken;

    private String mFlickrAccessToken;
    private String mFlickrAccessTokenSecret;

    /**
     * These flags have no initializer, so they stay null until a setter runs, separate from true
     * and false.
     */
    private Boolean mHasGooglePhotosAccess;
    private Boolean mHasVKAccess;
    private Boolean mHasFlickrAccess;
    private Boolean mHasMailRUAccess;

    private UserAddInfo mAddInfo = new UserAddInfo();

    /**
     * Sets the local timestamp to the current time and starts with no avatar. mAddInfo already
     * holds a fresh UserAddInfo from its field initializer.
     */
    public User(UUID uuid) {

        mFavoritesTracks = new ArrayList<>();
        mHideTracks = new ArrayList<>();
        mHideOnlineUsers = new ArrayList<>();

        this.mUUID = uuid;
        mTimeStamp = new Date();
        mUserAvatar = null;
    }

    public User() {
        this(UUID.randomUUID());

        mAddInfo = new UserAddInfo();
    }

    /**
     * Returns the list instead of changing it only in place, because a null list is replaced by a
     * new ArrayList that the caller must store. A UUID is added only when ListUtils.getIndex
     * reports no index of 0 or more, so the list holds no duplicates.
     */
    private List<UUID> addListItem(List<UUID> list, UUID uuidTrack) {
        if (Utils.isNull(list)) {
            list = new ArrayList<UUID>();
        }
        if (ListUtils.getIndex(list, uuidTrack) >= 0) {
            return list;
        }
        list.add(uuidTrack);
        return list;
    }

    /**
     * Matches by UUID, not by reference, and returns the instance found in the list rather than
     * the argument. A null list or null item gives null. Unlike isExist, it does not skip null
     * elements.
     */
    public static User findUser(List<User> items, User item) {
        if ( (Utils.isNull(items)) || (Utils.isNull(item)) ){
            return null;
        }
        for (User user : items) {
            if (user.getUUID().equals(item.getUUID())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Null elements and elements with a null UUID are skipped, so they never match.
     */
    public static boolean isExist(List<User> items, User item) {
        if ( (Utils.isNull(items)) || (Utils.isNull(item)) ) {
            return false;
        }
        for (User i : items) {
            if ( (Utils.isNull(i)) || (Utils.isNull(i.getUUID())) ) {
                continue;
            }
            if (i.getUUID().equals(item.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear scan using UUID.equals. A null or empty list gives false.
     */
    private boolean isItemInList(List<UUID> list, UUID uuidTrack) {
        if ((Utils.isNull(list)) || (list.isEmpty())) {
            return false;
        }
        for (UUID uuidTrackFavorite : list) {
            if (uuidTrackFavorite.equals(uuidTrack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * UUID is an Object, so this calls List.remove(Object), which drops only the first equal
     * element. Removing an absent UUID leaves the list unchanged.
     */
    private void removeListItem(List<UUID> list, UUID uuidTrack) {
        if (Utils.isNull(list)) {
            return;
        }
        list.remove(uuidTrack);
    }


    /**
     * An account counts as Google-linked when its Google id is neither null nor blank.
     */
    public boolean isGoogleAccount() {
        return !StringUtils.isNullOrBlank(mGoogleId);
    }

    /**
     * Reassigns the field because addListItem may return a newly created list when the current one
     * is null.
     */
    public void addFavoritesTrack(UUID uuidTrack) {
        mFavoritesTracks = addListItem(mFavoritesTracks, uuidTrack);
    }

    /**
     * Uses ListUtils directly instead of addListItem. A fresh ArrayList replaces the field
     * whenever ListUtils.isEmpty reports the list empty, so an empty list passed in through
     * setHideOnlineUsers is swapped out rather than mutated.
     */
    public void addHideOnlineUser(UUID uuidUser) {
        if (ListUtils.isExists(mHideOnlineUsers, uuidUser)) {
            return;
        }
        if (ListUtils.isEmpty(mHideOnlineUsers)) {
            mHideOnlineUsers = new ArrayList<>();
        }
        mHideOnlineUsers.add(uuidUser);
    }

    public void addHideTrack(UUID uuidTrack) {
        mHideTracks = addListItem(mHideTracks, uuidTrack);
    }

    public UUID getAccessToken() {
        return mAccessToken;
    }

    public Integer getActive() {
        return mActive;
    }

    public UserAddInfo getAddInfo() {
        return mAddInfo;
    }

    /**
     * Walks from the avatar to its blob to the blob's data, and returns null as soon as the avatar
     * or the blob is missing.
     */
    public byte[] getAvatarBitmap() {
        if  (Utils.isNull(this)) {
            return null;
        }

        if (Utils.isNull(getUserAvatar()))
            return null;
        if (Utils.isNull(getUserAvatar().getBlob()))
            return null;
        return getUserAvatar().getBlob().getData();
    }

    public Date getCreateTimeStamp() {
        return mCreateTimeStamp;
    }

    public String getEmail() {
        return mEmail;
    }

    public List<UUID> getFavoritesTracks() {
        return mFavoritesTracks;
    }

    public String getFlickrAccessToken() {
        return mFlickrAccessToken;
    }

    public String getFlickrAccessTokenSecret() {
        return mFlickrAccessTokenSecret;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getGoogleEmail() {
        return mGoogleEmail;
    }

    public String getGoogleId() {
        return mGoogleId;
    }

    public String getGooglePhotosRefreshToken() {
        return mGooglePhotosRefreshToken;
    }

    public String getGooglePhotosRefreshTokenPro() {
        return mGooglePhotosRefreshTokenPro;
    }

    public Boolean getHasFlickrAccess() {
        return mHasFlickrAccess;
    }

    public Boolean getHasGooglePhotosAccess() {
        return mHasGooglePhotosAccess;
    }

    public Boolean getHasMailRUAccess() {
        return mHasMailRUAccess;
    }

    public Boolean getHasVKAccess() {
        return mHasVKAccess;
    }

    /**
     * Keeps, in input order, each user whose UUID appears in the hidden-online list. Null or empty
     * input gives a new empty list, not null.
     */
    @Deprecated
    public List<User> getHiddenOnlineUsers(List<User> allUsers) {
        List<User> result = new ArrayList<>();
        if (ListUtils.isEmpty(allUsers)) {
            return result;
        }
        for (User user : allUsers) {
            if (ListUtils.isExists(getHideOnlineUsers(), user.getUUID())) {
                result.add(user);
            }
        }
        return result;
    }

    public List<UUID> getHiddenTracks() {
        return mHideTracks;
    }

    /**
     * Returns null for null input. Otherwise it returns a new list of the tracks whose UUIDs are
     * in the hidden list, keeping their input order.
     */
    public List<Track> getHiddenTracks(List<Track> tracks) {
        if (Utils.isNull(tracks)) {
            return null;
        }
        List<Track> result = new ArrayList<>();
        for (Track track : tracks) {
            if (isTrackInHideTracks(track.getUUID())) {
                result.add(track);
            }
        }

        return result;
    }

    public List<UUID> getHideOnlineUsers() {
        return mHideOnlineUsers;
    }

    public String getLocale() {
        return mLocale;
    }

    public String getMailRURefreshToken() {
        return mMailRURefreshToken;
    }

    public String getMailRUUid() {
        return mMailRUUid;
    }

    public String getName() {
        return mName;
    }

    /**
     * Passes the full name first and the short name second to StringUtils.coalesce, so the full
     * name takes priority.
     */
    public String getNameCoalesce() {
        return StringUtils.coalesce(getFullName(), getName());
    }

    public String getPassword() {
        return mPassword;
    }

    public PhotoCloudTypes getPhotoCloudType() {
        return mPhotoCloudType;
    }

    public UUID getRegistrationToken() {
        return mRegistrationToken;
    }

    public Long getServerTimeStamp() {
        return mServerTimeStamp;
    }

    public Integer getShowAdds() {
        return mShowAdds;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public UUID getUUID() {
        return mUUID;
    }

    public UserAvatar getUserAvatar() {
        return mUserAvatar;
    }

    public String getVKAccessToken() {
        return mVKAccessToken;
    }

    public String getVKAccessTokenPro() {
        return mVKAccessTokenPro;
    }

    public boolean isTrackInFavorites(UUID uuidTrack) {
        return isItemInList(mFavoritesTracks, uuidTrack);

    }

    public boolean isTrackInHideTracks(UUID uuidTrack) {
        return isItemInList(mHideTracks, uuidTrack);
    }

    /**
     * Null input gives null. Otherwise only favorites are kept, in their original order; for
     * example, tracks A, B, C with favorites {B} give [B]. Each track costs a linear scan of the
     * favorites list.
     */
    public List<Track> processFavorites(List<Track> tracks) {
        if(Utils.isNull(tracks)) {
            return null;
        }
        List<Track> trackFavorites = new ArrayList<>();
        for (Track track : tracks) {
            if (isTrackInFavorites(track.getUUID())) {
                trackFavorites.add(track);
            }
        }
        return trackFavorites;
    }

    /**
     * The complement of getHiddenTracks: tracks A, B, C with hidden {A} give [B, C]. Null input
     * gives null rather than an empty list.
     */
    public List<Track> processHideTracks(List<Track> tracks) {
        if(Utils.isNull(tracks)) {
            return null;
        }
        List<Track> trackNonHiddenList = new ArrayList<>();
        for (Track track : tracks) {
            if (!isTrackInHideTracks(track.getUUID())) {
                trackNonHiddenList.add(track);
            }
        }
        return trackNonHiddenList;
    }

    /**
     * Does nothing when the favorites list is null or does not contain the UUID.
     */
    public void removeFavoritesTrack(UUID uuidTrack) {
        removeListItem(mFavoritesTracks, uuidTrack);
    }

    public void removeHiddenOnlineUser(UUID uuidUser) {
        removeListItem(mHideOnlineUsers, uuidUser);
    }

    public void removeHideTrack(UUID uuidTrack) {
        removeListItem(mHideTracks, uuidTrack);
    }

    public void setAccessToken(UUID accessToken) {
        mAccessToken = accessToken;
    }

    public void setActive(Integer active) {
        mActive = active;
    }

    /**
     * A null argument is replaced by UserAddInfo.EMPTY_ADD_INFO_TEMPLATE, so getAddInfo does not
     * return null after this call. Every User given null shares that one static object.
     */
    public void setAddInfo(UserAddInfo value) {
        mAddInfo = Utils.isNull(value) ? UserAddInfo.EMPTY_ADD_INFO_TEMPLATE : value;
    }

    public void setCreateTimeStamp(Date createTimeStamp) {
        mCreateTimeStamp = createTimeStamp;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    /**
     * Stores the caller's list reference, so later add and remove calls change that same list
     * object.
     */
    public void setFavoritesTracks(List<UUID> favoritesTracks) {
        mFavoritesTracks = favoritesTracks;
    }

    public void setFlickrAccessToken(String value) {
        mFlickrAccessToken = value;
    }

    public void setFlickrAccessTokenSecret(String value) {
        mFlickrAccessTokenSecret = value;
    }

    public void setFullName(String value) {
        mFullName = value;
    }

    public void setGoogleEmail(String value) {
        mGoogleEmail = value;
    }

    public void setGoogleId(String value) {
        mGoogleId = value;
    }

    public void setGooglePhotosRefreshToken(String value) {
        mGooglePhotosRefreshToken = value;
    }

    public void setGooglePhotosRefreshTokenPro(String value) {
        mGooglePhotosRefreshTokenPro = value;
    }

    public void setHasFlickrAccess(Boolean value) {
        mHasFlickrAccess = value;
    }

    public void setHasGooglePhotosAccess(Boolean value) {
        mHasGooglePhotosAccess = value;
    }

    public void setHasMailRUAccess(Boolean value) {
        mHasMailRUAccess = value;
    }

    public void setHasVKAccess(Boolean value) {
        mHasVKAccess = value;
    }

    public void setHideOnlineUsers(List<UUID> value) {
        mHideOnlineUsers = value;
    }

    public void setHideTracks(List<UUID> hideTracks) {
        mHideTracks = hideTracks;
    }

    public void setLocale(String locale) {
        mLocale = locale;
    }

    public void setMailRURefreshToken(String value) {
        mMailRURefreshToken = value;
    }

    public void setMailRUUid(String value) {
        this.mMailRUUid = value;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setPhotoCloudType(PhotoCloudTypes photoCloudType) {
        mPhotoCloudType = photoCloudType;
    }

    public void setRegistrationToken(UUID registrationToken) {
        mRegistrationToken = registrationToken;
    }

    public void setServerTimeStamp(Long serverTimeStamp) {
        mServerTimeStamp = serverTimeStamp;
    }

    public void setShowAdds(Integer showAdds) {
        mShowAdds = showAdds;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    /**
     * Changes the identity that findUser and isExist compare on.
     */
    public void setUUID(UUID UUID) {
        mUUID = UUID;
    }

    public void setUserAvatar(UserAvatar userAvatar) {
        mUserAvatar = userAvatar;
    }

    public void setVKAccessToken(String value) {
        mVKAccessToken = value;
    }

    public void setVKAccessTokenPro(String value) {
        mVKAccessTokenPro = value;
    }
}
