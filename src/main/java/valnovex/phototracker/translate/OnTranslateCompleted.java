/*
 * Reports a translation task's result: a Translation on success, or an error text on failure.
 */
package valnovex.phototracker.translate;

import valnovex.phototracker.model.Translation;

public interface OnTranslateCompleted {
    void onTaskCompleted(Translation translation);
    void onTaskFailed(String error);
}
