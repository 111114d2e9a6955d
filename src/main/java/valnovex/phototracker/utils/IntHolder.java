package valnovex.phototracker.utils;

/**
 * A Java class which abstracts the primitive <code>Int</code> using
 * <code>@code mValue</code> to store its value.
 * 
 */
public class IntHolder {
    // The underlying int
    private int mValue;

    /**
     * Constructor initializes the underlying int mValue to 0
     */
    public IntHolder() {
        mValue = 0;
    }

    /**
     * Constructor allows setting of the initial value (in <code>pValue</code>)
     * 
     * @param pValue The initial value of the underlying int
     */
    public IntHolder(int pValue) {
        mValue = pValue;
    }

    /**
     * Return the underlying value.
     * 
     * @return The current value
     */
    public int getValue() {
        return mValue;
    }

    /**
     * No bound check is made, so the value wraps at Integer.MAX_VALUE.
     */
    public void increment() {
        mValue++;
    }

    /**
     * Unlike Integer, the value changes in place, so every holder of this reference sees the new
     * value.
     */
    public void setValue(int pValue) {
        mValue = pValue;
    }
}
