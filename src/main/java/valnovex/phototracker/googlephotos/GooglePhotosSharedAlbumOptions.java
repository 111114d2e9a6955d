/*
 * Mutable holder for the two sharing flags of a Google Photos shared album, matching the
 * sharedAlbumOptions JSON sample below. Both flags start as false until a setter changes them.
 */
package valnovex.phototracker.googlephotos;

public class GooglePhotosSharedAlbumOptions {
    private boolean isCollaborative; // false,
    private boolean isCommentable; // false

    public boolean isCollaborative() {
        return isCollaborative;
    }

    public boolean isCommentable() {
        return isCommentable;
    }

    public void setCollaborative(boolean collaborative) {
        isCollaborative = collaborative;
    }

    public void setCommentable(boolean commentable) {
        isCommentable = commentable;
    }

        /*
        "sharedAlbumOptions": {
            "isCollaborative": false,
            "isCommentable": false
        }
     */
}
