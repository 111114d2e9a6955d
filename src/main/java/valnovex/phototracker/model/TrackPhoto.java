/*
 * Holds one photo attached to a track: its local file name, its location, a comment and its
 * translation, the ids and links the photo has on several hosting services, and a main-photo flag.
 * VK links exist in two forms: a list of VKPhoto size/link entries, and older single fields, one
 * per size. processOldVKPhotos fills the list from the old fields when the list is empty, and the
 * getVKSrc_* getters read the list first and then the old fields. Each clear*Info method resets
 * one service's fields to empty strings.
 */
package valnovex.phototracker.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The BasePhoto methods it overrides are getComment, the translated-comment getter and setter,
 * getFlickrPhotoid and getName, which serves the file name.
 */
public class TrackPhoto implements Serializable, BasePhoto {
    /**
     * The file name is the identity used by findTrackPhoto and the value returned by getName.
     */
    private String mPhotoFileName;
    private TrackLocation mTrackLocation;
    private String mComment;
    private Translation mCommentTranslated;
    private String mVKPhotoid;
    /**
     * Starts empty, but clearVKInfo and setVKPhotos(null) can leave it null; addVKPhoto creates a
     * new list in that case.
     */
    private List<VKPhoto> mVKPhotos = new ArrayList<>(); // new way to save VK photos
    // for back compatibility
    @Deprecated private String mVKphoto_2560, mVKphoto_2160, mVKphoto_1440, mVKphoto_1280, mVKphoto_1080, mVKphoto_807
            , mVKphoto_720, mVKphoto_604, mVKphoto_454, mVKphoto_340, mVKphoto_213, mVKphoto_130, mVKphoto_87, mVKphoto_75, mVKphoto_73, mVKphoto_42;
    private String mFlickrPhotoid;
    private String mMailRUPhotoid;
    private String mMailRUAlbumId;
    private String mMailRUSrc;
    private String mMailRUSrc_small;
    private String mMailRUSrc_big;
    private String mGooglePhotosPhotoid;
    private String mGooglePhotosShareToken;
    /**
     * A Boolean rather than a boolean, so it can be null when never set.
     */
    private Boolean mMainPhoto;

    public TrackPhoto() {
    } // needed for Serialized

    public TrackPhoto(String aPhotoFileName, TrackLocation aTrackLocation) {
        mTrackLocation = aTrackLocation;
        mPhotoFileName = aPhotoFileName;
    }

    /**
     * Linear search that compares only file names with equals and returns the first match, or null
     * if none matches. Example: for photos a.jpg and b.jpg and a sample named b.jpg, the second
     * element is returned even if its other fields differ from the sample.
     */
    public static TrackPhoto findTrackPhoto(List<TrackPhoto> aTrackPhotos, TrackPhoto aSampleTrackPhoto) {
        for (TrackPhoto lTrackPhoto: aTrackPhotos) {
            if (lTrackPhoto.getPhotoFileName().equals(aSampleTrackPhoto.getPhotoFileName())) {
                return lTrackPhoto;
            }
        }
        return null;
    }

