/*
 * Builds the settings screen from R.xml.preferences and binds each preference to the shared
 * Settings store. onCreate looks up every preference, shows its stored value in a title, icon or
 * summary, and attaches click or change listeners. Simple choices use picker and message dialogs
 * inside those listeners. Richer choices open dialog fragments that target this fragment with a
 * request code, and onActivityResult writes the returned value to Settings and refreshes the
 * affected preferences. Many preferences enable or disable others, so the update helpers are rerun
 * whenever a setting they depend on changes.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONException;
import org.json.JSONObject;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestCodes;
import valnovex.phototracker.Settings;
import valnovex.phototracker.activity.ErrorActivity;
import valnovex.phototracker.activity.HiddenTracksListActivity;
import valnovex.phototracker.export.utilities.OAuth2Activity;
import valnovex.phototracker.maps.openstreet.OfflineMapsHelper;
import valnovex.phototracker.others.GetProVersionHelper;
import valnovex.phototracker.utils.BackupUtils;
import valnovex.phototracker.utils.BasePreferenceFragmentCompat;
import valnovex.phototracker.utils.CameraUtils;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.FileUtils;
import valnovex.phototracker.utils.LanguageUtils;
import valnovex.phototracker.utils.LocaleHelper;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.SystemUtils;
import valnovex.phototracker.utils.ThemeHelper;
import valnovex.phototracker.utils.TwoLinePreference;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Preference fields are assigned once in onCreate and read later by listeners, update helpers and
 * onActivityResult. Listeners may refer to fields assigned further down onCreate, because they
 * only run after the user interacts.
 */
public class SettingsFragment extends BasePreferenceFragmentCompat {

    private static final String TAG = "SettingsFragment";

    /**
     * Argument key holding a preference key to scroll to at the end of onCreate.
     * newInstance(String) stores it with putSerializable and onCreate reads it with getString,
     * which works because the stored value is a String.
     */
    public static final String EXTRA_SCROLL_TO_PREFERENCE = "EXTRA_SCROLL_TO_PREFERENCE";

    private SwitchPreference mButtonTitleSwitch;
    private SwitchPreference mDistanceMarkersSwitch;
    /**
     * Meaningful only while distance markers are drawn. It starts enabled from
     * isMapDistanceMarkers and is toggled by the distance-markers switch listener.
     */
    private SwitchPreference mDistanceMarkersOptimizeSwitch;
    private SwitchPreference mTutorSwitch;

    private SwitchPreference mMultiPhotoAppsSwitch;
    /**
     * Disabled while the multi-photo-apps switch is on and while the system-photo-app switch is
     * on.
     */
    private Preference mPrefPhotoDefaultApp;

    private Preference mPrefMapEngine;
    private Preference mPrefOpenStreetMapLayerEngine;
    private Preference mPrefDistanceUnits;
    private Preference mPrefLanguage;
    private Preference mPrefFirstDayOfWeek;
    private Preference mPrefFirstDayOfMonth;

    private Preference mPrefClearBackupData;

    private com.jaredrummler.android.colorpicker.ColorPreferenceCompat mPrefMyTracksColor;
    private com.jaredrummler.android.colorpicker.ColorPreferenceCompat mPrefMyPrivateTracksColor;
    private com.jaredrummler.android.colorpicker.ColorPreferenceCompat mPrefFriendTracksColor;

    private SwitchPreference mFlickrStartScreenSwitch;
    private SwitchPreference mFlickrMyTracksFeedSwitch;
    private SwitchPreference mFlickrRecordingTrackSwitch;
    /**
     * Both this switch and mFlickrPercent are enabled only while at least one of the three Flickr
     * photo switches is on; see isFlickrSwitchSet and the three switch listeners.
     */
    private SwitchPreference mFlickrOriginalPhotoSize;
    private SeekBarPreference mFlickrPercent;

    private SwitchPreference KEY_MAP_SYSTEM_PHOTO_APP;
    private Preference mPrefPictureCache;

    private Preference mPrefLastErrorException;

    private Preference mRestoreHideTracks;

    private Preference mRunkeeperAuth;

    private SeekBarPreference mOnlineUploadIntervalSeekBar;
    private SeekBarPreference mOnlineDownloadIntervalSeekBar;

    private SeekBarPreference KEY_MAP_WALK_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_BIKE_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_RUN_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_SKI_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_CAR_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_TRAIN_TIMER_INTERVAL;
    private SeekBarPreference KEY_MAP_OTHER_TIMER_INTERVAL;

    private SeekBarPreference KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL;
    private SeekBarPreference KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL;

    private Preference KEY_MAP_THEME_TYPE;

    private Preference KEY_MAP_SEND_ERROR_LOG;

    private Preference KEY_MAP_GPS_PROVIDER;

    private SwitchPreference KEY_MAP_LOCATION_MANAGER_NEW_METHOD_SWITCH;

    /**
     * Its title has two lines, the fixed label and the selected offline map name. It is enabled
     * only when the map engine is OPEN_STREET_MAP and the layer is OFFLINE.
     */
    private TwoLinePreference open_street_offline_current_map;

