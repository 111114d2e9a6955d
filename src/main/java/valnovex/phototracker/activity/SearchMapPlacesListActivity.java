/*
 * Hosts SearchMapPlacesListFragment and hands it a search string and whether to search at once,
 * both passed as intent extras.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.SearchMapPlacesListFragment;

public class SearchMapPlacesListActivity extends SingleFragmentActivity {

	private static final String TAG = "SearchMapPlacesListActivity";

	/**
	 * Defaults to not searching when the screen opens.
	 */
	public static Intent newIntent( @Deprecated final String searchString, Context packageContext ) { return newIntent( searchString, false, packageContext ); }

	public static Intent newIntent( @Deprecated final String searchString, boolean forceSearchOnOpen, Context packageContext ) {
		Intent intent = new Intent(packageContext, SearchMapPlacesListActivity.class);
		intent.putExtra( "EXTRA_SEARCH_STRING", searchString );
		intent.putExtra( "EXTRA_FORCE_SEARCH_ON_OPEN", forceSearchOnOpen );
		return intent;
	}

	@Override
	protected Fragment createFragment() {
		// Null if the caller passed null; the boolean defaults to false, the same value the short
		// factory writes.
		String searchString = getIntent().getStringExtra( "EXTRA_SEARCH_STRING" );
		boolean forceSearchOnOpen = getIntent().getBooleanExtra( "EXTRA_FORCE_SEARCH_ON_OPEN", false );
		return SearchMapPlacesListFragment.newInstance( searchString, forceSearchOnOpen );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Closes the screen even when the fragment handled the back press itself.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
