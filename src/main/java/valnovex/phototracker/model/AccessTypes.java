/*
 * Maps the two access levels to the stored integers 0 and 1; fromInteger reverses that and returns
 * null for any other number.
 */
package valnovex.phototracker.model;

public enum AccessTypes {
    PUBLIC_TYPE(0),
    PRIVATE_TYPE(1);

    private final int value;
    AccessTypes(final int newValue) {
        value = newValue;
    }
    public Integer getValue() { return value; }
    public static AccessTypes fromInteger(Integer value) {
        switch (value) {
            case 0:
                return PUBLIC_TYPE;
            case 1:
                return PRIVATE_TYPE;
            default:
                return null;
        }
    }
}
