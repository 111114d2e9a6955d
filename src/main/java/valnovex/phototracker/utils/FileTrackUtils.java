/*
 * Finds the cached local image for a TrackPhoto by building a cache file name for each photo
 * service the photo has an id for. It tries VK, Flickr, Google Photos and Mail.ru in that order
 * and stops at the first file that exists. The name builders combine a service prefix with ids or
 * file names so that entries from different services do not collide.
 */
package valnovex.phototracker.utils;

import android.content.Context;

import java.io.File;

import valnovex.phototracker.model.TrackPhoto;

public class FileTrackUtils {

    private static final String VK_PREFIX = "vk";
    private static final String GOOGLEPHOTOS_PREFIX = "googlephotos";
    private static final String MAILRU_PREFIX = "mailru";

    /**
     * A candidate is kept only if its id is non-blank, and the existence check runs after each
     * service, so a missing VK file is passed over when a Flickr id exists.
     */
    public static File getCachePhotoFile(TrackPhoto photo, Context context) {
        File photoFile = null;

        if (!StringUtils.isNullOrBlank(photo.getVKPhotoid())) {
            photoFile = FileUtils.getCachePhotoFile(getVKFileName(photo), context);
        }
        if (!Utils.isNull(photoFile) && photoFile.exists()) return photoFile;

        if (!StringUtils.isNullOrBlank(photo.getFlickrPhotoid())) {
            photoFile = FileUtils.getCachePhotoFile(getFlickrFileName(photo), context);
        }
        if (!Utils.isNull(photoFile) && photoFile.exists()) return photoFile;

        if (!StringUtils.isNullOrBlank(photo.getGooglePhotosPhotoid())) {
            photoFile = FileUtils.getCachePhotoFile(getGoogleFileName(photo), context);
        }
        if (!Utils.isNull(photoFile) && photoFile.exists()) return photoFile;

        if (!StringUtils.isNullOrBlank(photo.getMailRUPhotoid())) {
            photoFile = FileUtils.getCachePhotoFile(getMailRUFileName(photo), context);
        }

        // The Mail.ru candidate, or else the last missing candidate, is returned without an
        // existence check, so a non-null result can point to no file; null means the photo had no
        // ids.
        return photoFile;
    }

    /**
     * Unlike the other services, the Flickr name is the bare photo id with no prefix.
     */
    public static String getFlickrFileName(TrackPhoto photo) {
        return photo.getFlickrPhotoid();
    }

    public static String getGoogleFileName(TrackPhoto photo) {

        // A token of "abc" and a file name of "p.jpg" give "googlephotos_abc_p.jpg", and a null
        // part becomes the text "null".
        return GOOGLEPHOTOS_PREFIX + "_" + photo.getGooglePhotosShareToken() + "_" + photo.getPhotoFileName();
    }

    public static String getMailRUFileName(TrackPhoto photo) {

        return MAILRU_PREFIX + "_" + photo.getMailRUAlbumId() + "_" + photo.getMailRUPhotoid();
    }

    public static String getVKFileName(TrackPhoto photo) {

        return VK_PREFIX + "_" + photo.getVKPhotoid() + "_" + photo.getPhotoFileName();
    }

}
