package valnovex.phototracker.flickr;

import java.util.List;

import valnovex.phototracker.utils.Utils;

/**
 * Process-wide list of the Flickr photos last found for the map; the map markers and the pager read it.
 */
public class FlickrPhotosHolder {
    private static FlickrPhotosHolder mHolder = null;

    private List<FlickrPhoto> mFlickrPhotos;

    private FlickrPhotosHolder() {
    }

    public static FlickrPhotosHolder get() {
        if (Utils.isNull(mHolder)) {
            mHolder = new FlickrPhotosHolder();
        }
        return mHolder;
    }

    public List<FlickrPhoto> getFlickrPhotos() {
        return mFlickrPhotos;
    }

    public void setFlickrPhotos(List<FlickrPhoto> flickrPhotos) {
        mFlickrPhotos = flickrPhotos;
    }
}
