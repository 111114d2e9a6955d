/*
 * Smooths a recorded track into a denser curve of TrackLocation points. The input loses its null
 * entries in place and is copied with each end point added twice more. The copy is unpacked into
 * parallel arrays, and each four-point window then yields a run of interpolated positions. Only
 * latitude and longitude are interpolated; the other fields come from a single source point. Any
 * exception or OutOfMemoryError is logged and gives null.
 */
package valnovex.phototracker.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.model.TrackLocation;

public class MapUtils {

    private static final String TAG = "MapUtils";

    /**
     * Smooths the track with a cubic B-spline, five points per segment.
     * Null points are removed from the given list.
     */
    public static List<TrackLocation> smoothTrack(List<TrackLocation> points){
        // Stays null unless smoothing completes, so a failure returns null rather than a partial
        // track.
        List<TrackLocation> result = null;
        try {
            if(Utils.isNull(points)) {
                return null;
            }
            // remove nulls
            Iterator<TrackLocation> i = points.iterator();
            while (i.hasNext()) {
                TrackLocation item = i.next();
                if(Utils.isNull(item)) {
                    i.remove();
                }
            }
            // ---
            if(points.size() < 3) {
                return points;
            }
            // ---
            TrackLocation firstPoint = points.get(0);
            TrackLocation lastPoint = points.get(points.size()-1);
            // Two copies of each end point are added to a working copy, which grows by four.
            // This lets the four-point window i1-2..i1+1 reach the real ends.
            points = new ArrayList<>(points);
            points.add(0,new TrackLocation(firstPoint.getLongitude(), firstPoint.getLatitude(), firstPoint.getAltitude(), firstPoint.getAccuracy(), firstPoint.getTimeStamp()));
            points.add(0,new TrackLocation(firstPoint.getLongitude(), firstPoint.getLatitude(), firstPoint.getAltitude(), firstPoint.getAccuracy(), firstPoint.getTimeStamp()));
            points.add(new TrackLocation(lastPoint.getLongitude(), lastPoint.getLatitude(), lastPoint.getAltitude(), lastPoint.getAccuracy(), lastPoint.getTimeStamp()));
            points.add(new TrackLocation(lastPoint.getLongitude(), lastPoint.getLatitude(), lastPoint.getAltitude(), lastPoint.getAccuracy(), lastPoint.getTimeStamp()));
            // Parallel arrays indexed like the padded list; n input points give n + 4 entries.
            double latitudes[] = new double[points.size()];
            double longitudes[] = new double[points.size()];
            double alts[] = new double[points.size()];
            double accuracies[] = new double[points.size()];
            long hrs[] = new long[points.size()];
            long cads[] = new long[points.size()];
            Date dates[] = new Date[points.size()];
            for (int i1 = 0; i1 < points.size(); i1++) {
                TrackLocation mappedLocation = points.get(i1);
                if(Utils.isNull(mappedLocation)) {
                    continue;
                }
                longitudes[i1] = mappedLocation.getLongitude();
                latitudes[i1] = mappedLocation.getLatitude();
                alts[i1] = mappedLocation.getAltitude();
                accuracies[i1] = mappedLocation.getAccuracy();
                hrs[i1] = mappedLocation.getHr();
                cads[i1] = mappedLocation.getCad();
                dates[i1] = mappedLocation.getTimeStamp();
            }
            // ---
            List<TrackLocation> points2 = new ArrayList<>();
            // With n input points, i1 runs from 2 to n + 1, giving one segment per original point.
            for (int i1 = 2; i1 < latitudes.length-2; i1++)
                for (float t = 0; t < 1; t += 0.2f)
                {
                    // a, c, e and g are the cubic, square, linear and constant coefficients of a
                    // uniform cubic B-spline segment over latitudes i1-2, i1-1, i1 and i1+1. b, d,
                    // f and h are the same coefficients for longitude.
                    double a = (-latitudes[i1-2] + 3*latitudes[i1-1] -3*latitudes[i1] + latitudes[i1+1]) / 6.0;
                    double b = (-longitudes[i1-2] + 3*longitudes[i1-1] -3*longitudes[i1] + longitudes[i1+1]) / 6.0;
                    double c = (latitudes[i1-2] -2*latitudes[i1-1] + latitudes[i1]) / 2.0;
                    double d = (longitudes[i1-2] -2*longitudes[i1-1] + longitudes[i1]) / 2.0;
                    double e = (-latitudes[i1-2] + latitudes[i1]) / 2.0;
                    double f = (-longitudes[i1-2] + longitudes[i1]) / 2.0;
                    double g = (latitudes[i1-2] + 4*latitudes[i1-1] + latitudes[i1]) / 6.0;
                    double h = (longitudes[i1-2] + 4*longitudes[i1-1] + longitudes[i1]) / 6.0;
                    // The curve is sampled at t + 0.1, so parameters near 0.1, 0.3, 0.5, 0.7 and
                    // 0.9 are used and segment joins are never sampled. For evenly spaced
                    // latitudes 0, 1, 2, 3 the coefficients are a = 0, c = 0, e = 1 and g = 1,
                    // giving 1.1, 1.3 and so on, so a straight line stays straight.
                    double newLat = a*MathUtils.pow((t+0.1),3) + c*MathUtils.pow((t+0.1),2) + e*(t+0.1) + g;
                    double newLon = b*MathUtils.pow((t+0.1),3) + d*MathUtils.pow((t+0.1),2) + f*(t+0.1) + h;
                    // Altitude, accuracy, hr, cad and timestamp are copied unchanged from point
                    // i1, so every sample of a segment shares them.
                    double alt = alts[i1];
                    double accuracy = accuracies[i1];
                    long hr = hrs[i1];
                    long cad = cads[i1];
                    Date dt = dates[i1];
                    points2.add(new TrackLocation(newLon, newLat, alt, accuracy, hr, cad, dt));
                }
            // ---
            result = points2;
        } catch (OutOfMemoryError | Exception e) {
            Log.e(TAG, "smoothTrack: " + e.getMessage() + '\n' + Debug.getStackTrace(e));
        }

        return result;
    }

}
