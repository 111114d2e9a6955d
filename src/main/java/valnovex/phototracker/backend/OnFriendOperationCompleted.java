/*
 * Callback for a friend operation: success without a result, or failure with error text.
 */
package valnovex.phototracker.backend;

public interface OnFriendOperationCompleted {
    void onTaskCompleted();
    void onTaskFailed(String error);
}
