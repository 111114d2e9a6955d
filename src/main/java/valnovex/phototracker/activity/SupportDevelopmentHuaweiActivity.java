/*
 * Hosts SupportDevelopmentHuaweiFragment and passes it the intents the activity receives: the
 * launch intent on a fresh start and each later one through onNewIntent.
 */
package valnovex.phototracker.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.SupportDevelopmentHuaweiFragment;
import valnovex.phototracker.utils.Utils;

public class SupportDevelopmentHuaweiActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() { return SupportDevelopmentHuaweiFragment.newInstance(); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		if (Utils.isNull( getCurrentFragment() )) { return; }
		// Only on a fresh start; after recreation the launch intent is not passed to the fragment
		// again.
		if (Utils.isNull( savedInstanceState )) {
			((SupportDevelopmentHuaweiFragment) getCurrentFragment()).onNewIntent( getIntent() );
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent( intent );

		// Does nothing while the container is empty; otherwise the fragment is cast to
		// SupportDevelopmentHuaweiFragment.
		if (Utils.isNull( getCurrentFragment() )) { return; }
		((SupportDevelopmentHuaweiFragment) getCurrentFragment()).onNewIntent( intent );
	}
}
