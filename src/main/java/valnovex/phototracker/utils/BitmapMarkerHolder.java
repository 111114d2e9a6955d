/*
 * Builds and caches coloured marker bitmaps for POI, photo and start/end flag markers, one bitmap
 * for each string key constant. get lazily creates one shared instance, which keeps the first
 * context it is given. On a cache miss, getBitmap decodes a mipmap icon, scales it, recolours it
 * with a track colour read from Settings and stores it in mBitmapHashMap. clear drops all cached
 * bitmaps, so colour changes made in Settings appear only after clear is called.
 */
package valnovex.phototracker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.HashMap;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;

public class BitmapMarkerHolder {

    public static final String PHOTO_MY_PRIVATE_TRACKS = "PHOTO_MY_PRIVATE_TRACKS";
    public static final String PHOTO_FRIENDS_TRACKS = "PHOTO_FRIENDS_TRACKS";
    public static final String START_END_MY_PRIVATE_TRACKS = "START_END_MY_PRIVATE_TRACKS";
    public static final String START_END_FRIENDS_TRACKS = "START_END_FRIENDS_TRACKS";
    public static final String POI_MY = "POI_MY";
    public static final String POI_MY_PRIVATE = "POI_MY_PRIVATE";
    public static final String POI_FRIENDS = "POI_FRIENDS";

    public static final String START_END_MY_TRACKS = "START_END_MY_TRACKS";
    public static final String PHOTO_MY_TRACKS = "PHOTO_MY_TRACKS";

    private Context mContext;

    private HashMap<String, Bitmap> mBitmapHashMap;
    /**
     * Shared instance. Later get calls return it no matter which context they pass.
     */
    private static BitmapMarkerHolder mBitmapMarkerHolder;

    private BitmapMarkerHolder(Context context) {
        mContext = context;
        clear();
    }

    public static BitmapMarkerHolder get(Context context) {
        if (mBitmapMarkerHolder == null) {
            mBitmapMarkerHolder = new BitmapMarkerHolder(context);
        }
        return mBitmapMarkerHolder;
    }

    /**
     * Scales the icon to height 90 and replaces its black pixels with color. The photo loader uses
     * height 50 and the flag loader uses 70.
     */
    private Bitmap loadPOIBitmap(int color) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_location_3);
        bitmap = BitmapUtils.scaleToFitHeight(bitmap, 90);
        bitmap = BitmapUtils.replaceBitmapColor(bitmap, Color.BLACK, color);
        return bitmap;
    }

    private Bitmap loadPhotoBitmap(int color) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_photo_black);
        bitmap = BitmapUtils.scaleToFitHeight(bitmap, 50);
        bitmap = BitmapUtils.replaceBitmapColor(bitmap, Color.BLACK, color);
        return bitmap;
    }

    private Bitmap loadStartEndBitmap(int color) {
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_flag_black);
        bitmap = BitmapUtils.scaleToFitHeight(bitmap, 70);
        // Flags are recoloured with changeBitmapColorReplaced, not with the black-to-color
        // replacement the other two icons use.
        bitmap = BitmapUtils.changeBitmapColorReplaced(bitmap, color);
        return bitmap;
    }

    /**
     * Replaces the map instead of emptying it. The constructor also calls this to create the first
     * map.
     */
    public void clear() {
        mBitmapHashMap = new HashMap<>();
    }

    /**
     * A key not matched by the switch leaves result null, so null is returned and nothing is
     * cached. A null reason throws NullPointerException at the switch, as any switch on a null
     * String does.
     */
    public Bitmap getBitmap(String reason) {
        Bitmap result;

        result = mBitmapHashMap.get(reason);
        if (!Utils.isNull(result)) return result;

        // Example: the first getBitmap(POI_FRIENDS) misses the cache, loads the location icon
        // recoloured with the friends track colour and stores it; the next call returns that same
        // Bitmap object. Three Settings colours (my tracks, my private tracks and friends tracks)
        // cover all nine keys.
        switch (reason) {
            case PHOTO_MY_PRIVATE_TRACKS: result = loadPhotoBitmap(Settings.get(mContext).getOtherTracksMyPrivateTracksColor());
                break;
            case PHOTO_FRIENDS_TRACKS: result = loadPhotoBitmap(Settings.get(mContext).getOtherTracksFriendTracksColor());
                break;
            case START_END_MY_PRIVATE_TRACKS: result = loadStartEndBitmap(Settings.get(mContext).getOtherTracksMyPrivateTracksColor());
                break;
            case START_END_FRIENDS_TRACKS: result = loadStartEndBitmap(Settings.get(mContext).getOtherTracksFriendTracksColor());
                break;
            case POI_MY: result = loadPOIBitmap(Settings.get(mContext).getOtherTracksMyTracksColor());
                break;
            case POI_MY_PRIVATE:  result = loadPOIBitmap(Settings.get(mContext).getOtherTracksMyPrivateTracksColor());
                break;
            case POI_FRIENDS: result = loadPOIBitmap(Settings.get(mContext).getOtherTracksFriendTracksColor());
                break;

            case START_END_MY_TRACKS: result = loadStartEndBitmap(Settings.get(mContext).getOtherTracksMyTracksColor());
                break;
            case PHOTO_MY_TRACKS: result = loadPhotoBitmap(Settings.get(mContext).getOtherTracksMyTracksColor());
                break;
        }

        // A null result is not stored, so that key is tried again on the next call.
        if (!Utils.isNull(result)) {
            mBitmapHashMap.put(reason, result);
        }

        return result;
    }

}
