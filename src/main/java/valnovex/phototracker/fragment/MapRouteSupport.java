package valnovex.phototracker.fragment;

import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.model.Route;

/**
 * Route operations of a map screen: its end points, rebuilding the roads, reversing, stepping to the
 * next road and moving the camera to it.
 */
public interface MapRouteSupport {

    /**
     * Notified when a rebuild of the roads starts and when it ends. bWithDeletedRoutes is true after
     * a real rebuild and false when a kept route is only reported again.
     */
    interface OnRebuildRoute {
        void onRebuildStarting();
        void onRebuildComplete(boolean bSuccessful, boolean bWithDeletedRoutes);
    }

    Road nextRoad();
    void moveCameraToRouteRoadUI();
    void clearRoutes();
    void setRouteFromPoint(GeoPoint point);
    void setRouteToPoint(GeoPoint point);
    void reverseRoute();
    void rebuildRoutes();
    Route getRoute();
    void setRoute(Route route);
    void setOnRebuildRoutesCallback(OnRebuildRoute callback);
}
