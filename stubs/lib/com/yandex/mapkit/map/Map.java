// Stand-in for the Yandex MapKit (not served by any registry): only the members the app calls. It draws
// nothing but keeps the map object model (objects, camera, listeners) in memory.
package com.yandex.mapkit.map;

import android.view.View;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.ScreenPoint;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Geometry;
import com.yandex.mapkit.geometry.Point;
import com.yandex.mapkit.logo.Logo;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: its objects, camera and listeners. Positions are projected with Web Mercator
 * (256 px tiles) onto the size of the view; camera moves take effect at once and are reported to the
 * camera listeners as finished.
 */
public final class Map {
    /** Told when a camera move has ended. */
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MAX_ZOOM = 21f;

    private final View mView;
    private final MapObjectCollection mMapObjects = new MapObjectCollection();
    private final Logo mLogo = new Logo();
    private final List<InputListener> mInputListeners = new ArrayList<>();
    private final List<CameraListener> mCameraListeners = new ArrayList<>();
    private CameraPosition mCameraPosition = new CameraPosition(new Point(0, 0), 1f, 0f, 0f);

    public Map(View view) {
        mView = view;
    }

    public MapObjectCollection getMapObjects() {
        return mMapObjects;
    }

    public Logo getLogo() {
        return mLogo;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    public void move(CameraPosition cameraPosition) {
        move(cameraPosition, null, null);
    }

    /**
     * The animation is ignored here and the move takes effect at once, then the callback is told
     * it completed; the real MapKit animates the camera when given an animation and calls the
     * callback only when the move ends.
     */
    public void move(CameraPosition cameraPosition, Animation animation, CameraCallback cameraCallback) {
        float zoom = Math.max(0f, Math.min(MAX_ZOOM, cameraPosition.getZoom()));
        // Azimuth and tilt are always reset to 0 in this stub, while the real MapKit keeps those
        // values from the given position.
        mCameraPosition = new CameraPosition(cameraPosition.getTarget(), zoom, 0f, 0f);
        for (CameraListener listener : new ArrayList<>(mCameraListeners)) {
            // Each listener gets a single call with the finished flag true, whereas the real
            // MapKit also reports the in-between positions of a move with the flag false.
            listener.onCameraPositionChanged(this, mCameraPosition, CameraUpdateReason.APPLICATION, true);
        }
        if (cameraCallback != null) {
            cameraCallback.onMoveFinished(true);
        }
    }

    /** The camera position that shows the whole geometry in the view. */
    public CameraPosition cameraPosition(Geometry geometry) {
        BoundingBox box = geometry.getBoundingBox();
        double x1 = worldX(box.getSouthWest().getLongitude(), 0);
        double x2 = worldX(box.getNorthEast().getLongitude(), 0);
        double y1 = worldY(box.getSouthWest().getLatitude(), 0);
        double y2 = worldY(box.getNorthEast().getLatitude(), 0);
        Point center = fromWorld((x1 + x2) / 2, (y1 + y2) / 2, 0);
        double spanX = Math.abs(x2 - x1);
        double spanY = Math.abs(y2 - y1);
        double zoom = MAX_ZOOM;
        if (spanX > 0) zoom = Math.min(zoom, log2(width() / spanX));
        if (spanY > 0) zoom = Math.min(zoom, log2(height() / spanY));
        return new CameraPosition(center, (float) Math.max(0, zoom), 0f, 0f);
    }

    public VisibleRegion getVisibleRegion() {
        double zoom = mCameraPosition.getZoom();
        double cx = worldX(mCameraPosition.getTarget().getLongitude(), zoom);
        double cy = worldY(mCameraPosition.getTarget().getLatitude(), zoom);
        return new VisibleRegion(
                fromWorld(cx - mView.getWidth() / 2.0, cy + mView.getHeight() / 2.0, zoom),
                fromWorld(cx + mView.getWidth() / 2.0, cy - mView.getHeight() / 2.0, zoom));
    }

    /**
     * Listeners are kept but never called, because this stub handles no touch input; the real
     * MapKit calls them on taps and long taps.
     */
    public void addInputListener(InputListener inputListener) {
        if (!mInputListeners.contains(inputListener)) {
            mInputListeners.add(inputListener);
        }
    }

    public void addCameraListener(CameraListener cameraListener) {
        if (!mCameraListeners.contains(cameraListener)) {
            mCameraListeners.add(cameraListener);
        }
    }

    ScreenPoint worldToScreen(Point point) {
        double zoom = mCameraPosition.getZoom();
        double x = worldX(point.getLongitude(), zoom) - worldX(mCameraPosition.getTarget().getLongitude(), zoom);
        double y = worldY(point.getLatitude(), zoom) - worldY(mCameraPosition.getTarget().getLatitude(), zoom);
        return new ScreenPoint((float) (x + mView.getWidth() / 2.0), (float) (y + mView.getHeight() / 2.0));
    }

    private double width() {
        return mView.getWidth() > 0 ? mView.getWidth() : 256;
    }

    private double height() {
        return mView.getHeight() > 0 ? mView.getHeight() : 256;
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private static double worldX(double longitude, double zoom) {
        return (longitude + 180.0) / 360.0 * 256.0 * Math.pow(2, zoom);
    }

    private static double worldY(double latitude, double zoom) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 256.0 * Math.pow(2, zoom);
    }

    private static Point fromWorld(double x, double y, double zoom) {
        double size = 256.0 * Math.pow(2, zoom);
        double longitude = x / size * 360.0 - 180.0;
        double n = Math.PI - 2 * Math.PI * y / size;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new Point(latitude, longitude);
    }
}
