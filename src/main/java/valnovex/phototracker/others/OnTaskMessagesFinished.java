package valnovex.phototracker.others;

import java.util.List;

import valnovex.phototracker.model.Message;

/**
 * Result callback of the message tasks.
 */
public interface OnTaskMessagesFinished {
    void onTaskCompleted(List<Message> messages);
    void onTaskFailed(String error);
}
