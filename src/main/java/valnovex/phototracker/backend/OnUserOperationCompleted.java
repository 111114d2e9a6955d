/*
 * Callback for a user operation: the resulting user on success, or the error text.
 */
package valnovex.phototracker.backend;

import valnovex.phototracker.model.User;

public interface OnUserOperationCompleted {
    void onTaskCompleted(User user);
    void onTaskFailed(String error);
}
