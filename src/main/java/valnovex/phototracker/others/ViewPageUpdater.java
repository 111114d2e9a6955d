package valnovex.phototracker.others;

/**
 * A pager page that refreshes itself when the pager shows it.
 */
public interface ViewPageUpdater {
    void onPageSelected();
}
