package valnovex.phototracker.fragment;

/**
 * Told the file name of a photo once the camera has been started for it.
 */
public interface OnTakingPhoto {
    void onStartingTakePhoto(String photoName);
}
