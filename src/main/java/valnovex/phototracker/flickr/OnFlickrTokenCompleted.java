package valnovex.phototracker.flickr;

/**
 * Steps of the Flickr OAuth 1.0a sign-in.
 */
public interface OnFlickrTokenCompleted {
    void onAccessTokenRecieved(String accessToken, String accessTokenSecret);
    void onRequestTokenRecieved(String token, String tokenSecret);
}
