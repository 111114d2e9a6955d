/*
 * Defines what a map component must offer: callers give it the content to show (a page item, a
 * track or a POI), ask it to redraw chosen parts of the map UI, and move or center the camera.
 * They also end the track-point move mode, register callbacks for POI and track-point editing, and
 * push other users' locations. The interface holds no state, so call order and behaviour are left
 * to each implementation.
 */
package valnovex.phototracker.fragment;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.PageItemContent;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.UserLocation;

public interface MapSupport {
    void setCurrentPageItemContent(PageItemContent pageItemContent);
    void setTrack(Track track);
    void setPOI(POI poi);
    void updateContentUI();
    void drawRoadUI(boolean moveCamera);
    void updateOtherMapDataUI();
    void updateBitmapsUI();
    /**
     * Commit and rollback are the two ways to end the track-point move mode, keeping or dropping
     * the pending move.
     */
    void commitMoveTrackPointMode();
    void rollbackMoveTrackPointMode();
    void moveCameraToGeoTrackLocation();
    void setMapSupportEditPOIPointCallback(OnMapSupportEditPOIPointCallback callback);
    void setMapSupportEditTrackPointsCallback(OnMapSupportEditTrackPointsCallback callback);
    void showEditPOIDialog(UUID poiUUID);
    void updateMoveCameraButtonState();
    void forceCameraMoveUI();
    void posMapToTrackLocation(TrackLocation trackLocation, boolean animate);
    /**
     * Same name as the TrackLocation version, but takes a POI, so the map can be positioned on
     * either kind of point.
     */
    void posMapToTrackLocation(POI poi, boolean animate);
    void centerMapOnCurrentLocation();
    void updateUserLocationMarkers(List<UserLocation> userLocations);
    void setActivityResultOK();
}
