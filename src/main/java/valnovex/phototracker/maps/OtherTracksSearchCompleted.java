/*
 * Callback that receives the found track UUIDs or a cancellation.
 */
package valnovex.phototracker.maps;

import java.util.ArrayList;
import java.util.UUID;

public interface OtherTracksSearchCompleted {
    void onTaskCompleted(ArrayList<UUID> tracksList);

    void onTaskCancelled();
}
