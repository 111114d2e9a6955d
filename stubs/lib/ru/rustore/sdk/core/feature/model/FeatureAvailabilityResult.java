// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.core.feature.model;

public abstract class FeatureAvailabilityResult {

    public static final class Available extends FeatureAvailabilityResult {
    }

    public static final class Unavailable extends FeatureAvailabilityResult {
        private final Throwable mCause;

        public Unavailable(Throwable cause) {
            mCause = cause;
        }

        public Throwable getCause() {
            return mCause;
        }
    }
}
