/*
 * Opens POIListFragment with a mode and an optional POI or notification UUID, all taken from
 * intent extras. Besides the static factories, an ACTION_VIEW deep link with a poi_uuid query
 * parameter is rewritten into the same extras before the fragment is built.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.fragment.POIListFragment;
import valnovex.phototracker.model.Notification;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class POIListActivity extends SingleFragmentActivity {

	private static final String TAG = "POIListActivity";

	public static Intent newIntent(final POIListFragment.Modes mode, Context packageContext ) {
		Intent intent = new Intent(packageContext, POIListActivity.class);
		intent.putExtra( "EXTRA_POI_LIST_MODE", mode );
		return intent;
	}

	public static Intent newIntent(final POIListFragment.Modes mode, final UUID poiUUID/*can be null*/, Context packageContext ) {
		Intent intent = POIListActivity.newIntent(mode, packageContext );
		intent.putExtra( "EXTRA_POI_LIST_MODE", mode );
		intent.putExtra( "EXTRA_POI_UUID", poiUUID );
		return intent;
	}

	/**
	 * Returns null for a null notification, so callers must check the result before they start it.
	 */
	public static Intent newIntent(final POIListFragment.Modes mode, final Notification notification/*can be null*/, Context packageContext ) {
		if (Utils.isNull(notification)) { return null; }
		Intent intent = POIListActivity.newIntent(mode, packageContext);
		intent.putExtra( "EXTRA_POI_LIST_MODE", mode );
		intent.putExtra( "EXTRA_NOTIFICATION_UUID", notification.getUUID() );
		return intent;
	}

	/**
	 * Rewrites the launch intent in place: a link whose poi_uuid parses as a UUID sets mode
	 * CUSTOM_POI and that UUID. A missing or blank parameter returns quietly, and a malformed one
	 * makes UUID.fromString throw, which is logged and leaves the intent unchanged.
	 */
	private void processDeepLinkingIntent() {
		if (Utils.isNull(getIntent())) { return; }
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {

			java.lang.Object data = getIntent().getData();
			if (Utils.isNull(data)) { return; }
			try {
				String poiUUIDString = getIntent().getData().getQueryParameter( "poi_uuid" );
				if (StringUtils.isNullOrBlank( poiUUIDString )) { return; }
				UUID poiUUID = UUID.fromString( poiUUIDString );
				getIntent().putExtra( "EXTRA_POI_LIST_MODE", POIListFragment.Modes.CUSTOM_POI );
				getIntent().putExtra( "EXTRA_POI_UUID", poiUUID );
			} catch (Exception e) {
				Log.e( TAG, e.getMessage() + "\n" + Debug.getStackTrace( e ) );
			}
		}
	}

	@Override
	protected Fragment createFragment() {
		// Extras that were never set come back null; for example, both UUIDs are null for a plain
		// newIntent(mode, context).
		POIListFragment.Modes mode = (POIListFragment.Modes) getIntent().getSerializableExtra( "EXTRA_POI_LIST_MODE" );
		UUID notificationUUID = (UUID) getIntent().getSerializableExtra( "EXTRA_NOTIFICATION_UUID" );
		UUID poiUUID = (UUID) getIntent().getSerializableExtra( "EXTRA_POI_UUID" );
		return POIListFragment.newInstance( mode, poiUUID, notificationUUID );
	}

	@Override
	protected void onCreate(Bundle savedInstanceState ) {
		// Must run before super.onCreate, because the createFragment call made there reads the
		// extras this method writes.
		processDeepLinkingIntent();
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
