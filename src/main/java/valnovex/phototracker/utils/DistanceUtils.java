/*
 * Computes summary figures for a recorded track from its point list: path length, total ascent and
 * descent, highest altitude and the bounding box. Distance between two points comes from
 * android.location.Location. The length and climb calculations walk the points in order, pairing
 * each with the one before. The climb total smooths altitude noise by averaging altitudes over
 * windows of about 300 m of path before comparing them. The distance and climb methods return 0 or
 * null rather than throwing on a null track or a failing calculation.
 */
package valnovex.phototracker.utils;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackBounds;
import valnovex.phototracker.model.TrackLocation;

public class DistanceUtils {


    /**
     * Path length over which point altitudes are averaged into one sample in getTrackTotalClimb.
     */
    private static final double AVERAGE_TOTAL_CLIMB_DISTANCE_METERS = 300.0;

    /**
     * Accumulated absolute altitude change in meters; mTotal always equals mTotalUp plus
     * mTotalDown.
     */
    public static class TotalClimbs {

        public double mTotal = 0.0;
        public double mTotalUp = 0.0;
        public double mTotalDown = 0.0;
    }

    /**
     * Distance in kilometers
     */
    public static double getTrackDistance(Track track) {
        // Each consecutive pair adds its distance in meters. A null point adds 0 and also resets
        // previous, so the step across it is never counted: for A, null, B the result is 0.
        double distance = 0.0;

        if (!Utils.isNull(track) && !Utils.isNull(track.getTrackData())) {
            TrackLocation previous = null;
            for (TrackLocation location : track.getTrackData()) {
                if (!Utils.isNull(previous)) {
                    distance += distanceBetween(location, previous);
                }
                previous = location;
            }
            distance = distance / 1000.0;  // convert m to km
        }

        return distance;
    }

    // Meters
    public static double distanceBetween(TrackLocation location1, TrackLocation location2) {
        // Copies both points into Location objects and returns Location.distanceTo, a float
        // widened to double. A null point, an exception or an OutOfMemoryError all give 0.
        try {
            if (!Utils.isNull(location1) && !Utils.isNull(location2)) {
                Location _location1 = new Location("location1");
                Location _location2 = new Location("location2");
                _location1.setLatitude(location1.getLatitude());
                _location1.setLongitude(location1.getLongitude());
                _location1.setAltitude(location1.getAltitude());
                _location2.setLatitude(location2.getLatitude());
                _location2.setLongitude(location2.getLongitude());
                _location2.setAltitude(location2.getAltitude());
                return _location1.distanceTo(_location2);
            }
        } catch (Exception ex) {
            // do nothing
        } catch (OutOfMemoryError eoom) {
            // do nothing
        }
        return 0.0;
    }

    // Meters
    public static double distanceBetweenWithoutAltitude(TrackLocation location1, TrackLocation location2) {
        TrackLocation location1WithoutAltitude = new TrackLocation(location1);
        TrackLocation location2WithoutAltitude = new TrackLocation(location2);
        // The altitude is zeroed on the new TrackLocation objects built from the inputs, not on
        // the inputs themselves.
        location1WithoutAltitude.setAltitude(0.0);
        location2WithoutAltitude.setAltitude(0.0);
        return distanceBetween(location1WithoutAltitude, location2WithoutAltitude);
    }

