/*
 * Screen that shows an error title and description through ErrorFragment, reading both and a
 * switch-off flag from intent extras. One factory takes the text directly and always allows
 * switch-off. The other builds the title from a BackendException's timestamp and the description
 * from its message.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.TimeZone;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.fragment.ErrorFragment;
import valnovex.phototracker.utils.DateUtils;

public class ErrorActivity extends SingleFragmentActivity {

		private static final String TAG = "PhotoTracker";

		public static final String EXTRA_ERROR_DESCRIPTION = "phototracker.ErrorActivity.error_description";
		public static final String EXTRA_ERROR_TITLE = "phototracker.ErrorActivity.error_title";
		public static final String EXTRA_ALLOW_SWITCH_OFF = "phototracker.ErrorActivity.allow_switch_off";

		private String mErrorDescription;
		private String mErrorTitle;
		private boolean mAllowSwitchOff;

		public static Intent newIntent(final Context packageContext, final String errorTitle, final String errorDescription ) {
			Intent intent = new Intent( packageContext, ErrorActivity.class );
			intent.putExtra(EXTRA_ERROR_DESCRIPTION, errorDescription );
			intent.putExtra(EXTRA_ERROR_TITLE, errorTitle );
			intent.putExtra(EXTRA_ALLOW_SWITCH_OFF, true);
			return intent;
		}

		/**
		 * backendException must be non-null, because its message and timestamp are read at once.
		 */
		public static Intent newIntent(final Context packageContext, final BackendException backendException, boolean useSwitchOff ) {
			Intent intent = new Intent( packageContext, ErrorActivity.class );
			intent.putExtra(EXTRA_ERROR_DESCRIPTION, backendException.getMessage() );
			// The title has two lines: the formatted date, then the time in the device's default
			// time zone.
			intent.putExtra(EXTRA_ERROR_TITLE, DateUtils.getDateFormatted( backendException.getTimeStamp() )
					+ "\n" + DateUtils.getTimeFormatted( backendException.getTimeStamp(), TimeZone.getDefault().getID() ) );
			intent.putExtra(EXTRA_ALLOW_SWITCH_OFF, useSwitchOff);
			return intent;
		}

		@Override
		protected Fragment createFragment() {
			return ErrorFragment.newInstance( mErrorTitle, mErrorDescription, mAllowSwitchOff );
		}

		@Override
		protected void onCreate(Bundle savedInstanceState ) {
			// Extras are read before super.onCreate because SingleFragmentActivity.onCreate calls
			// createFragment, which passes these fields on; reading them afterwards would give the
			// fragment nulls and false.
			mErrorDescription = getIntent().getStringExtra( EXTRA_ERROR_DESCRIPTION );
			mErrorTitle = getIntent().getStringExtra( EXTRA_ERROR_TITLE );
			// A missing switch-off extra defaults to true, the same value the text-based factory
			// writes.
			mAllowSwitchOff = getIntent().getBooleanExtra( EXTRA_ALLOW_SWITCH_OFF, true );
			super.onCreate(savedInstanceState);
		}

}
