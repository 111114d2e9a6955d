package valnovex.phototracker.fragment;

import androidx.fragment.app.FragmentActivity;

/**
 * Called with the fragment's activity once it is available (see BaseFragment.getAvailableActivity).
 */
public interface ActivityEnabledListener {
    void onActivityEnabled(FragmentActivity activity);
}
