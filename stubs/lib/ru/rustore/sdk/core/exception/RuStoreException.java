// Stand-in for the RuStore billing SDK (not served by any registry): only the members that the SDK parts
// kept in the first commit (ru/rustore/**) call. No RuStore app runs here.
package ru.rustore.sdk.core.exception;

public class RuStoreException extends RuntimeException {
    public RuStoreException(String message) {
        super(message);
    }
}
