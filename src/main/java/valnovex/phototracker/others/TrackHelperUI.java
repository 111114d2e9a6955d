/*
 * Maps track types and access types to image resource IDs for the screens. There are two
 * track-type maps: one gives the mipmap icons for the day theme, the other gives drawable icons.
 * getTrackTypeImage(Track) handles a null track itself and otherwise uses the drawable map.
 * Passing a null enum to any switch here throws NullPointerException.
 */
package valnovex.phototracker.others;

import valnovex.phototracker.R;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.Track.TrackTypes;
import valnovex.phototracker.utils.Utils;

public class TrackHelperUI {

    public static int getTrackTypeImageDayTheme(TrackTypes trackType) {
        int imageResourceId = 0;
        // The default branch covers any TrackTypes constant not listed and falls back to the
        // walking icon.
        switch (trackType) {
            case WALK_TRACK_TYPE: imageResourceId = R.mipmap.ic_walk_black;break;
            case RUN_TRACK_TYPE: imageResourceId = R.mipmap.ic_run;break;
            case BIKE_TRACK_TYPE: imageResourceId = R.mipmap.ic_bike_black;break;
            case SKI_TRACK_TYPE: imageResourceId = R.mipmap.ic_ski;break;
            case CAR_TRACK_TYPE: imageResourceId = R.mipmap.ic_car_black;break;
            case TRAIN_TRACK_TYPE: imageResourceId = R.mipmap.ic_train;break;
            case OTHER_TRACK_TYPE: imageResourceId = R.mipmap.ic_other;break;
            default: imageResourceId = R.mipmap.ic_walk_black;
        }
        return imageResourceId;
    }

    public static int getTrackTypeImage(TrackTypes trackType) {
        int imageResourceId = 0;
        // Same cases as the day-theme map, but returns drawable resources. Any unlisted type also
        // falls back to walking.
        switch (trackType) {
            case WALK_TRACK_TYPE: imageResourceId = R.drawable.ic_walk;break;
            case RUN_TRACK_TYPE: imageResourceId = R.drawable.ic_run;break;
            case BIKE_TRACK_TYPE: imageResourceId = R.drawable.ic_bike;break;
            case SKI_TRACK_TYPE: imageResourceId = R.drawable.ic_ski;break;
            case CAR_TRACK_TYPE: imageResourceId = R.drawable.ic_car;break;
            case TRAIN_TRACK_TYPE: imageResourceId = R.drawable.ic_train;break;
            case OTHER_TRACK_TYPE: imageResourceId = R.drawable.ic_other;break;
            default: imageResourceId = R.drawable.ic_walk;
        }
        return imageResourceId;
    }

    // Define track type image on form by track type code
    public static int getTrackTypeImage(Track track) {

        if (Utils.isNull(track)) {
            // A null track returns R.mipmap.ic_walk from the mipmap set. A track whose type is
            // walk gets R.drawable.ic_walk instead.
            return R.mipmap.ic_walk;
        }

        TrackTypes trackType = track.getTrackType();

        return TrackHelperUI.getTrackTypeImage(trackType);
    }

    // Define track access type image on form by track access type code
    public static int getTrackAccessTypeImage(AccessTypes  accessType) {
        int imageResourceId = 0;
        // Only PRIVATE_TYPE gets the lock icon. PUBLIC_TYPE and any other access type fall through
        // to the internet icon.
        switch (accessType) {
            case PRIVATE_TYPE: imageResourceId = R.drawable.ic_lock;break;
            case PUBLIC_TYPE:
            default: imageResourceId = R.drawable.ic_internet;break;
        }
        return imageResourceId;
    }
}
