/*
 * Shows SupportDevelopmentFragment as the only content of this single-fragment host and adds
 * nothing of its own.
 */
package valnovex.phototracker.activity;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.SupportDevelopmentFragment;

/**
 * Donations through Google Play billing.
 */
public class SupportDevelopmentActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() { return SupportDevelopmentFragment.newInstance(); }
}
