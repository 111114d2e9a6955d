/*
 * Shared helpers for the map screens: they convert osmdroid GeoPoints to Google LatLngs and pick
 * the marker bitmap or line colour for a track or POI. Each picker sorts the item into one of
 * three groups: private, the current user's, or someone else's. It then looks up a bitmap by
 * string key in BitmapMarkerHolder or a colour in Settings. When no user is signed in, the item
 * counts as the user's own, so every non-private item gets the "my" look.
 */
package valnovex.phototracker.maps;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.BitmapMarkerHolder;
import valnovex.phototracker.utils.Utils;

public class MapCommonUtils {

    public static final int SCALE_OTHER_TRACK_MARKER_SIZE = 70;
    public static final int SCALE_OTHER_TRACK_MARKER_PHOTO_SIZE = 50;
    public static final int SCALE_OTHER_TRACK_LOCATION_COMMENT_SIZE = 50;
    public static final int SCALE_POI_MARKER_SIZE = 90;

    public static final int SCALE_SMALL_SIZE_DP = 60;
    public static final int SCALE_FLICKR_SMALL_SAMPLE_SIZE = 50;
    public static final int SCALE_SMALL_SAMPLE_SIZE = 70;
    public static final int SCALE_LOCATION_COMMENT_SIZE = 60;

    /**
     * Bounds whose two corners are both the point 0,0, so they enclose a single point.
     */
    public static final LatLngBounds MAP_ZERO_BOUNDS = new LatLngBounds(new LatLng(0, 0), new LatLng(0, 0));
    public static final double MAP_SIZE_DEGREES = 0.03;

    /**
     * Returns null for a null point; otherwise copies latitude and longitude into a new LatLng.
     */
    public static LatLng convertGeoPoint2LatLng(GeoPoint point) {
        if (Utils.isNull(point)) {
            return null;
        } else {
            return new LatLng(point.getLatitude(), point.getLongitude());
        }
    }

    /**
     * Never returns null: a null list gives an empty list and null entries are dropped, so [p,
     * null, q] yields two LatLngs, and result indexes may not line up with the input.
     */
    public static List<LatLng> convertGeoPoint2LatLngList(List<GeoPoint> points) {
        List<LatLng> result = new ArrayList<LatLng>();
        if (Utils.isNull(points)) {
            return result;
        }
        for (GeoPoint point : points) {
            if (!Utils.isNull(point)) {
                result.add(convertGeoPoint2LatLng(point));
            }
        }
        return result;
    }


    /**
     * Private tracks get the private bitmap before any user lookup; otherwise the owner UUID is
     * compared with the signed-in user's. Example: a public track owned by A, viewed while B is
     * signed in, gets START_END_FRIENDS_TRACKS; viewed by A or with nobody signed in, it gets
     * START_END_MY_TRACKS.
     */
    public static Bitmap getStartEndMarkerBitmap(Track track, Context context) {
        Bitmap result;
        if (track.getAccessType().equals(AccessTypes.PRIVATE_TYPE)) {
            result = BitmapMarkerHolder.get(context).getBitmap("START_END_MY_PRIVATE_TRACKS");
            return result;
        } else {
            User user = CurrentUser.get(context).getCurrentUser();
            if (Utils.isNull(user)) {
                result = BitmapMarkerHolder.get(context).getBitmap("START_END_MY_TRACKS");
            } else if (!user.getUUID().equals(track.getUserUUID())) {
                result = BitmapMarkerHolder.get(context).getBitmap("START_END_FRIENDS_TRACKS");
            } else {
                result = BitmapMarkerHolder.get(context).getBitmap("START_END_MY_TRACKS");
            }
            return result;
        }
    }

    /**
     * Same three-way choice as the start/end bitmap, using the PHOTO_ keys.
     */
    public static Bitmap getPhotoMarkerBitmap(Track track, Context context) {
        Bitmap result;
        if (track.getAccessType().equals(AccessTypes.PRIVATE_TYPE)) {
            result = BitmapMarkerHolder.get(context).getBitmap("PHOTO_MY_PRIVATE_TRACKS");
            return result;
        } else {
            User user = CurrentUser.get(context).getCurrentUser();
            if (Utils.isNull(user)) {
                result = BitmapMarkerHolder.get(context).getBitmap("PHOTO_MY_TRACKS");
            } else if (!user.getUUID().equals(track.getUserUUID())) {
                result = BitmapMarkerHolder.get(context).getBitmap("PHOTO_FRIENDS_TRACKS");
            } else {
                result = BitmapMarkerHolder.get(context).getBitmap("PHOTO_MY_TRACKS");
            }
            return result;
        }
    }

    /**
     * Returns a colour int from Settings by the same private / mine / friend rule as the marker
     * bitmaps.
     */
    public static int getTrackColor(Track track, Context context) {
        if (track.getAccessType().equals(AccessTypes.PRIVATE_TYPE)) {
            return Settings.get(context).getOtherTracksMyPrivateTracksColor();
        } else {
            User user = CurrentUser.get(context).getCurrentUser();
            if (Utils.isNull(user)) {
                return Settings.get(context).getOtherTracksMyTracksColor();
            } else if (!user.getUUID().equals(track.getUserUUID())) {
                return Settings.get(context).getOtherTracksFriendTracksColor();
            } else {
                return Settings.get(context).getOtherTracksMyTracksColor();
            }
        }
    }

    /**
     * The constant is on the left of equals, so a POI whose access type is null counts as
     * non-private and goes on to the ownership check.
     */
    public static Bitmap getPOIMarkerBitmap(POI poi, Context context) {
        Bitmap result;
        if (AccessTypes.PRIVATE_TYPE.equals(poi.getAccessType())) {
            result = BitmapMarkerHolder.get(context).getBitmap("POI_MY_PRIVATE");
        } else {
            User user = CurrentUser.get(context).getCurrentUser();
            if (Utils.isNull(user)) {
                result = BitmapMarkerHolder.get(context).getBitmap("POI_MY");
            } else if (!user.getUUID().equals(poi.getUserUUID())) {
                result = BitmapMarkerHolder.get(context).getBitmap("POI_FRIENDS");
            } else {
                result = BitmapMarkerHolder.get(context).getBitmap("POI_MY");
            }
        }

        return result;
    }

    /**
     * POIs reuse the track colour settings, so changing a track colour setting also recolours POIs
     * of the same group.
     */
    public static int getPOIColor(POI poi, Context context) {
        if (AccessTypes.PRIVATE_TYPE.equals(poi.getAccessType())) {
            return Settings.get(context).getOtherTracksMyPrivateTracksColor();
        } else {
            User user = CurrentUser.get(context).getCurrentUser();

            if (Utils.isNull(user)) {
                return Settings.get(context).getOtherTracksMyTracksColor();
            } else if (!user.getUUID().equals(poi.getUserUUID())) {
                return Settings.get(context).getOtherTracksFriendTracksColor();
            } else {
                return Settings.get(context).getOtherTracksMyTracksColor();
            }
        }
    }
}