    /**
     * Deserializes old data. For compatibility reasons
     */
    private void processOldVKPhotos() {
        // Conversion runs only while the list has no entries, so calling it again does not add the
        // old sizes a second time.
        if (!ListUtils.isEmpty(mVKPhotos)) return;

        // Each old field that is not blank becomes one VKPhoto tagged with the size from its field
        // name; blank fields are skipped. Example: if only the 604 and 130 fields hold links, the
        // list gets two entries, 604 then 130.
        if (!StringUtils.isNullOrBlank(mVKphoto_2560)) addVKPhoto(new VKPhoto(2560, mVKphoto_2560));
        if (!StringUtils.isNullOrBlank(mVKphoto_2160)) addVKPhoto(new VKPhoto(2160, mVKphoto_2160));
        if (!StringUtils.isNullOrBlank(mVKphoto_1440)) addVKPhoto(new VKPhoto(1440, mVKphoto_1440));
        if (!StringUtils.isNullOrBlank(mVKphoto_1280)) addVKPhoto(new VKPhoto(1280, mVKphoto_1280));
        if (!StringUtils.isNullOrBlank(mVKphoto_1080)) addVKPhoto(new VKPhoto(1080, mVKphoto_1080));
        if (!StringUtils.isNullOrBlank(mVKphoto_807)) addVKPhoto(new VKPhoto(807, mVKphoto_807));
        if (!StringUtils.isNullOrBlank(mVKphoto_720)) addVKPhoto(new VKPhoto(720, mVKphoto_720));
        if (!StringUtils.isNullOrBlank(mVKphoto_604)) addVKPhoto(new VKPhoto(604, mVKphoto_604));
        if (!StringUtils.isNullOrBlank(mVKphoto_454)) addVKPhoto(new VKPhoto(454, mVKphoto_454));
        if (!StringUtils.isNullOrBlank(mVKphoto_340)) addVKPhoto(new VKPhoto(340, mVKphoto_340));
        if (!StringUtils.isNullOrBlank(mVKphoto_213)) addVKPhoto(new VKPhoto(213, mVKphoto_213));
        if (!StringUtils.isNullOrBlank(mVKphoto_130)) addVKPhoto(new VKPhoto(130, mVKphoto_130));
        if (!StringUtils.isNullOrBlank(mVKphoto_87)) addVKPhoto(new VKPhoto(87, mVKphoto_87));
        if (!StringUtils.isNullOrBlank(mVKphoto_75)) addVKPhoto(new VKPhoto(75, mVKphoto_75));
        if (!StringUtils.isNullOrBlank(mVKphoto_73)) addVKPhoto(new VKPhoto(73, mVKphoto_73));
        if (!StringUtils.isNullOrBlank(mVKphoto_42)) addVKPhoto(new VKPhoto(42, mVKphoto_42));

        // Entries were added from the largest size number to the smallest; the final order is
        // whatever VKPhoto.sortVKPhotos sets.
        VKPhoto.sortVKPhotos(mVKPhotos);
    }

    /**
     * Applies the per-photo conversion to each photo in the list; a null list is ignored.
     */
    public static void processOldVKPhotos(List<TrackPhoto> aTrackPhotos) {
        if (Utils.isNull(aTrackPhotos)) return;
        for(TrackPhoto lTrackPhoto: aTrackPhotos) lTrackPhoto.processOldVKPhotos();
    }

    public void addVKPhoto(VKPhoto aPhoto) {
        // Guards against the null list left by clearVKInfo or setVKPhotos(null).
        if (Utils.isNull(mVKPhotos)) mVKPhotos = new ArrayList<>();
        mVKPhotos.add(aPhoto);
    }

    public void clearFlickrInfo() {
        // Cleared to an empty string, not null.
        mFlickrPhotoid = StringUtils.EMPTY_STRING;
    }
    public void clearGooglePhotosInfo() {
        // Photo id and share token are cleared together.
        mGooglePhotosPhotoid = StringUtils.EMPTY_STRING;
        mGooglePhotosShareToken = StringUtils.EMPTY_STRING;
    }
    public void clearMailRUInfo() {
        // All five fields for this service are cleared together, album id and the three link sizes
        // included.
        mMailRUPhotoid = StringUtils.EMPTY_STRING;
        mMailRUAlbumId = StringUtils.EMPTY_STRING;
        mMailRUSrc = StringUtils.EMPTY_STRING;
        mMailRUSrc_small = StringUtils.EMPTY_STRING;
        mMailRUSrc_big = StringUtils.EMPTY_STRING;
    }
    /**
     * Clears the list and every old per-size field. Clearing the old fields too matters: had they
     * kept their links, a later processOldVKPhotos would find the list empty and rebuild it from
     * them.
     */
    public void clearVKInfo() {
        mVKPhotoid = StringUtils.EMPTY_STRING;
        // Leaves the list null, not empty; addVKPhoto recreates it on the next add.
        setVKPhotos(null);
        mVKphoto_2560 = StringUtils.EMPTY_STRING;
        mVKphoto_2160 = StringUtils.EMPTY_STRING;
        mVKphoto_1440 = StringUtils.EMPTY_STRING;
        mVKphoto_1280 = StringUtils.EMPTY_STRING;
        mVKphoto_1080 = StringUtils.EMPTY_STRING;
        mVKphoto_807 = StringUtils.EMPTY_STRING;
        mVKphoto_720 = StringUtils.EMPTY_STRING;
        mVKphoto_604 = StringUtils.EMPTY_STRING;
        mVKphoto_454 = StringUtils.EMPTY_STRING;
        mVKphoto_340 = StringUtils.EMPTY_STRING;
        mVKphoto_213 = StringUtils.EMPTY_STRING;
        mVKphoto_130 = StringUtils.EMPTY_STRING;
        mVKphoto_87 = StringUtils.EMPTY_STRING;
        mVKphoto_75 = StringUtils.EMPTY_STRING;
        mVKphoto_73 = StringUtils.EMPTY_STRING;
        mVKphoto_42 = StringUtils.EMPTY_STRING;
    }

