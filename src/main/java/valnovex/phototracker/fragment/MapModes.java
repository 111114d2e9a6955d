/*
 * Lists the map screen modes, each tied to a fixed integer from 0 to 4 that getValue returns and
 * fromInteger maps back to the constant.
 */
package valnovex.phototracker.fragment;

public enum MapModes {
    START_SCREEN(0),
    TRACK_VIEW(1),
    TRACK_RECORD(2),
    TRACK_POINTS_EDITOR(3),
    POI_POINT_EDITOR(4);

    private final int value;

    MapModes(final int newValue) {
        value = newValue;
    }

    public Integer getValue() { return value; }

    /**
     * Reverse of getValue: 2 gives TRACK_RECORD, and any integer outside 0 to 4 gives null, so
     * callers must handle a null mode.
     */
    public static MapModes fromInteger(Integer x) {
        switch(x) {
            case 0: return START_SCREEN;
            case 1: return TRACK_VIEW;
            case 2: return TRACK_RECORD;
            case 3: return TRACK_POINTS_EDITOR;
            case 4: return POI_POINT_EDITOR;
        }
        return null;
    }
}
