/*
 * Holds a signature string paired with a base string, both set in the constructor and replaceable
 * through setters.
 */
package valnovex.phototracker.flickr;

public class Signature {

    String mSignature;
    String mBaseString;
    public Signature(String signature, String baseString) {
        mSignature = signature;
        mBaseString = baseString;
    }

    public String getBaseString() {
        return mBaseString;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setBaseString(String baseString) {
        mBaseString = baseString;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }


}
