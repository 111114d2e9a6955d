/*
 * Callback with hooks for entering track-point move mode and for a changed track.
 */
package valnovex.phototracker.fragment;

import valnovex.phototracker.model.Track;

public interface OnMapSupportCallback {
    void onEnterMoveTrackPointMode();
    void onTrackChanged(Track track);
}
