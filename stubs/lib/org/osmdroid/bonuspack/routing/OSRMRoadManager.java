// Stand-in for osmbonuspack routing (not served by any registry): only the members the app uses.
// Works for real: asks the OSRM route service over HTTP and builds the roads from its JSON answer.
package org.osmdroid.bonuspack.routing;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;

/**
 * Roads from an OSRM route service: GET {service}{mean}/{lon,lat;lon,lat...}?alternatives=true&
 * overview=full&geometries=polyline. The first road is the service's best, the others its
 * alternatives. When the service cannot be asked, one road joining the waypoints directly comes
 * back with STATUS_TECHNICAL_ISSUE; when it finds no route, with STATUS_INVALID.
 */
public class OSRMRoadManager extends RoadManager {
    public static final String MEAN_BY_CAR = "driving";
    public static final String MEAN_BY_BIKE = "cycling";
    public static final String MEAN_BY_FOOT = "walking";

    private static final String SERVICE = "https://router.project-osrm.org/route/v1/";

    private final String mUserAgent;
    private String mMean = MEAN_BY_CAR;

    /**
     * The context is ignored in this stub.
     */
    public OSRMRoadManager(Context context, String userAgent) {
        mUserAgent = userAgent;
    }

    public void setMean(String mean) {
        mMean = mean;
    }

    @Override
    public Road[] getRoads(ArrayList<GeoPoint> waypoints) {
        StringBuilder url = new StringBuilder(SERVICE).append(mMean).append('/');
        for (int i = 0; i < waypoints.size(); i++) {
            GeoPoint p = waypoints.get(i);
            if (i > 0) {
                url.append(';');
            }
            url.append(String.format(Locale.US, "%.6f,%.6f", p.getLongitude(), p.getLatitude()));
        }
        url.append("?alternatives=true&overview=full&geometries=polyline");

        String answer;
        try {
            answer = get(url.toString());
        } catch (Exception e) {
            return new Road[]{new Road(Road.STATUS_TECHNICAL_ISSUE, waypoints)};
        }
        try {
            JSONObject json = new JSONObject(answer);
            JSONArray routes = json.optJSONArray("routes");
            if (!"Ok".equals(json.optString("code")) || routes == null || routes.length() == 0) {
                return new Road[]{new Road(Road.STATUS_INVALID, waypoints)};
            }
            Road[] roads = new Road[routes.length()];
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.getJSONObject(i);
                // Each road gets only its status, length, duration, line and bounding box, whereas
                // the real OSRMRoadManager also fills in the road's legs and turn-by-turn nodes.
                Road road = new Road();
                road.mStatus = Road.STATUS_OK;
                road.mLength = route.getDouble("distance") / 1000.0;
                road.mDuration = route.getDouble("duration");
                road.mRouteHigh = decodePolyline(route.getString("geometry"));
                road.mBoundingBox = BoundingBox.fromGeoPoints(road.mRouteHigh);
                roads[i] = road;
            }
            return roads;
        } catch (Exception e) {
            return new Road[]{new Road(Road.STATUS_TECHNICAL_ISSUE, waypoints)};
        }
    }

    private String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (mUserAgent != null && !mUserAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", mUserAgent);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Decodes an encoded polyline (precision 1e-5). */
    private static ArrayList<GeoPoint> decodePolyline(String encoded) {
        ArrayList<GeoPoint> points = new ArrayList<>();
        int index = 0;
        int lat = 0;
        int lon = 0;
        while (index < encoded.length()) {
            int[] value = new int[2];
            for (int k = 0; k < 2; k++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                value[k] = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
            }
            lat += value[0];
            lon += value[1];
            points.add(new GeoPoint(lat / 1e5, lon / 1e5));
        }
        return points;
    }
}
