/*
 * Decides how another track looks on the map: its line color comes from Settings and its marker
 * bitmap from BitmapMarkerHolder, and both use the same three-way rule based on access type and
 * owner. It also maps start, end and route marker types to image resources. Both choosers read the
 * signed-in user from CurrentUser on each call, so their results change when the user signs in or
 * out.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;

public class MapCommonUtils {

    public static final int SCALE_SMALL_SIZE = 150;
    public static final int SCALE_SMALL_SAMPLE_SIZE = 70;
    public static final int SCALE_FLICKR_SMALL_SAMPLE_SIZE = 50;
    public static final int SCALE_OTHER_TRACK_MARKER_SIZE = 70;

    public enum OtherTrackMarkerTypes {
        START_MARKER,
        END_MARKER,
        POLYLINE_MARKER
    }

    public static final LatLngBounds MAP_ZERO_BOUNDS = new LatLngBounds(new LatLng((double)0, (double)0), new LatLng((double)0, (double)0));
    public static final double MAP_SIZE_DEGREES = 0.03;


    /**
     * Private tracks get the private color before any owner check. For example, a public track
     * gets the friend color when a user is signed in whose UUID differs from the track's user
     * UUID, and gets the my-tracks color when nobody is signed in.
     */
    public static int getTrackColor(Track track, Context context) {
        if (track.getAccessType().equals(Track.AccessTypes.PRIVATE_TYPE)) {
            return Settings.get(context).getOtherTracksMyPrivateTracksColor();
        }
        else {
            User user = CurrentUser.get(context).getCurrentUser();
            if (Utils.isNull(user)) { // not authorized
                return Settings.get(context).getOtherTracksMyTracksColor();
            }
            else {
                if (!user.getUUID().equals(track.getUserUUID())) { //if not me, then it's friend
                    return Settings.get(context).getOtherTracksFriendTracksColor();
                }
                else {
                    return Settings.get(context).getOtherTracksMyTracksColor();
                }
            }
        }
    }

    public static int getMarkerImageResource(MapCommonUtils.OtherTrackMarkerTypes markerType) {
        int resource = R.drawable.ic_route;
        // The switch covers every enum value, so the ic_route default matters only if constants
        // are added; a null markerType throws NullPointerException at the switch.
        switch (markerType) {
            case START_MARKER:
                resource = R.mipmap.ic_flag1;
                break;
            case END_MARKER:
                resource = R.mipmap.ic_flag2;
                break;
            case POLYLINE_MARKER:
                resource = R.drawable.ic_route;
                break;
        }
        return resource;
    }

    /**
     * Uses the same decision as getTrackColor but returns the matching cached bitmap instead of a
     * color, so the two must stay in step when the rule changes.
     */
    public static Bitmap getMarkerBitmap(Track track, Context context) {
        Bitmap bmp = null;
        if (track.getAccessType().equals(Track.AccessTypes.PRIVATE_TYPE)) {
            bmp = BitmapMarkerHolder.get(context).getMyPrivateTracksBitmap();
        }
        else {
            User user = CurrentUser.get(context).getCurrentUser();
            if (Utils.isNull(user)) { // not authorized
                bmp = BitmapMarkerHolder.get(context).getMyTracksBitmap();
            }
            else {
                if (!user.getUUID().equals(track.getUserUUID())) { //if not me, then it's friend
                    bmp = BitmapMarkerHolder.get(context).getFriendsBitmap();
                }
                else {
                    bmp = BitmapMarkerHolder.get(context).getMyTracksBitmap();
                }
            }
        }
        return bmp;
    }

}
