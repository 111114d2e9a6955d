package valnovex.phototracker.maps.vk;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.List;

/**
 * Encoded polyline strings for the web-view map's PolylineSource.
 */
public class PolylineUtils {

    public static String encode(List<LatLng> points) {
        return PolyUtil.encode(points);
    }
}
