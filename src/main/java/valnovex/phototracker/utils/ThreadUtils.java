/*
 * Sleeps the current thread while ignoring interruption, so callers need no InterruptedException
 * handling; sleepShort waits 100 ms.
 */
package valnovex.phototracker.utils;

public class ThreadUtils {

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    public static void sleepShort() {
        sleep(100L);
    }

}
