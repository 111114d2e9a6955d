/*
 * Hosts OfflineMapManagerFragment in the single-fragment container, launched by an intent with no
 * extras.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.OfflineMapManagerFragment;

public class OfflineMapManagerActivity extends SingleFragmentActivity {

	public static Intent newIntent( Context packageContext ) {
		return new Intent(packageContext, OfflineMapManagerActivity.class);
	}

	@Override
	protected Fragment createFragment() {
		return OfflineMapManagerFragment.newInstance();
	}

}
