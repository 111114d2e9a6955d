/*
 * Hosts SupportDevelopmentRuStoreFragment and passes it the intents the activity receives: the
 * launch intent on a fresh start and each later one through onNewIntent.
 */
package valnovex.phototracker.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.SupportDevelopmentRuStoreFragment;
import valnovex.phototracker.utils.Utils;

public class SupportDevelopmentRuStoreActivity extends SingleFragmentActivity {

	@Override
	protected Fragment createFragment() { return SupportDevelopmentRuStoreFragment.newInstance(); }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		if (Utils.isNull( getCurrentFragment() )) { return; }
		// Only on a fresh start; after recreation the launch intent is not passed to the fragment
		// again.
		if (Utils.isNull( savedInstanceState )) {
			((SupportDevelopmentRuStoreFragment) getCurrentFragment()).onNewIntent( getIntent() );
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent( intent );

		// Does nothing while the container is empty; otherwise the fragment is cast to
		// SupportDevelopmentRuStoreFragment.
		if (Utils.isNull( getCurrentFragment() )) { return; }
		((SupportDevelopmentRuStoreFragment) getCurrentFragment()).onNewIntent( intent );
	}
}