    // region Getters - Setters
    @Override
    public String getComment() {
        return mComment;
    } public void setComment(String aComment) {
        mComment = aComment;
    }

    @Override
    public Translation getCommentTranslated() {
        return mCommentTranslated;
    }

    @Override
    public void setCommentTranslated(Translation aCommentTranslated) {
        mCommentTranslated = aCommentTranslated;
    }

    @Override
    public String getFlickrPhotoid() {
        return mFlickrPhotoid;
    }

    public void setFlickrPhotoid(String aFlickrPhotoid) {
        mFlickrPhotoid = aFlickrPhotoid;
    }

    public String getGooglePhotosPhotoid() {
        return mGooglePhotosPhotoid;
    }
    public void setGooglePhotosPhotoid(String aGooglePhotosPhotoid) {
        mGooglePhotosPhotoid = aGooglePhotosPhotoid;
    }
    public String getGooglePhotosShareToken() {
        return mGooglePhotosShareToken;
    }
    public void setGooglePhotosShareToken(String aGooglePhotosShareToken) {
        mGooglePhotosShareToken = aGooglePhotosShareToken;
    }
    public String getMailRUAlbumId() {
        return mMailRUAlbumId;
    }
    public void setMailRUAlbumId(String aMailRUAlbumId) {
        mMailRUAlbumId = aMailRUAlbumId;
    }
    public String getMailRUPhotoid() {
        return mMailRUPhotoid;
    }
    public void setMailRUPhotoid(String aMailRUPhotoid) {
        mMailRUPhotoid = aMailRUPhotoid;
    }
    public String getMailRUSrc() {
        return mMailRUSrc;
    }
    public void setMailRUSrc(String aMailRUSrc) {
        mMailRUSrc = aMailRUSrc;
    }

    public String getMailRUSrc_small() {
        return mMailRUSrc_small;
    }
    public void setMailRUSrc_small(String aMailRUSrc_small) {
        mMailRUSrc_small = aMailRUSrc_small;
    }

    public String getMailRUSrc_big() {
        return mMailRUSrc_big;
    }
    public void setMailRUSrc_big(String aMailRUSrc_big) {
        mMailRUSrc_big = aMailRUSrc_big;
    }

    @Override
    public String getName() {
        // The name exposed through BasePhoto is the file name.
        return getPhotoFileName();
    }

    public String getPhotoFileName() {
        return mPhotoFileName;
    }

    public void setPhotoFileName(String aPhotoFileName) {
        mPhotoFileName = aPhotoFileName;
    }

    public TrackLocation getTrackLocation() {
        return mTrackLocation;
    }

    public void setTrackLocation(TrackLocation aTrackLocation) {
        mTrackLocation = aTrackLocation;
    }

    public String getVKPhotoid() {
        return mVKPhotoid;
    }

    public void setVKPhotoid(String aVKPhotoid) {
        mVKPhotoid = aVKPhotoid;
    }

    /**
     * Returns the stored list itself, which may be null after clearVKInfo.
     */
    public List<VKPhoto> getVKPhotos() {return mVKPhotos;}
    public String getVKSrc_large() {
        // The list's large link goes first, then the old fields from 2560 down to 454, all passed
        // to StringUtils.coalesce in that order.
        return StringUtils.coalesce(VKPhoto.getVKSrc_large(mVKPhotos), mVKphoto_2560, mVKphoto_2160, mVKphoto_1440, mVKphoto_1280, mVKphoto_1080, mVKphoto_807, mVKphoto_720, mVKphoto_604, mVKphoto_454);
    }
    public String getVKSrc_medium() {
        // Candidates in order: the list's medium link, then the old 1280, 807 and 604 fields.
        return StringUtils.coalesce(VKPhoto.getVKSrc_medium(mVKPhotos), mVKphoto_1280, mVKphoto_807, mVKphoto_604);
    }
    public String getVKSrc_small() {
        // Candidates in order: the list's small link, then the old 130 field, then the old 604
        // field.
        return StringUtils.coalesce(VKPhoto.getVKSrc_small(mVKPhotos), mVKphoto_130, mVKphoto_604);
    }
    /**
     * Keeps the given reference, null included.
     */
    public void setVKPhotos(List<VKPhoto> vkPhotos) {this.mVKPhotos = vkPhotos;}

