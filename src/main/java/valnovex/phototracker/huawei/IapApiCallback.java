package valnovex.phototracker.huawei;

/**
 * Result of an in-app purchase request.
 */
public interface IapApiCallback<T> {
    void onSuccess(T result);
    void onFail(Exception e);
}
