// Stand-in for osmbonuspack routing (not served by any registry): only the members the app uses.
package org.osmdroid.bonuspack.routing;

import java.io.Serializable;
import java.util.ArrayList;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * One road between the waypoints: its status, length (km), duration (s), line and bounding box.
 * Plain fields, so model.Route can keep it in its JSON.
 */
public class Road implements Serializable {
    public static final int STATUS_OK = 0;
    public static final int STATUS_TECHNICAL_ISSUE = 1;
    public static final int STATUS_INVALID = 2;

    public int mStatus;
    /** kilometres */
    public double mLength;
    /** seconds */
    public double mDuration;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
    public BoundingBox mBoundingBox;

    Road() {
    }

    /** A road the service could not give: the waypoints joined directly, with the given status. */
    Road(int status, ArrayList<GeoPoint> waypoints) {
        mStatus = status;
        mRouteHigh = new ArrayList<>(waypoints);
        mBoundingBox = BoundingBox.fromGeoPoints(mRouteHigh);
    }
}