    public Boolean isMainPhoto() {
        // The stored value is a Boolean, so data saved without it reads as false here.
        return Utils.coalesce(mMainPhoto, false);
    }
    public void setMainPhoto(Boolean mainPhoto) {
        mMainPhoto = mainPhoto;
    }

    /**
     * These getters and setters for the old per-size fields remain because processOldVKPhotos,
     * clearVKInfo and the getVKSrc_* fallbacks still read or reset those fields.
     */
    @Deprecated
    public String getVKphoto_1080() {
        return mVKphoto_1080;
    }
    @Deprecated
    public String getVKphoto_1280() {
        return mVKphoto_1280;
    }
    @Deprecated
    public String getVKphoto_130() {
        return mVKphoto_130;
    }
    @Deprecated
    public String getVKphoto_1440() {
        return mVKphoto_1440;
    }
    @Deprecated
    public String getVKphoto_213() {
        return mVKphoto_213;
    }
    @Deprecated
    public String getVKphoto_2160() {
        return mVKphoto_2160;
    }
    @Deprecated
    public String getVKphoto_2560() {
        return mVKphoto_2560;
    }
    @Deprecated
    public String getVKphoto_340() {
        return mVKphoto_340;
    }
    @Deprecated
    public String getVKphoto_42() { return mVKphoto_42;}
    @Deprecated
    public String getVKphoto_454() {
        return mVKphoto_454;
    }
    @Deprecated
    public String getVKphoto_604() {
        return mVKphoto_604;
    }
    @Deprecated
    public String getVKphoto_720() {
        return mVKphoto_720;
    }
    @Deprecated
    public String getVKphoto_73() { return mVKphoto_73; }
    @Deprecated
    public String getVKphoto_75() { return mVKphoto_75; }
    @Deprecated
    public String getVKphoto_807() {
        return mVKphoto_807;
    }
    @Deprecated
    public String getVKphoto_87() {
        return mVKphoto_87;
    }
    @Deprecated
    public void setVKphoto_1080(String aVKphoto_1080) {
        mVKphoto_1080 = aVKphoto_1080;
    }
    @Deprecated
    public void setVKphoto_1280(String aVKphoto_1280) {
        mVKphoto_1280 = aVKphoto_1280;
    }
    @Deprecated
    public void setVKphoto_130(String aVKphoto_130) {
        mVKphoto_130 = aVKphoto_130;
    }
    @Deprecated
    public void setVKphoto_1440(String aVKphoto_1440) {
        mVKphoto_1440 = aVKphoto_1440;
    }
    @Deprecated
    public void setVKphoto_213(String aVKphoto_213) {
        mVKphoto_213 = aVKphoto_213;
    }
    @Deprecated
    public void setVKphoto_2160(String aVKphoto_2160) {
        mVKphoto_2160 = aVKphoto_2160;
    }
    @Deprecated
    public void setVKphoto_2560(String aVKphoto_2560) {
        mVKphoto_2560 = aVKphoto_2560;
    }
    @Deprecated
    public void setVKphoto_340(String aVKphoto_340) {
        mVKphoto_340 = aVKphoto_340;
    }
    @Deprecated
    public void setVKphoto_42(String aVKphoto_42) { mVKphoto_42 = aVKphoto_42; }
    @Deprecated
    public void setVKphoto_454(String aVKphoto_454) {
        mVKphoto_454 = aVKphoto_454;
    }
    @Deprecated
    public void setVKphoto_604(String aVKphoto_604) {
        mVKphoto_604 = aVKphoto_604;
    }
    @Deprecated
    public void setVKphoto_720(String aVKphoto_720) {
        mVKphoto_720 = aVKphoto_720;
    }
    @Deprecated
    public void setVKphoto_73(String aVKphoto_73) {
        mVKphoto_73 = aVKphoto_73;
    }
    @Deprecated
    public void setVKphoto_75(String aVKphoto_75) {
        mVKphoto_75 = aVKphoto_75;
    }
    @Deprecated
    public void setVKphoto_807(String aVKphoto_807) {
        mVKphoto_807 = aVKphoto_807;
    }
    @Deprecated
    public void setVKphoto_87(String aVKphoto_87) {
        mVKphoto_87 = aVKphoto_87;
    }
    // end region

}
