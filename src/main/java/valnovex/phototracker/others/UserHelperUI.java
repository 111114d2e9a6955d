/*
 * Maps a user's photo cloud type to an icon and to a title string resource. Both lookups first
 * normalise the type through the private helper, so their switches never see null. NONE, and any
 * type the switches do not name, fall to the default branches: the generic cloud drawable and the
 * photo_cloud_none title.
 */
package valnovex.phototracker.others;

import valnovex.phototracker.R;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.Utils;

/**
 * Icon and title of a user's photo cloud. A missing user or cloud type counts as NONE.
 */
public class UserHelperUI {

    /**
     * A switch on a null enum throws, so null is turned into NONE here before either public method
     * switches on it.
     */
    private static User.PhotoCloudTypes getPhotoCloudType(User user) {
        if (Utils.isNull(user) || Utils.isNull(user.getPhotoCloudType())) {
            return User.PhotoCloudTypes.NONE;
        }
        return user.getPhotoCloudType();
    }

    public static int getPhotoCloudTypeImage(User user) {
        switch (getPhotoCloudType(user)) {
            case FLICKR:
                return R.mipmap.ic_flickr;
            case MAIL_RU:
                return R.mipmap.ic_mailru;
            case VK:
                return R.mipmap.ic_vk;
            case GOOGLE_PHOTOS:
                return R.mipmap.ic_google_photos;
            default:
                // The fallback icon is a drawable resource, unlike the mipmap icons used for the
                // named clouds.
                return R.drawable.ic_cloud_photo;
        }
    }

    public static int getPhotoCloudTypeTitleResId(User user) {
        switch (getPhotoCloudType(user)) {
            case FLICKR:
                return R.string.flickr;
            case MAIL_RU:
                return R.string.mailru;
            case VK:
                return R.string.vk;
            case GOOGLE_PHOTOS:
                return R.string.google_photos;
            default:
                return R.string.photo_cloud_none;
        }
    }
}
