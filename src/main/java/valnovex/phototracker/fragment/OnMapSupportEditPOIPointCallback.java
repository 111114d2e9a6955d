package valnovex.phototracker.fragment;

import valnovex.phototracker.model.POI;

/**
 * Notified when move-POI-point mode starts or the POI is changed.
 */
public interface OnMapSupportEditPOIPointCallback {
    void onEnterMovePOIPointMode();
    void onPOIChanged(POI poi);
}
