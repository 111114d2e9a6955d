// Stand-in for osmbonuspack routing (not served by any registry): only the members the app uses.
package org.osmdroid.bonuspack.routing;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Polyline;

/** Asks a route service for the roads through the waypoints. */
public abstract class RoadManager {

    public abstract Road[] getRoads(ArrayList<GeoPoint> waypoints);

    /** The road's line as an osmdroid overlay. */
    public static Polyline buildRoadOverlay(Road road) {
        Polyline polyline = new Polyline();
        if (road != null) {
            polyline.setPoints(road.mRouteHigh);
        }
        return polyline;
    }
}
