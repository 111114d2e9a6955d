package valnovex.phototracker.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Base of the app's background tasks: onPreExecute on the calling thread, doInBackground on a worker
 * thread, then onPostExecute (or onCancelled after cancel) on the main thread. cancel(true) interrupts
 * the worker; long tasks call checkInterrupted to stop early.
 */
public abstract class AsyncTaskRunner<P> {

    protected final String TAG = getClass().getSimpleName();

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mCancelled = false;
    private Future<?> mFuture;

    protected abstract Void doInBackground(P... params) throws InterruptedException;

    protected void onPreExecute() { }

    protected void onPostExecute() { }

    protected void onCancelled() { }

    @SafeVarargs
    public final void executeAsync(final P... params) {
        onPreExecute();
        mFuture = EXECUTOR.submit(() -> {
            try {
                if (!mCancelled) {
                    doInBackground(params);
                }
            } catch (InterruptedException ex) {
                mCancelled = true;
            } catch (Exception ex) {
                Log.e(TAG, "doInBackground: " + ex.getMessage(), ex);
            }
            mHandler.post(() -> {
                if (mCancelled) {
                    onCancelled();
                } else {
                    onPostExecute();
                }
            });
        });
    }

    public void cancel(boolean mayInterruptIfRunning) {
        mCancelled = true;
        if (!Utils.isNull(mFuture)) {
            mFuture.cancel(mayInterruptIfRunning);
        }
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    /** Throws when the task was cancelled or its thread interrupted. */
    protected void checkInterrupted() throws InterruptedException {
        if (mCancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException(TAG + " cancelled");
        }
    }
}
