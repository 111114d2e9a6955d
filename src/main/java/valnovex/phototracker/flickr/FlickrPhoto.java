package valnovex.phototracker.flickr;

import java.io.Serializable;

import valnovex.phototracker.model.BasePhoto;
import valnovex.phototracker.model.Translation;

/**
 * A public Flickr photo found near the map's viewport: its id, title, position and image links.
 */
public class FlickrPhoto implements Serializable, BasePhoto {
    private String mFlickrPhotoid;
    private String mTitle;
    private double mLatitude;
    private double mLongitude;
    private String mUrlLarge;
    private String mUrlOriginal;
    private Translation mCommentTranslated;

    public FlickrPhoto(String flickrPhotoid, String title, double latitude, double longitude, String urlLarge, String urlOriginal) {
        mFlickrPhotoid = flickrPhotoid;
        mTitle = title;
        mLatitude = latitude;
        mLongitude = longitude;
        mUrlLarge = urlLarge;
        mUrlOriginal = urlOriginal;
    }

    /**
     * The Flickr id doubles as the photo's name (map markers and the pager find it by that).
     */
    @Override
    public String getName() {
        return mFlickrPhotoid;
    }

    @Override
    public String getFlickrPhotoid() {
        return mFlickrPhotoid;
    }

    @Override
    public String getComment() {
        return mTitle;
    }

    @Override
    public Translation getCommentTranslated() {
        return mCommentTranslated;
    }

    @Override
    public void setCommentTranslated(Translation commentTranslated) {
        mCommentTranslated = commentTranslated;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getUrlLarge() {
        return mUrlLarge;
    }

    public String getUrlOriginal() {
        return mUrlOriginal;
    }
}
