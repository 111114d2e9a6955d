package valnovex.phototracker.model;

/**
 * What a photo of any source (track, Flickr, MailRU) offers to comments, translation and reports.
 */
public interface BasePhoto {
    String getComment();
    Translation getCommentTranslated();
    void setCommentTranslated(Translation commentTranslated);
    String getFlickrPhotoid();
    String getName();
}
