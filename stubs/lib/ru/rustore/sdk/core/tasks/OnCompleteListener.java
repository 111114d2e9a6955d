// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
// The stand-in store sells nothing unless a test offers products (StandInStore) and approves a purchase.
package ru.rustore.sdk.core.tasks;

public interface OnCompleteListener<T> {
    void onFailure(Throwable throwable);
    void onSuccess(T result);
}