    public static TotalClimbs getTrackTotalClimb(Track track) {
        if (Utils.isNull(track) || Utils.isNull(track.getTrackData())) {
            return null;
        }
        try {
            TotalClimbs totalClimbs = new TotalClimbs();
            TrackLocation prevLocation = null;
            double prevAltitude = 0.0;
            double sumAltitude = 0.0;
            double distBetweenTwoLocationM = 0.0;
            double agregateCount = 0.0;
            int iLocation = 0;

            // Average every piece of distance window (AVERAGE_TOTAL_CLIMB_DISTANCE_METERS) to get correct total climbs
            // On every average window the altitude diff adds to UP or DOWN climb

            prevLocation = ListUtils.getFirst(track.getTrackData());
            prevAltitude = prevLocation.getAltitude();

            // from second point
            for (iLocation = 1; iLocation < track.getTrackData().size(); iLocation++) {
                TrackLocation curLocation = track.getTrackData().get(iLocation);
                if (Utils.isNull(curLocation)) continue;

                double curDist = distanceBetween(curLocation, prevLocation);

                // Average
                distBetweenTwoLocationM += curDist;
                // Worked case with points every 100 m, starting at 100 m altitude. Points at 110
                // and 120 fall inside the window (running 100 m, then 200 m), so the count is 2
                // and the sum 230. The point at 130 brings the running distance to 300 m, so the
                // else branch averages to 115, adds 15 to up and restarts with 115 as the
                // reference. The point that closes a window is not part of its average.
                if (distBetweenTwoLocationM < AVERAGE_TOTAL_CLIMB_DISTANCE_METERS) {
                    agregateCount += 1.0;
                    sumAltitude += curLocation.getAltitude();
                } else {
                    // A window with no averaged points, such as one whose first step alone covers
                    // 300 m, takes the altitude of the point that closes it.
                    double avgAltitude = (agregateCount != 0.0) ? (sumAltitude / agregateCount) : curLocation.getAltitude();
                    double deltaAltitude = avgAltitude - prevAltitude;
                    double deltaAltitudeAbs = Math.abs(deltaAltitude);
                    totalClimbs.mTotal += deltaAltitudeAbs;
                    // A zero delta takes the down branch, which leaves every total unchanged.
                    if (deltaAltitude > 0.0) {
                        totalClimbs.mTotalUp += deltaAltitudeAbs;
                    } else {
                        totalClimbs.mTotalDown += deltaAltitudeAbs;
                    }

                    distBetweenTwoLocationM = 0.0;
                    agregateCount = 0.0;
                    sumAltitude = 0.0;
                    prevAltitude = avgAltitude;
                }
                prevLocation = curLocation;
            }

            // The remainder of the last window
            if (agregateCount > 0.0) {
                double avgAltitude = (sumAltitude / agregateCount);
                double deltaAltitude = avgAltitude - prevAltitude;
                double deltaAltitudeAbs = Math.abs(deltaAltitude);
                totalClimbs.mTotal += deltaAltitudeAbs;
                if (deltaAltitude > 0.0) {
                    totalClimbs.mTotalUp += deltaAltitudeAbs;
                } else {
                    totalClimbs.mTotalDown += deltaAltitudeAbs;
                }
            }

            return totalClimbs;
        } catch (Exception ex) {
            return null;
        } catch (OutOfMemoryError eoom) {
            return null;
        }
    }

    /**
     * Returns the highest altitude among non-null points, seeded from the first such point. If
     * every point is null the result is Double.MIN_VALUE, the smallest positive double, and an
     * exception gives 0.
     */
    public static double getTrackMaxClimb(Track track) {
        double maxClimb = 0.0;
        if (Utils.isNull(track) || Utils.isNull(track.getTrackData())) {
            return maxClimb;
        }
        try {
            maxClimb = Double.MIN_VALUE;
            boolean firstPoint = true;
            for (TrackLocation trackLocation : track.getTrackData()) {
                if (Utils.isNull(trackLocation)) continue;
                if (firstPoint) {
                    // start from the first non-null point
                    maxClimb = trackLocation.getAltitude();
                } else {
                    maxClimb = Math.max(maxClimb, trackLocation.getAltitude());
                }
                firstPoint = false;
            }
        } catch (Exception ex) {
            maxClimb = 0.0;
        }
        return maxClimb;
    }

    public static TrackBounds getTrackBounds(Track track) {
        // Every converted point is fed to a LatLngBounds builder and its southwest and northeast
        // corners are copied out; an empty converted list gives null.
        List<LatLng> latLongList = TrackUtils.getTrackDataAsLatLng(track.getTrackData());
        if (latLongList.size() == 0) {
            return null;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng location : latLongList) {
            builder.include(location);
        }
        LatLngBounds bounds = builder.build();
        return new TrackBounds(
                bounds.southwest.latitude,
                bounds.southwest.longitude,
                bounds.northeast.latitude,
                bounds.northeast.longitude
        );
    }

    // Computes the bounds directly from the track points, without LatLngBounds
    public static TrackBounds getTrackBoundsBackend(Track track) {
        if (Utils.isNull(track.getTrackData()) || track.getTrackData().size() == 0) {
            return null;
        }
        TrackBounds result = new TrackBounds();
        boolean firstPoint = true;
        // Plain min and max over the raw latitudes and longitudes. The first point seeds all four
        // edges, so no sentinel values are needed.
        for (TrackLocation trackLocation : track.getTrackData()) {
            if (firstPoint) {
                result.setSouthwest_latitude(trackLocation.getLatitude());
                result.setSouthwest_longitude(trackLocation.getLongitude());
                result.setNortheast_latitude(trackLocation.getLatitude());
                result.setNortheast_longitude(trackLocation.getLongitude());
                firstPoint = false;
            } else {
                result.setSouthwest_latitude(Math.min(result.getSouthwest_latitude(), trackLocation.getLatitude()));
                result.setSouthwest_longitude(Math.min(result.getSouthwest_longitude(), trackLocation.getLongitude()));
                result.setNortheast_latitude(Math.max(result.getNortheast_latitude(), trackLocation.getLatitude()));
                result.setNortheast_longitude(Math.max(result.getNortheast_longitude(), trackLocation.getLongitude()));
            }
        }
        return result;
    }

}
