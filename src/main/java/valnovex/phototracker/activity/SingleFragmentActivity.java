/*
 * Base for screens that show one fragment in R.id.fragment_container. Subclasses supply
 * createFragment and may change the layout. This class adds the fragment, forwards activity
 * results to it and lets it decide what back does.
 */
package valnovex.phototracker.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.BaseActivity;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.BasePreferenceFragmentCompat;
import valnovex.phototracker.utils.Utils;

public abstract class SingleFragmentActivity extends BaseActivity {

	private final static String TAG = "SingleFragmentActivity";

	protected abstract Fragment createFragment();

	public Fragment getCurrentFragment() { return getSupportFragmentManager().findFragmentById( R.id.fragment_container ); }

	protected int getLayoutResId() { return R.layout.activity_fragment; }

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The fragment sees the result before the base activity handles it.
		if (!Utils.isNull( getCurrentFragment() )) {
			getCurrentFragment().onActivityResult( requestCode, resultCode, data );
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the activity only when a BaseFragment or BasePreferenceFragmentCompat
		// returns true; with any other fragment, or none, this method does nothing.
		if (getCurrentFragment() instanceof BaseFragment) {
			if (((BaseFragment) getCurrentFragment()).onBackPressed()) {
				super.onBackPressed();
			}
		} else if (getCurrentFragment() instanceof BasePreferenceFragmentCompat) {
			if (((BasePreferenceFragmentCompat) getCurrentFragment()).onBackPressed()) {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );

		setContentView( getLayoutResId() );

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById( R.id.fragment_container );

		// A fragment that the FragmentManager restores after recreation is kept, so createFragment
		// runs only on first creation and no duplicate is added; a null from createFragment leaves
		// the container empty.
		if (Utils.isNull(fragment)) {
			fragment = createFragment();
			if (Utils.isNull(fragment)) { return; }
			fm.beginTransaction()
					.add( R.id.fragment_container, fragment )
					.commit();
		}
	}

}