    /**
     * Forced on and disabled by updateOnLocationChangedUI whenever the GPS provider or the
     * new-method setting makes the choice fixed.
     */
    private SwitchPreference KEY_MAP_ON_LOCATION_CHANGED_SWITCH;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Creates a fragment that scrolls to the given preference key once onCreate has wired all
     * preferences.
     */
    public static SettingsFragment newInstance(String preferenceKey) {
        Bundle args = new Bundle();
        args.putSerializable(SettingsFragment.EXTRA_SCROLL_TO_PREFERENCE, preferenceKey);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // findPreference lookups below only work after super.onCreate, because that call leads to
        // onCreatePreferences inflating the preference hierarchy.
        super.onCreate(savedInstanceState);
        // Without a context, no preference is looked up or wired, and every field stays null.
        if (Utils.isNull(getContext())) {
            return;
        }

        // The title shows the current display language and is refreshed by updateLanguageUI after
        // each change.
        mPrefLanguage = findPreference("map_language");
        updateLanguageUI();
        mPrefLanguage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (!Utils.isNull(getContext())) {
                    // The picker spans indexes 0 to languages.length - 1 and preselects the index
                    // of the stored language. With four languages, for example, the range is 0..3.
                    MessageUtils.showPickerTextDialog(
                            R.string.setting_language,
                            R.string.setting_language_message,
                            0,
                            LanguageUtils.getLanguages(getContext()).length - 1,
                            LanguageUtils.getLanguageIndex(
                                    Settings.get(getContext()).getLanguage(), getContext()),
                            LanguageUtils.getDisplayLanguages(getContext()),
                            R.mipmap.ic_language,
                            false, getContext(),
                            new MessageUtils.onDialogPickerFinished() {
                                @Override
                                public void onCancelPressed() {
                                }

                                @Override
                                public void onOKPressed(Integer selected) {
                                    // The picker returns an index, which is turned back into a
                                    // language value from the same getLanguages array used to
                                    // build the range.
                                    Settings.get(getContext()).setLanguage(
                                            LanguageUtils.getLanguages(getContext())[selected]
                                    );
                                    updateLanguageUI();
                                    // A stored "default" language means following the system
                                    // language, so the locale is set from the Android system
                                    // language rather than from the stored value.
                                    if (LanguageUtils.isDefaultLanguage(getContext())) {
                                        LocaleHelper.setLocale(
                                                getContext(),
                                                LanguageUtils.getAndroidSystemLanguage(getContext())
                                        );
                                    } else {
                                        LocaleHelper.setLocale(
                                                getContext(),
                                                Settings.get(getContext()).getLanguage()
                                        );
                                    }
                                    // A language change needs the screen rebuilt, so the
                                    // base-class helper is called that reports OK with a restart
                                    // flag and closes.
                                    setActivityResultOKAndCloseNeedRestart();
                                }
                            }
                    );
                }
                // Returning false keeps the default click handling; the real work happens
                // asynchronously in the dialog callback.
                return false;
            }
        });

        mPrefFirstDayOfWeek = findPreference("map_first_day_of_week");
        updateFirstDayOfWeekUI();
        mPrefFirstDayOfWeek.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The picker range is 1..2. DateUtils.getWeekdayTitlesForFirstDay supplies its
                // labels, and the stored first day of week is preselected.
                MessageUtils.showPickerTextDialog(
                        R.string.setting_first_day_of_week,
                        R.string.setting_first_day_of_week_hint,
                        1,
                        2,
                        Settings.get(getContext()).getFirstDayOfWeek(),
                        DateUtils.getWeekdayTitlesForFirstDay(),
                        R.drawable.ic_calendar_7,
                        false, getContext(),
                        new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onCancelPressed() {
                            }

                            @Override
                            public void onOKPressed(Integer selected) {
                                Settings.get(getContext()).setFirstDayOfWeek(selected);
                                updateFirstDayOfWeekUI();
                                // The week start changes how dates are grouped elsewhere, so the
                                // caller is told a restart is needed, but the screen stays open.
                                setActivityResultOKNeedRestart();
                            }
                        }
                );
                return false;
            }
        });

        mPrefFirstDayOfMonth = findPreference("map_first_day_of_month");
        updateFirstDayOfMonthUI();
        mPrefFirstDayOfMonth.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The day range stops at 28, a day every month has. No label array is passed, so
                // the raw numbers are shown.
                MessageUtils.showPickerTextDialog(
                        R.string.setting_first_day_of_month,
                        R.string.setting_first_day_of_month_hint,
                        1,
                        28,
                        Settings.get(getContext()).getFirstDayOfMonth(),
                        null,
                        R.drawable.ic_date,
                        true, getContext(),
                        new MessageUtils.onDialogPickerFinished() {
                            @Override
                            public void onCancelPressed() {
                            }

                            @Override
                            public void onOKPressed(Integer selected) {
                                // Writing the setting first matters, because
                                // updateFirstDayOfMonthUI reads it back from Settings to build the
                                // title.
                                Settings.get(getContext()).setFirstDayOfMonth(selected);
                                updateFirstDayOfMonthUI();
                                setActivityResultOKNeedRestart();
                            }
                        }
                );
                return false;
            }
        });

        KEY_MAP_THEME_TYPE = findPreference("map_theme_type");
        updateThemeTypeUI();
        KEY_MAP_THEME_TYPE.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Theme selection is gated: non-pro builds see the upgrade dialog, and the theme
                // picker never opens.
                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }
                // The theme picker needs a FragmentActivity, so it is opened through the base
                // class's getAvailableActivity callback rather than directly.
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ThemeHelper.selectTheme(activity, new ThemeHelper.OnSelectTheme() {
                            @Override
                            public void onCompleted() {
                                // The new theme is applied app-wide first, then the screen is
                                // closed with a restart request so that it is recreated with the
                                // theme.
                                ThemeHelper.updateApplicationTheme(getContext());
                                setActivityResultOKAndCloseNeedRestart();
                            }
                        });

                    }
                });
                return false;
            }
        });

        mButtonTitleSwitch = (SwitchPreference) findPreference("map_button_title_switch");
        UIUtils.setOnPreferenceChangeListener(mButtonTitleSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Button titles are laid out when the main screen is built, so toggling only flags
                // the need for a restart.
                setActivityResultOKNeedRestart();
                return true;
            }
        });

        mDistanceMarkersSwitch = (SwitchPreference) findPreference("map_distance_markers_switch");
        UIUtils.setOnPreferenceChangeListener(mDistanceMarkersSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // mDistanceMarkersOptimizeSwitch is assigned a few lines below. This works because
                // the listener only runs after onCreate has finished.
                mDistanceMarkersOptimizeSwitch.setEnabled((Boolean) newValue);
                return true;
            }
        });

        mDistanceMarkersOptimizeSwitch = (SwitchPreference) findPreference("map_distance_markers_optimize_switch");
        // The initial enable state comes from the stored setting, because the change listener
        // above only fires on user toggles.
        UIUtils.setEnabled(mDistanceMarkersOptimizeSwitch, Settings.get(getContext()).isMapDistanceMarkers());


        mTutorSwitch = (SwitchPreference) findPreference("map_show_tutorial_switch");
        UIUtils.setOnPreferenceChangeListener(mTutorSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean boolNewValue = (boolean) newValue;
                // Turning tutorials off changes nothing beyond the switch itself; only switching
                // on resets the per-screen flags.
                if (!boolNewValue) return true;

                // Re-arms all twelve per-screen tutorial flags so each tutorial shows again the
                // next time its screen opens.
                setTutorialShow("tutorial_main_menu", true);
                setTutorialShow("tutorial_start_record", true);
                setTutorialShow("tutorial_sync", true);
                setTutorialShow("tutorial_my_records", true);
                setTutorialShow("tutorial_feed", true);
                setTutorialShow("tutorial_notifications", true);
                setTutorialShow("tutorial_messages", true);
                setTutorialShow("tutorial_recording_map", true);
                setTutorialShow("tutorial_recording_photo", true);
                setTutorialShow("tutorial_recording_online", true);
                setTutorialShow("tutorial_recording_comment", true);
                setTutorialShow("tutorial_recording_pause", true);

                return true;
            }
        });

        // Inside the anonymous listeners below, this refers to the listener, so the fragment is
        // captured here for setTargetFragment.
        final SettingsFragment forCallback = this;

        mPrefDistanceUnits = findPreference("map_distance_units");

        UIUtils.setIcon(mPrefDistanceUnits, getDistanceMetricsIconResId(
                Settings.get(getContext()).getDistanceUnits()));
        UIUtils.setTitle(mPrefDistanceUnits, getDistanceMetricsTitleResId(
                Settings.get(getContext()).getDistanceUnits()));
        UIUtils.setOnPreferenceClickListener(mPrefDistanceUnits, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DistanceUnitsDialogFragment distanceMetricsDialogFragment = new DistanceUnitsDialogFragment();
                // The request code routes the dialog result to the REQUEST_DIALOG_DISTANCE_UNITS
                // case of onActivityResult, where the extra "DistanceUnits" is read. That key
                // matches the tag passed to show().
                distanceMetricsDialogFragment.setTargetFragment(forCallback, RequestCodes.REQUEST_DIALOG_DISTANCE_UNITS);
                distanceMetricsDialogFragment.show(getParentFragmentManager(), "DistanceUnits");
                return false;
            }
        });

        mPrefMapEngine = findPreference("map_engine");
        UIUtils.setIcon(mPrefMapEngine, getMapEngineIconResId(
                Settings.get(getContext()).getMapEngine()));
        UIUtils.setTitle(mPrefMapEngine, getMapEngineTitleResId(
                Settings.get(getContext()).getMapEngine()));
        UIUtils.setOnPreferenceClickListener(mPrefMapEngine, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MapEnginesDialogFragment mapEnginesDialogFragment = new MapEnginesDialogFragment();
                // Results come back under the extra key "MapEngine" in onActivityResult. That case
                // also refreshes the layer and offline-map preferences, which depend on the
                // engine.
                mapEnginesDialogFragment.setTargetFragment(forCallback, RequestCodes.REQUEST_DIALOG_MAP_ENGINE);
                mapEnginesDialogFragment.show(getParentFragmentManager(), "MapEngine");
                return false;
            }
        });

        mPrefOpenStreetMapLayerEngine = findPreference("open_street_map_layer");
        UIUtils.setIcon(mPrefOpenStreetMapLayerEngine, getOpenStreetMapLayerIconResId(
                Settings.get(getContext()).getOpenStreetMapLayer()));
        UIUtils.setTitle(mPrefOpenStreetMapLayerEngine, getOpenStreetMapLayerTitle(
                Settings.get(getContext()).getOpenStreetMapLayer()));
        // Layers only apply to OPEN_STREET_MAP, so this preference is disabled for every other
        // engine and re-evaluated when the engine changes.
        UIUtils.setEnabled(mPrefOpenStreetMapLayerEngine, Settings.MapEngines.OPEN_STREET_MAP.equals(
                Settings.get(getContext()).getMapEngine()));
        UIUtils.setOnPreferenceClickListener(mPrefOpenStreetMapLayerEngine, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MapLayersOpenStreetDialogFragment mapLayersOpenStreetDialogFragment = new MapLayersOpenStreetDialogFragment();
                mapLayersOpenStreetDialogFragment.setTargetFragment(forCallback, RequestCodes.REQUEST_DIALOG_MAP_OPEN_STREET_LAYER);
                mapLayersOpenStreetDialogFragment.show(getParentFragmentManager(), "MapLayer");
                return false;
            }
        });

        open_street_offline_current_map = (TwoLinePreference) findPreference("open_street_offline_current_map");
        // Builds a two-line title: the fixed label, then either the current offline map name or
        // the not-configured text when the stored name is null or blank.
        UIUtils.setTitle(open_street_offline_current_map, getContext().getString(R.string.current_offline_map_title)+"\n"+
                (!StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap()) ?
                        Settings.get(getContext()).getOpenStreetOfflineCurrentMap() : getContext().getString(R.string.layer_offline_not_configured)
                ));

        // Enabled only for the combination OPEN_STREET_MAP engine plus OFFLINE layer. Both
        // onActivityResult cases for engine and layer recompute this same expression.
        UIUtils.setEnabled(open_street_offline_current_map, Settings.MapEngines.OPEN_STREET_MAP.equals(
                        Settings.get(getContext()).getMapEngine()) &&
                Settings.OpenStreetMapLayers.OFFLINE.equals(
                        Settings.get(getContext()).getOpenStreetMapLayer()));
        UIUtils.setOnPreferenceClickListener(open_street_offline_current_map, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        OfflineMapsHelper.showOfflineMapSelectDialog(getContext(), activity, new OfflineMapsHelper.OnCallback() {
                            @Override
                            public void OnCompleted(String mapName) {
                                // The selection callback can arrive after the fragment has
                                // detached, so the context is checked before writing and
                                // relabelling.
                                if (!Utils.isNull(getContext())) {
                                    Settings.get(getContext()).setOpenStreetOfflineCurrentMap(mapName);
                                    // Re-reads the name from Settings after storing it, so a blank
                                    // name falls back to the not-configured text exactly as in the
                                    // initial title.
                                    UIUtils.setTitle(open_street_offline_current_map, getContext().getString(R.string.current_offline_map_title)+"\n"+
                                            (!StringUtils.isNullOrBlank(Settings.get(getContext()).getOpenStreetOfflineCurrentMap()) ?
                                                    Settings.get(getContext()).getOpenStreetOfflineCurrentMap() :
                                                    getContext().getString(R.string.layer_offline_not_configured)));
                                }
                            }
                        });
                    }
                });
                return false;
            }
        });

        mMultiPhotoAppsSwitch = (SwitchPreference) findPreference("multi_photo_apps_switch");
        UIUtils.setOnPreferenceChangeListener(mMultiPhotoAppsSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // When several photo apps are allowed, no single default app applies, so the
                // default-app preference is disabled.
                mPrefPhotoDefaultApp.setEnabled(!(boolean) newValue);
                return true;
            }
        });

        mPrefPhotoDefaultApp = findPreference("photo_default_app");
        // The initial state mirrors the listener above: the preference is enabled only while
        // multi-photo-apps is off.
        UIUtils.setEnabled(mPrefPhotoDefaultApp, !Settings.get(getContext()).isMultiPhotoApps());

        UIUtils.setOnPreferenceClickListener(mPrefPhotoDefaultApp, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Results return under the extra key "CAMERA_APP_PACKAGE_NAME", which matches this
                // show() tag, and are handled in the REQUEST_DIALOG_PHOTO_DEFAULT_APP case.
                SelectCameraAppDialogFragment selectCameraAppDialogFragment = new SelectCameraAppDialogFragment(false);
                selectCameraAppDialogFragment.setTargetFragment(forCallback, RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP);
                selectCameraAppDialogFragment.show(getParentFragmentManager(), "CAMERA_APP_PACKAGE_NAME");
                return false;
            }
        });

        updatePhotoDefaultAppUI();

        KEY_MAP_SYSTEM_PHOTO_APP = (SwitchPreference) findPreference("system_photo_app_switch");
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_SYSTEM_PHOTO_APP, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The system photo app overrides both alternatives, so both are disabled while it
                // is on and re-enabled when it is off.
                UIUtils.setEnabled(mMultiPhotoAppsSwitch, !(boolean) newValue);
                UIUtils.setEnabled(mPrefPhotoDefaultApp, !(boolean) newValue);
                return true;
            }
        });

        updateSystemPhotoAppUI();

        mPrefPictureCache = findPreference("picture_cache_directory");
        // The summary embeds the current size in MB of the photo cache directory, computed once
        // here and recomputed after clearing.
        UIUtils.setSummary(mPrefPictureCache, getResources().getString(R.string
                .setting_picture_cache_directory_hint, FileUtils.getDirectorySizeMb(
                FileUtils.getCachePhotoDirectory(getContext()))));

        UIUtils.setOnPreferenceClickListener(mPrefPictureCache, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.clear_picture_cache_title);
                builder.setMessage(getResources().getString(R.string.clear_picture_cache_message));
                builder.setPositiveButton(
                        R.string.clear_button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After the directory is emptied, the summary is rebuilt from a
                                // fresh size measurement rather than reset to a fixed value.
                                FileUtils.clearDirectory(FileUtils.getCachePhotoDirectory(getContext()));
                                mPrefPictureCache.setSummary(getResources().getString(R.string
                                        .setting_picture_cache_directory_hint, FileUtils.getDirectorySizeMb(
                                        FileUtils.getCachePhotoDirectory(getContext()))));
                            }
                        });
                builder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
                return false;
            }
        });


        mOnlineUploadIntervalSeekBar = (SeekBarPreference) findPreference("online_upload_interval");
        UIUtils.setSummary(mOnlineUploadIntervalSeekBar, formatInterval(
                Settings.get(getContext()).getUploadOnlineInterval()));

        UIUtils.setOnPreferenceChangeListener(mOnlineUploadIntervalSeekBar, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Returning false from a change listener makes the seek bar reject the new
                // position, so non-pro users keep the stored interval.
                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }

                // The seek bar holds an index, not an interval. getUploadOnlineIntervalByIndex
                // maps it to the interval shown, while the initial summary uses the stored
                // interval directly.
                int intNewValue = (int) newValue;
                UIUtils.setSummary(mOnlineUploadIntervalSeekBar,
                        formatInterval(Settings.get(getContext()).getUploadOnlineIntervalByIndex(intNewValue)));

                return true;
            }
        });

        mOnlineDownloadIntervalSeekBar = (SeekBarPreference) findPreference("online_download_interval");
        UIUtils.setSummary(mOnlineDownloadIntervalSeekBar, formatInterval(
                Settings.get(getContext()).getDownloadOnlineInterval()));

        UIUtils.setOnPreferenceChangeListener(mOnlineDownloadIntervalSeekBar, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Unlike the upload interval, this listener has no pro check, so every position
                // change is accepted.
                int intNewValue = (int) newValue;
                UIUtils.setSummary(mOnlineDownloadIntervalSeekBar,
                        formatInterval(Settings.get(getContext()).getDownloadOnlineIntervalByIndex(intNewValue)));
                return true;
            }
        });


        KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL = (SeekBarPreference) findPreference("online_user_location_upload_interval");
        UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL, formatInterval(
                Settings.get(getContext()).getOnlineUserLocationUploadInterval()));

        UIUtils.setOnPreferenceChangeListener(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Same pro gate as the upload interval: rejected changes leave both the stored
                // index and the summary unchanged.
                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }

                int intNewValue = (int) newValue;
                UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL,
                        formatInterval(Settings.get(getContext()).getOnlineUserLocationUploadIntervalByIndex(intNewValue)));

                return true;
            }
        });

        KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL = (SeekBarPreference) findPreference("online_user_location_download_interval");
        UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL, formatInterval(
                Settings.get(getContext()).getOnlineUserLocationDownloadInterval()));

        UIUtils.setOnPreferenceChangeListener(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int intNewValue = (int) newValue;
                UIUtils.setSummary(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL,
                        formatInterval(Settings.get(getContext()).getOnlineUserLocationDownloadIntervalByIndex(intNewValue)));
                return true;
            }
        });


        // Shared by the seven per-activity timer seek bars. It works on the preference argument
        // rather than a field, and getTimerIntervalByIndex turns the index into seconds before
        // formatting.
        Preference.OnPreferenceChangeListener listenerTimerInterval = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (!ProtectUtils.isProLegalVersion(getContext())) {
                    GetProVersionHelper.showDialog(getContext());
                    return false;
                }

                int intNewValue = (int) newValue;
                UIUtils.setSummary(preference,
                        formatIntervalMinutesAndSeconds(
                                Settings.get(getContext()).getTimerIntervalByIndex(intNewValue)));
                return true;
            }
        };

        // Initial summaries use the stored seconds for each activity type, formatted the same way
        // as in the shared listener.
        KEY_MAP_WALK_TIMER_INTERVAL = (SeekBarPreference) findPreference("walk_timer_interval");
        UIUtils.setSummary(KEY_MAP_WALK_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(
                Settings.get(getContext()).getWalkTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_WALK_TIMER_INTERVAL, listenerTimerInterval);

        KEY_MAP_BIKE_TIMER_INTERVAL = (SeekBarPreference) findPreference("bike_timer_interval");
        UIUtils.setSummary(KEY_MAP_BIKE_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(
                Settings.get(getContext()).getBikeTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_BIKE_TIMER_INTERVAL, listenerTimerInterval);

        KEY_MAP_RUN_TIMER_INTERVAL = (SeekBarPreference) findPreference("run_timer_interval");
        UIUtils.setSummary(KEY_MAP_RUN_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(
                Settings.get(getContext()).getRunTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_RUN_TIMER_INTERVAL, listenerTimerInterval);

        KEY_MAP_SKI_TIMER_INTERVAL = (SeekBarPreference) findPreference("ski_timer_interval");
        UIUtils.setSummary(KEY_MAP_SKI_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(
                Settings.get(getContext()).getSkiTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_SKI_TIMER_INTERVAL, listenerTimerInterval);

        KEY_MAP_CAR_TIMER_INTERVAL = (SeekBarPreference) findPreference("car_timer_interval");
        UIUtils.setSummary(KEY_MAP_CAR_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(
                Settings.get(getContext()).getCarTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_CAR_TIMER_INTERVAL, listenerTimerInterval);

        KEY_MAP_TRAIN_TIMER_INTERVAL = (SeekBarPreference) findPreference("train_timer_interval");
        UIUtils.setSummary(KEY_MAP_TRAIN_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(
                Settings.get(getContext()).getTrainTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_TRAIN_TIMER_INTERVAL, listenerTimerInterval);

        KEY_MAP_OTHER_TIMER_INTERVAL = (SeekBarPreference) findPreference("other_timer_interval");
        UIUtils.setSummary(KEY_MAP_OTHER_TIMER_INTERVAL, formatIntervalMinutesAndSeconds(
                Settings.get(getContext()).getOtherTimerInterval()));
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_OTHER_TIMER_INTERVAL, listenerTimerInterval);


        mFlickrOriginalPhotoSize = (SwitchPreference) findPreference("flickr_original_photo_size");
        // Both Flickr size options start enabled only if at least one of the three Flickr photo
        // settings is already on.
        UIUtils.setEnabled(mFlickrOriginalPhotoSize, isFlickrSwitchSet());

        mFlickrPercent = (SeekBarPreference) findPreference("flickr_photos_percent");
        UIUtils.setEnabled(mFlickrPercent, isFlickrSwitchSet());

        mFlickrStartScreenSwitch = (SwitchPreference) findPreference("flickr_start_screen_switch");
        UIUtils.setOnPreferenceChangeListener(mFlickrStartScreenSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean boolNewValue = (boolean) newValue;
                // The stored value for this switch is not yet updated when the listener runs, so
                // newValue stands in for it. With the other two switches off, turning this one off
                // gives enable = false and disables both size options.
                boolean enable = boolNewValue ||
                        Settings.get(getContext()).isFlickrMyTracksFeedPhotos() ||
                        Settings.get(getContext()).isFlickrRecordingTrackPhotos();
                UIUtils.setEnabled(mFlickrOriginalPhotoSize, enable);
                UIUtils.setEnabled(mFlickrPercent, enable);
                return true;
            }
        });

        mFlickrMyTracksFeedSwitch = (SwitchPreference) findPreference("flickr_mytracks_feed_switch");
        UIUtils.setOnPreferenceChangeListener(mFlickrMyTracksFeedSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean boolNewValue = (boolean) newValue;
                // Same rule as the start-screen listener, with newValue replacing the stored feed
                // setting.
                boolean enable = Settings.get(getContext()).isFlickrStartScreenPhotos() ||
                        boolNewValue ||
                        Settings.get(getContext()).isFlickrRecordingTrackPhotos();
                UIUtils.setEnabled(mFlickrOriginalPhotoSize, enable);
                UIUtils.setEnabled(mFlickrPercent, enable);
                return true;
            }
        });

        mFlickrRecordingTrackSwitch = (SwitchPreference) findPreference("flickr_recording_track_switch");
        UIUtils.setOnPreferenceChangeListener(mFlickrRecordingTrackSwitch, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean boolNewValue = (boolean) newValue;
                // Same rule again, with newValue replacing the stored recording-track setting.
                boolean enable = Settings.get(getContext()).isFlickrStartScreenPhotos() ||
                        Settings.get(getContext()).isFlickrMyTracksFeedPhotos() ||
                        boolNewValue;
                UIUtils.setEnabled(mFlickrOriginalPhotoSize, enable);
                UIUtils.setEnabled(mFlickrPercent, enable);
                return true;
            }
        });

        mPrefLastErrorException = findPreference("last_error_exception");
        // Enabled only when an exception has been stored, so the click handler below normally has
        // something to show.
        UIUtils.setEnabled(mPrefLastErrorException,
                !Utils.isNull(Settings.get(getContext()).getLastErrorException()));
        UIUtils.setOnPreferenceClickListener(mPrefLastErrorException, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The exception is read again at click time rather than captured in onCreate, so a
                // newer stored error is the one shown.
                BackendException backendException = Settings.get(getContext()).getLastErrorException();
                if (!Utils.isNull(backendException)) {
                    Intent errIntent = ErrorActivity.newIntent(getContext(), backendException, false);
                    startActivity(errIntent);
                }
                return false;
            }
        });

        mPrefClearBackupData = findPreference("map_clear_backup_data");
        UIUtils.setOnPreferenceClickListener(mPrefClearBackupData, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                clearBackupFiles();
                return false;
            }
        });

        mRestoreHideTracks = findPreference("restore_hide_tracks");
        UIUtils.setOnPreferenceClickListener(mRestoreHideTracks, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restoreHideTracks();
                return false;
            }
        });

        mRunkeeperAuth = findPreference("runkeeper_auth");
        UIUtils.setOnPreferenceClickListener(mRunkeeperAuth, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                runAuthRunkeeper();
                return false;
            }
        });

        KEY_MAP_SEND_ERROR_LOG = findPreference("map_send_error_log");
        UIUtils.setOnPreferenceClickListener(KEY_MAP_SEND_ERROR_LOG, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SystemUtils.sendErrorLog(getContext());
                return false;
            }
        });

        mPrefMyTracksColor = (com.jaredrummler.android.colorpicker.ColorPreferenceCompat) findPreference( "other_tracks_my_tracks_color" );
        mPrefMyPrivateTracksColor = (com.jaredrummler.android.colorpicker.ColorPreferenceCompat) findPreference( "other_tracks_my_private_tracks_color" );
        mPrefFriendTracksColor = (com.jaredrummler.android.colorpicker.ColorPreferenceCompat) findPreference( "other_tracks_my_friend_tracks_color" );
        if(!Utils.isNull(getContext())) {
            // Prepends the three app track colours to the presets already on mPrefMyTracksColor.
            // With N existing presets the array has N + 3 entries, app colours first, and all
            // three colour preferences get the same array.
            int[] presets = ArrayUtils.addAll(new int[] {
                    ContextCompat.getColor(getContext(), R.color.my_other_track_color),
                    ContextCompat.getColor(getContext(), R.color.my_other_private_track_color),
                    ContextCompat.getColor(getContext(), R.color.my_other_friend_track_color)
            }, mPrefMyTracksColor.getPresets() );
            UIUtils.setPresets(mPrefMyTracksColor, presets);
            UIUtils.setPresets(mPrefMyPrivateTracksColor, presets);
            UIUtils.setPresets(mPrefFriendTracksColor, presets);
        }

        KEY_MAP_GPS_PROVIDER = findPreference("gps_provider");
        // The provider's icon and title come from static lookups on Settings.GPSProviders, and the
        // REQUEST_DIALOG_GPS_PROVIDER case reapplies them.
        UIUtils.setIcon(KEY_MAP_GPS_PROVIDER, Settings.GPSProviders.getGPSProviderIconResId(
                Settings.get(getContext()).getGPSProvider()));
        UIUtils.setTitle(KEY_MAP_GPS_PROVIDER, Settings.GPSProviders.getGPSProviderTitleResId(
                Settings.get(getContext()).getGPSProvider()));
        UIUtils.setOnPreferenceClickListener(KEY_MAP_GPS_PROVIDER, new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                GPSProvidersDialogFragment gpsProvidersDialogFragment = new GPSProvidersDialogFragment();
                gpsProvidersDialogFragment.setTargetFragment(forCallback, RequestCodes.REQUEST_DIALOG_GPS_PROVIDER);
                gpsProvidersDialogFragment.show(getParentFragmentManager(), "GPS_PROVIDER");
                return false;
            }
        });

        KEY_MAP_LOCATION_MANAGER_NEW_METHOD_SWITCH = (SwitchPreference) findPreference("location_manager_new_method_switch");
        // Runs before KEY_MAP_ON_LOCATION_CHANGED_SWITCH is assigned, because
        // updateLocationManagerNewMethodUI touches only the new-method switch.
        updateLocationManagerNewMethodUI();
        UIUtils.setOnPreferenceChangeListener(KEY_MAP_LOCATION_MANAGER_NEW_METHOD_SWITCH, new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean boolNewValue = (boolean) newValue;
                // The setting is written before updateOnLocationChangedUI, because that helper
                // reads isLocationManagerNewMethod from Settings rather than from the switch.
                Settings.get(getContext()).setLocationManagerNewMethod(boolNewValue);
                updateOnLocationChangedUI();
                return true;
            }
        });

        KEY_MAP_ON_LOCATION_CHANGED_SWITCH = (SwitchPreference) findPreference("on_location_changed_switch");
        // Must follow the assignment above: updateOnLocationChangedUI calls setChecked on this
        // field directly.
        updateOnLocationChangedUI();

        // Scrolling is done last so that it targets a preference whose state and labels are
        // already set.
        if(!Utils.isNull(getArguments())) {
            final String preferenceKey = getArguments().getString(EXTRA_SCROLL_TO_PREFERENCE);
            if(!Utils.isNull(preferenceKey)) {
                scrollToPreference(preferenceKey);
            }
        }

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Inflates the preference XML that every findPreference call in onCreate depends on.
        setPreferencesFromResource(R.xml.preferences, rootKey);
   }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The toolbar is part of the fragment's layout, and it becomes the activity's action bar
        // once an activity is available.
        final Toolbar toolbar = (Toolbar) v.findViewById(R.id.settings_toolbar);
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                ((AppCompatActivity) activity).setSupportActionBar(toolbar);
                ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                ((AppCompatActivity) activity).getSupportActionBar().setTitle(R.string.menu_settings);
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The up arrow finishes the whole host activity instead of popping a back
                        // stack.
                        activity.finish();
                    }
                });
            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Any non-OK result is dropped here, including results for request codes that would
        // otherwise reach the default branch and super.
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case RequestCodes.REQUEST_LOGIN_USER:
                setActivityResultOK();
                break;
            case RequestCodes.REQUEST_DIALOG_DISTANCE_UNITS:
                if (!Utils.isNull(result)) {
                    // Each dialog result is applied only if the intent, its extras and the
                    // expected key are all present; otherwise the case does nothing.
                    if (!Utils.isNull(result.getExtras()))
                        if (result.getExtras().containsKey("DistanceUnits")) {
                            Settings.DistanceUnits metricUnit = (Settings.DistanceUnits) result.getExtras().getSerializable("DistanceUnits");
                            // The unit is stored first, and icon and title are then derived from
                            // the stored value, keeping the UI and Settings in step.
                            Settings.get(getContext()).setDistanceUnits(metricUnit);
                            mPrefDistanceUnits.setIcon(getDistanceMetricsIconResId(
                                    Settings.get(getContext()).getDistanceUnits()));
                            mPrefDistanceUnits.setTitle(getDistanceMetricsTitleResId(
                                    Settings.get(getContext()).getDistanceUnits()));
                        }
                }
                break;
            case RequestCodes.REQUEST_DIALOG_MAP_ENGINE:
                if (!Utils.isNull(result)) {
                    if (!Utils.isNull(result.getExtras()))
                        if (result.getExtras().containsKey("MapEngine")) {
                            // The engine is cast from a Serializable extra and stored before the
                            // dependent preferences are recomputed from Settings.
                            Settings.get(getContext()).setMapEngine((Settings.MapEngines) result.getExtras().getSerializable("MapEngine"));
                            mPrefMapEngine.setIcon(getMapEngineIconResId(Settings.get(getContext()).getMapEngine()));
                            mPrefMapEngine.setTitle(getMapEngineTitleResId(Settings.get(getContext()).getMapEngine()));
                            // Enable rules for both dependents are rerun: the layer preference
                            // needs OPEN_STREET_MAP, and the offline-map preference also needs the
                            // OFFLINE layer.
                            mPrefOpenStreetMapLayerEngine.setEnabled(Settings.MapEngines.OPEN_STREET_MAP.equals(
                                    Settings.get(getContext()).getMapEngine()));
                            UIUtils.setEnabled(open_street_offline_current_map, Settings.MapEngines.OPEN_STREET_MAP.equals(
                                    Settings.get(getContext()).getMapEngine()) &&
                                    Settings.OpenStreetMapLayers.OFFLINE.equals(
                                            Settings.get(getContext()).getOpenStreetMapLayer()));
                            setActivityResultOKNeedRestart();
                        }
                }
                break;
            case RequestCodes.REQUEST_DIALOG_MAP_OPEN_STREET_LAYER:
                if (!Utils.isNull(result)) {
                    if (!Utils.isNull(result.getExtras()))
                        if (result.getExtras().containsKey("MapLayer")) {
                            // Icon and title are refreshed from the stored layer, and the
                            // offline-map preference is re-evaluated because its enable rule
                            // depends on the layer.
                            Settings.get(getContext()).setOpenStreetMapLayer((Settings.OpenStreetMapLayers) result.getExtras().getSerializable("MapLayer"));
                            mPrefOpenStreetMapLayerEngine.setIcon(getOpenStreetMapLayerIconResId(Settings.get(getContext()).getOpenStreetMapLayer()));
                            mPrefOpenStreetMapLayerEngine.setTitle(getOpenStreetMapLayerTitle(Settings.get(getContext()).getOpenStreetMapLayer()));
                            UIUtils.setEnabled(open_street_offline_current_map, Settings.MapEngines.OPEN_STREET_MAP.equals(
                                    Settings.get(getContext()).getMapEngine()) &&
                                    Settings.OpenStreetMapLayers.OFFLINE.equals(
                                            Settings.get(getContext()).getOpenStreetMapLayer()));
                            setActivityResultOKNeedRestart();
                        }
                }
                break;
            case RequestCodes.REQUEST_BROWSE_ZIP_FILES:
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        // The picked archive is handed to OfflineMapsHelper once an activity is
                        // available. The restart flag below is set straight away, without waiting
                        // for the load.
                        OfflineMapsHelper.loadOfflineMaps(getContext(), result, activity);
                    }
                });
                setActivityResultOKNeedRestart();
                break;
            case RequestCodes.REQUEST_CODE_RUNKEEPER_AUTH:
                // The OAuth activity returns its configuration as a JSON string. Only a non-blank
                // "access_token" is stored, so an empty token leaves any earlier one in place.
                String resultOAuth2Json = result.getStringExtra("auth_config");
                try {
                    JSONObject jResultOAuth2Json = new JSONObject(resultOAuth2Json);
                    String accessToken = jResultOAuth2Json.getString("access_token");
                    if (!StringUtils.isNullOrBlank(accessToken)) {
                        Settings.get(getContext()).setRunkeeperAccessToken(accessToken);
                    }
                } catch (JSONException ex) {
                    // A parse failure or missing "access_token" key raises JSONException; it is
                    // logged and the stored token is left unchanged.
                    Log.e(TAG, ex.getMessage());
                }
                break;
            case RequestCodes.REQUEST_DIALOG_PHOTO_DEFAULT_APP:
                if (!Utils.isNull(result)) {
                    if (!Utils.isNull(result.getExtras()))
                        if (result.getExtras().containsKey("CAMERA_APP_PACKAGE_NAME")) {
                            String cameraAppPackageName = result.getExtras().getString("CAMERA_APP_PACKAGE_NAME");
                            Settings.get(getContext()).setPhotoDefaultApp(cameraAppPackageName);
                            // updatePhotoDefaultAppUI reads the package back from Settings, so it
                            // must run after the store above.
                            updatePhotoDefaultAppUI();
                            getAvailableActivity(new ActivityEnabledListener() {
                                @Override
                                public void onActivityEnabled(FragmentActivity activity) {
                                    // Reporting OK is deferred until an activity is available,
                                    // unlike the other cases, which call the base helpers
                                    // directly.
                                    setActivityResultOK();
                                }
                            });
                        }
                }
                break;
            case RequestCodes.REQUEST_DIALOG_GPS_PROVIDER:
                if (!Utils.isNull(result)) {
                    if (!Utils.isNull(result.getExtras()))
                        if (result.getExtras().containsKey("GPS_PROVIDER")) {
                            Settings.get(getContext()).setGPSProvider((Settings.GPSProviders) result.getExtras().getSerializable("GPS_PROVIDER"));
                            KEY_MAP_GPS_PROVIDER.setIcon(Settings.GPSProviders.getGPSProviderIconResId(Settings.get(getContext()).getGPSProvider()));
                            KEY_MAP_GPS_PROVIDER.setTitle(Settings.GPSProviders.getGPSProviderTitleResId(Settings.get(getContext()).getGPSProvider()));
                            // A provider change alters both location switches, so their forced and
                            // enabled states are recomputed from the new provider.
                            updateOnLocationChangedUI();
                            updateLocationManagerNewMethodUI();
                            setActivityResultOKNeedRestart();
                        }
                }
                break;
            default:
                // Only OK results with unknown request codes reach the base class.
                super.onActivityResult(requestCode, resultCode, result);
        }
    }

    /**
     * The OAuth result comes back to this fragment under REQUEST_CODE_RUNKEEPER_AUTH, where the
     * access token is extracted.
     */
    private void runAuthRunkeeper() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent oauth2Intent = OAuth2Activity.newIntent( activity);
                startActivityForResult(oauth2Intent, RequestCodes.REQUEST_CODE_RUNKEEPER_AUTH);
            }
        });
    }

    /**
     * Opens the hidden-tracks list as a plain activity start; no result is expected back.
     */
    private void restoreHideTracks() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                Intent intent = HiddenTracksListActivity.newIntent( getContext() );
                activity.startActivity( intent );
            }
        });
    }

    /**
     * Writes one tutorial flag straight to Settings; the preference UI is not touched.
     */
    private void setTutorialShow(String keyDialog, boolean show) {
        Settings.get(getContext()).setTutorialShow(keyDialog, show);
    }

    /**
     * Asks for confirmation first. Only OK empties the backup directory, found by a fixed folder
     * name, and shows a long toast.
     */
    private void clearBackupFiles() {
        MessageUtils.showMessageBox(R.string.clear_backup_files_dialog_title,
                R.string.clear_backup_files_dialog_message,
                R.string.clear_backup_files_dialog_ok, android.R.string.cancel,
                R.mipmap.ic_clear_backups, getContext(), new MessageUtils.onDialogFinished() {
                    @Override
                    public void onCancelPressed() {
                    }
                    @Override
                    public void onOKPressed(String value) {
                        FileUtils.clearDirectory(BackupUtils.getBackupDirectory(
                                "Travel tracker", getContext()));
                        Toast.makeText(getContext(),
                                getContext().getString(R.string.clear_backup_files_completed),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void updateLanguageUI() {
        // Guards against being called before the field is set or after the context is gone.
        if (!Utils.isNull(mPrefLanguage) && !Utils.isNull(getContext())) {
            mPrefLanguage.setTitle(LanguageUtils.getCurrentDisplayLanguage(getContext()));
        }
    }

    private void updateFirstDayOfWeekUI() {
        if (!Utils.isNull(mPrefFirstDayOfWeek)) {
            // The title has two lines: the label, then the weekday title for the stored index,
            // from DateUtils.getWeekdayTitleByIndex.
            mPrefFirstDayOfWeek.setTitle(
                    getString(R.string.setting_first_day_of_week) +
                            String.format("\n%s",
                                    DateUtils.getWeekdayTitleByIndex(Settings.get(getContext()).getFirstDayOfWeek())
                            )
            );
        }
    }

    private void updateFirstDayOfMonthUI() {
        if (!Utils.isNull(mPrefFirstDayOfMonth)) {
            // Formats the stored day with the default locale under the label, so a stored 15
            // appears as the label followed by a line reading 15.
            mPrefFirstDayOfMonth.setTitle(
                    getString(R.string.setting_first_day_of_month) +
                            String.format(Locale.getDefault(), "\n%d",
                                    Settings.get(getContext()).getFirstDayOfMonth()
                            )
            );
        }
    }

    private void updatePhotoDefaultAppUI() {
        if (!Utils.isNull(mPrefPhotoDefaultApp) && !Utils.isNull(getContext())) {
            // The icon is replaced only when a drawable is found for the stored package. Otherwise
            // the previous icon stays, while the title is always updated.
            final Drawable drawable = CameraUtils.getPhotoDefaultAppDrawable(
                    Settings.get(getContext()).getPhotoDefaultApp(), getContext());
            if (!Utils.isNull( drawable ))
                mPrefPhotoDefaultApp.setIcon(drawable);
            mPrefPhotoDefaultApp.setTitle(
                    CameraUtils.getPhotoDefaultAppTitle(
                            Settings.get(getContext()).getPhotoDefaultApp(), getContext()
                    )
            );
        }
    }

    private void updateSystemPhotoAppUI() {
        if (!Utils.isNull(KEY_MAP_SYSTEM_PHOTO_APP) && !Utils.isNull(getContext())) {
            // Mirrors the system-photo-app listener: both alternatives are disabled while the
            // stored system setting is on.
            UIUtils.setEnabled(mMultiPhotoAppsSwitch, !Settings.get(getContext()).isSystemPhotoApp());
            UIUtils.setEnabled(mPrefPhotoDefaultApp, !Settings.get(getContext()).isSystemPhotoApp());
        }
    }

    private void updateThemeTypeUI() {
        if (!Utils.isNull(KEY_MAP_THEME_TYPE) && !Utils.isNull(getContext())) {
            // The title shows the label and, on a second line, the current theme name from
            // ThemeHelper.
            KEY_MAP_THEME_TYPE.setTitle(
                    getString(R.string.setting_theme_type_settings)  + "\n" +
                            ThemeHelper.getCurrentDisplayTheme(getContext()));
        }
    }

    private void updateLocationManagerNewMethodUI() {
        // The new-method switch is usable only on API level 30 or higher and only with
        // LOCATION_MANAGER_PROVIDER; for any other combination it is disabled.
        UIUtils.setEnabled(KEY_MAP_LOCATION_MANAGER_NEW_METHOD_SWITCH,
                Build.VERSION.SDK_INT >= 30 && Settings.GPSProviders.LOCATION_MANAGER_PROVIDER.equals(
                        Settings.get(getContext()).getGPSProvider()));
    }

    private void updateOnLocationChangedUI() {
        // fused provider and the new location manager method always report location changes
        if (Settings.GPSProviders.GOOGLE_PLAY_FUSED_LOCATION_PROVIDER.equals(
                Settings.get(getContext()).getGPSProvider()) ||
                Settings.get(getContext()).isLocationManagerNewMethod()) {
            // Both the stored setting and the switch are forced on, so the screen and Settings
            // agree even though the switch becomes disabled below.
            Settings.get(getContext()).setOnLocationChanged(true);
            KEY_MAP_ON_LOCATION_CHANGED_SWITCH.setChecked(true);
        }
        // Enabled only for the location manager provider with the old method. Fused gives forced
        // on and disabled; location manager with the new method gives forced on and disabled;
        // location manager with the old method is left to the user.
        UIUtils.setEnabled(KEY_MAP_ON_LOCATION_CHANGED_SWITCH,
                Settings.GPSProviders.LOCATION_MANAGER_PROVIDER.equals(
                        Settings.get(getContext()).getGPSProvider()) &&
                        !Settings.get(getContext()).isLocationManagerNewMethod().booleanValue());
    }

    private int getMapEngineIconResId(Settings.MapEngines mapEngine) {
        // Any engine without its own case falls back to the OpenStreetMap icon.
        switch (mapEngine) {
            case GOOGLE_MAP:
                return R.mipmap.ic_google_map;
            case OPEN_STREET_MAP:
                return R.mipmap.ic_openstreet_map;
            case YANDEX_MAP:
                return R.mipmap.ic_yandex_map;
            case RUSTORE_MAP:
                return R.mipmap.ic_rustore;
            default:
                return R.mipmap.ic_openstreet_map;
        }
    }

    private int getMapEngineTitleResId(Settings.MapEngines mapEngine) {
        // Falls back to the OpenStreetMap title, matching the icon default above.
        switch (mapEngine) {
            case GOOGLE_MAP:
                return R.string.google_map_title;
            case OPEN_STREET_MAP:
                return R.string.openstreet_map_title;
            case YANDEX_MAP:
                return R.string.switch_to_yandex_map;
            case RUSTORE_MAP:
                return R.string.switch_to_rustore_map;
            default:
                return R.string.openstreet_map_title;
        }
    }

    private String getOpenStreetMapLayerTitle(Settings.OpenStreetMapLayers layer) {
        switch (layer) {
            case DEFAULT:
                // The DEFAULT layer title gets a different suffix in debug builds, decided by
                // ProtectUtils.isDebug at call time.
                return getString(R.string.layer_default_comment) +
                        (ProtectUtils.isDebug() ? getString(R.string.layer_debug_suffix) : getString(R.string.layer_disabled_suffix));
            case OFFLINE:
                return getString(R.string.layer_offline_comment);
            case SATELLITE:
                return getString(R.string.layer_satellite_comment);
            case OUTDOORS:
                return getString(R.string.layer_outdoors_comment);
            case TOPO:
                return getString(R.string.layer_topo_comment);
            case HIKEBIKEMAP:
                return getString(R.string.layer_hike_bike_comment);
            case WIKIMEDIA:
                return getString(R.string.layer_wikimedia_comment);
            default:
                // The default branch omits the suffix that the DEFAULT case appends.
                return getString(R.string.layer_default_comment);
        }
    }

    private int getOpenStreetMapLayerIconResId(Settings.OpenStreetMapLayers layer) {
        // Maps each layer to its icon. Unknown layers fall back to the default layer's icon, and
        // TOPO alone uses a drawable rather than a mipmap.
        switch (layer) {
            case DEFAULT:
                return R.mipmap.ic_openstreet_mapnik;
            case OFFLINE:
                return R.mipmap.ic_openstreet_mapnik_offline;
            case SATELLITE:
                return R.mipmap.ic_map_satellite;
            case OUTDOORS:
                return R.mipmap.ic_map_outdoors;
            case TOPO:
                return R.drawable.ic_map_topo;
            case HIKEBIKEMAP:
                return R.mipmap.ic_map_hikebike;
            case WIKIMEDIA:
                return R.mipmap.ic_map_hikebike;
            default:
                return R.mipmap.ic_openstreet_mapnik;
        }
    }

    private int getDistanceMetricsTitleResId(Settings.DistanceUnits metricUnit) {
        // Anything but MILES is labelled as metric.
        switch (metricUnit) {
            case METRICS:
                return R.string.metrics_title;
            case MILES:
                return R.string.miles_title;
            default:
                return R.string.metrics_title;
        }
    }

    private int getDistanceMetricsIconResId(Settings.DistanceUnits metricUnit) {
        // Anything but MILES gets the metric icon.
        switch (metricUnit) {
            case METRICS:
                return R.mipmap.ic_launcher_notification;
            case MILES:
                return R.mipmap.ic_miles;
            default:
                return R.mipmap.ic_launcher_notification;
        }
    }

    private boolean isFlickrSwitchSet() {
        // True when any of the three Flickr photo settings is on. It reads stored values only, so
        // change listeners replace their own switch with newValue.
        return Settings.get(getContext()).isFlickrStartScreenPhotos() ||
                Settings.get(getContext()).isFlickrMyTracksFeedPhotos() ||
                Settings.get(getContext()).isFlickrRecordingTrackPhotos();
    }

    private String formatInterval(double interval) {
        // A whole interval such as 5.0 is shown through the integer template as 5; a fractional
        // one such as 0.5 uses the template with a fractional part.
        if (interval % 1 == 0) {
            return getString(R.string.interval_template, (long) interval);
        } else {
            return getString(R.string.interval_template_with_fractional, interval);
        }
    }

    private String formatIntervalMinutesAndSeconds(int seconds) {
        // Splits seconds into minutes and a remainder. For example 90 gives 1 and 30, 120 gives 2
        // and 0, and 45 gives 0 and 45.
        int minutes = seconds / 60;
        int sec = seconds % 60;
        String result;
        // 90 uses the minutes-and-seconds template and 120 the minutes-only template. Anything
        // under a minute, zero included, uses the seconds template.
        if (minutes > 0 && sec > 0) {
            result = getString(R.string.interval_template_minutes_and_seconds, minutes, sec);
        } else if (minutes > 0 && sec == 0) {
            result = getString(R.string.interval_template, minutes);
        } else {
            result = getString(R.string.interval_template_seconds, sec);
        }
        return result;
    }
}
