// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
package ru.rustore.sdk.core.tasks;

import java.util.ArrayList;
import java.util.List;

/** Holds a task's result or error once it is set, and tells the listeners. */
public final class TaskResultProvider<T> {
    private boolean mDone = false;
    private T mResult;
    private Throwable mError;
    private final List<OnCompleteListener<T>> mListeners = new ArrayList<>();

    public void setTaskResult(T result) {
        finish(result, null);
    }

    public void setTaskResult(Throwable error) {
        finish(null, error);
    }

    private void finish(T result, Throwable error) {
        List<OnCompleteListener<T>> listeners;
        synchronized (this) {
            if (mDone) {
                return;
            }
            mDone = true;
            mResult = result;
            mError = error;
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (OnCompleteListener<T> listener : listeners) {
            tell(listener);
        }
    }

    void addListener(OnCompleteListener<T> listener) {
        synchronized (this) {
            if (!mDone) {
                mListeners.add(listener);
                return;
            }
        }
        tell(listener);
    }

    private void tell(OnCompleteListener<T> listener) {
        if (mError != null) {
            listener.onFailure(mError);
        } else {
            listener.onSuccess(mResult);
        }
    }
}
