package valnovex.phototracker.utils;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;

import valnovex.phototracker.model.Track;

/**
 * Route types: a route is walked, cycled or driven, and the route service is asked for that mean.
 */
public class RouteUtils {

    /**
     * Bike tracks give bike routes, car and train tracks car routes, all others (and null) walking
     * routes.
     */
    public static Track.TrackTypes getRouteTypeByTrackType(Track.TrackTypes trackType) {
        if (Utils.isNull(trackType)) {
            return Track.TrackTypes.WALK_TRACK_TYPE;
        }
        switch (trackType) {
            case BIKE_TRACK_TYPE:
                return Track.TrackTypes.BIKE_TRACK_TYPE;
            case CAR_TRACK_TYPE:
            case TRAIN_TRACK_TYPE:
                return Track.TrackTypes.CAR_TRACK_TYPE;
            default:
                return Track.TrackTypes.WALK_TRACK_TYPE;
        }
    }

    /**
     * The route service mean for the route type of the track type.
     */
    public static String getRouteMeanByTrackType(Track.TrackTypes trackType) {
        switch (getRouteTypeByTrackType(trackType)) {
            case BIKE_TRACK_TYPE:
                return OSRMRoadManager.MEAN_BY_BIKE;
            case CAR_TRACK_TYPE:
                return OSRMRoadManager.MEAN_BY_CAR;
            default:
                return OSRMRoadManager.MEAN_BY_FOOT;
        }
    }
}
