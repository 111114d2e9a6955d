/*
 * Declares one callback, onBindService, that hands implementers a TrackerGPSService instance.
 */
package valnovex.phototracker.service;

public interface BindTrackerGPSService {
    public void onBindService(TrackerGPSService service);
}
