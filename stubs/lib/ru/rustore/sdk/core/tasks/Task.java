// Stand-in for the RuStore billing SDK (not served by any registry): only the members the app calls.
package ru.rustore.sdk.core.tasks;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** A result to come: listeners are told when its provider gets the result (at once if it has it). */
public final class Task<T> {
    private final TaskResultProvider<T> mProvider;
    private final Function0<Unit> mCancel;

    public Task(TaskResultProvider<T> provider, Function0<Unit> cancel) {
        mProvider = provider;
        mCancel = cancel;
    }

    static <T> Task<T> of(TaskResultProvider<T> provider) {
        return new Task<>(provider, () -> Unit.INSTANCE);
    }

    public static <T> Task<T> success(T result) {
        TaskResultProvider<T> provider = new TaskResultProvider<>();
        provider.setTaskResult(result);
        return of(provider);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        mProvider.addListener(listener);
        return this;
    }

    public void cancel() {
        mCancel.invoke();
    }
}
