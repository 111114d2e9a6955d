/*
 * Base for settings classes that read and write typed values by key in the app's default
 * SharedPreferences and look up resource values. Each reader catches any exception, such as the
 * ClassCastException raised when a key holds another type, logs it and returns the caller's
 * default. Writers go through an editor and apply(), which updates memory at once and writes to
 * disk in the background. Doubles, which preferences cannot hold, are kept as their raw long bits.
 */
package valnovex.phototracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class BaseSettings {

	private static final String TAG = "BaseSettings";

	private Context mContext;

	protected BaseSettings(Context context) {
		// Keeping the application context means a subclass held for a long time does not pin an
		// Activity that was passed in.
		mContext = context.getApplicationContext();
	}

	protected boolean getBoolean(String settingName, boolean defaultValue) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(settingName, defaultValue);
		}
		catch (Exception e) {
				Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
		}
			return defaultValue;
	}

	protected Context getContext() {
		return mContext;
	}

	protected Double getDouble(String settingName, double defaultValue) {
		try {
			// The default is converted to bits too, so a missing key decodes back to exactly
			// defaultValue.
			return Double.longBitsToDouble(PreferenceManager.getDefaultSharedPreferences(mContext).getLong(settingName, Double.doubleToRawLongBits(defaultValue)));
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
		}
		return defaultValue;
	}

	protected int getInt(String settingName, int defaultValue) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(settingName, defaultValue);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
		}
		return defaultValue;
	}

	protected long getLong(String settingName, long defaultValue) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(settingName, defaultValue);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
		}
		return defaultValue;
	}

	protected boolean getResourceBoolean(int resourceID) {
		// Unlike the preference readers, resource lookups do not catch errors; an unknown ID
		// throws Resources.NotFoundException.
		return getContext().getResources().getBoolean(resourceID);
	}

	protected int getResourceColor(int resourceID) {
		return ContextCompat.getColor(mContext, resourceID);
	}

	protected int getResourceInt(int resourceID) {
		return getContext().getResources().getInteger(resourceID);
	}

	protected String getResourceString(int resourceID) {
		return getContext().getString(resourceID);
	}

	protected String getString(String settingName) {
		// A missing key yields the empty string rather than null.
		return getString(settingName, StringUtils.EMPTY_STRING);
	}

	protected String getString(String settingName, String defValue) {
		try {
			return PreferenceManager.getDefaultSharedPreferences(mContext).getString(settingName, defValue);
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage() + "\n" + Debug.getStackTrace(e));
		}
		return defValue;
	}

	protected void setBoolean(String settingName, boolean setting) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefsEditor.putBoolean(settingName, setting);
		// Each setter opens its own editor, so several setters in a row each queue a separate
		// write.
		prefsEditor.apply();
    }

	protected void setDouble(String settingName, Double setting) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		// A null setting is stored as bits 0, which getDouble reads back as 0.0, not as its
		// default.
		prefsEditor.putLong(settingName, !Utils.isNull(setting) ? Double.doubleToRawLongBits(setting) : 0);
		prefsEditor.apply();
	}

	protected void setInt(String settingName, int setting) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefsEditor.putInt(settingName, setting);
		prefsEditor.apply();
	}

	protected void setLong(String settingName, long setting) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefsEditor.putLong(settingName, setting);
		prefsEditor.apply();
	}

	protected void setString(String settingName, String setting) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
		prefsEditor.putString(settingName, setting);
		prefsEditor.apply();
	}

}
