package valnovex.phototracker.fragment;

import valnovex.phototracker.model.Track;

/**
 * Notified when move-track-point mode starts or a track is changed. Takes the place of
 * OnMapSupportCallback, which only the old map fragments use.
 */
public interface OnMapSupportEditTrackPointsCallback {
    void onEnterMoveTrackPointMode();
    void onTrackChanged(Track track);
}
