// Stand-in for the OSRM route service (router.project-osrm.org) that the routing replacement asks:
// computes a real answer from the request's waypoints (straight legs, their lengths and travel times),
// and for a two-point request asking for alternatives a second, longer route through a detour point.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * GET /route/v1/{profile}/{lon,lat;lon,lat...}[?...]: one route joining the waypoints by straight
 * legs. Distances are great-circle metres, durations use a steady speed per profile, the geometry is
 * an encoded polyline (precision 1e-5) of the waypoints. With alternatives=true (or a count) and two
 * waypoints a second route follows, through a point off the segment's middle by a quarter of its length.
 */
public final class RouteStandIn implements HttpHandler {
    public static final String HOST = "router.project-osrm.org";

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        // "", "route", "v1", profile, coordinates
        if (parts.length != 5 || !"route".equals(parts[1])) {
            StandInServer.send(ex, 400, "application/json", "{\"code\":\"InvalidUrl\"}");
            return;
        }
        double speed = speed(parts[3]);
        if (speed <= 0) {
            StandInServer.send(ex, 400, "application/json", "{\"code\":\"InvalidOptions\"}");
            return;
        }
        List<double[]> points = new ArrayList<>();
        try {
            for (String pair : parts[4].split(";")) {
                String[] lonLat = pair.split(",");
                points.add(new double[]{Double.parseDouble(lonLat[1]), Double.parseDouble(lonLat[0])});
            }
        } catch (RuntimeException e) {
            points.clear();
        }
        if (points.size() < 2) {
            StandInServer.send(ex, 400, "application/json", "{\"code\":\"InvalidQuery\"}");
            return;
        }

        String routes = route(points, null, speed);
        String alternatives = FlickrStandIn.query(ex.getRequestURI().getRawQuery()).get("alternatives");
        if (points.size() == 2 && alternatives != null && alternatives.matches("true|[1-9][0-9]*")) {
            routes += "," + route(points, detour(points.get(0), points.get(1)), speed);
        }
        StringBuilder waypoints = new StringBuilder();
        for (double[] p : points) {
            if (waypoints.length() > 0) waypoints.append(',');
            waypoints.append(String.format(Locale.US, "{\"location\":[%.6f,%.6f],\"name\":\"\"}", p[1], p[0]));
        }
        String body = String.format(Locale.US, "{\"code\":\"Ok\",\"routes\":[%s],\"waypoints\":[%s]}", routes, waypoints);
        StandInServer.send(ex, 200, "application/json", body);
    }

    /**
     * One route joining the waypoints by straight legs; with a via point (two waypoints only) the one
     * leg goes through it.
     */
    private static String route(List<double[]> points, double[] via, double speed) {
        List<double[]> line = new ArrayList<>(points);
        if (via != null) line.add(1, via);
        StringBuilder legs = new StringBuilder();
        double total = 0;
        for (int i = 1; i < points.size(); i++) {
            double d = via == null ? distance(points.get(i - 1), points.get(i))
                : distance(points.get(i - 1), via) + distance(via, points.get(i));
            total += d;
            if (i > 1) legs.append(',');
            legs.append(String.format(Locale.US, "{\"distance\":%.1f,\"duration\":%.1f,\"steps\":[],\"summary\":\"\"}", d, d / speed));
        }
        return String.format(Locale.US,
            "{\"geometry\":\"%s\",\"legs\":[%s],\"distance\":%.1f,\"duration\":%.1f,\"weight_name\":\"routability\",\"weight\":%.1f}",
            encode(line).replace("\\", "\\\\"), legs, total, total / speed, total / speed);
    }

    /** The {lat, lon} point a quarter of the segment's length to the left of its middle. */
    private static double[] detour(double[] a, double[] b) {
        double cos = Math.cos(Math.toRadians((a[0] + b[0]) / 2));
        double north = b[0] - a[0], east = (b[1] - a[1]) * cos;
        return new double[]{(a[0] + b[0]) / 2 + east / 4, (a[1] + b[1]) / 2 - north / 4 / cos};
    }

    /** Metres per second for a profile; 0 for an unknown one. */
    private static double speed(String profile) {
        switch (profile) {
            case "driving": case "car": return 50 / 3.6;
            case "cycling": case "bike": return 15 / 3.6;
            case "walking": case "foot": return 5 / 3.6;
            default: return 0;
        }
    }

    /** Great-circle distance in metres between two {lat, lon} points. */
    private static double distance(double[] a, double[] b) {
        double lat1 = Math.toRadians(a[0]), lat2 = Math.toRadians(b[0]);
        double dLat = lat2 - lat1, dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000.0 * Math.asin(Math.sqrt(h));
    }

    /** Encoded polyline of {lat, lon} points, precision 1e-5. */
    private static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLon = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, out);
            encodeValue(lon - prevLon, out);
            prevLat = lat;
            prevLon = lon;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : (v << 1);
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
