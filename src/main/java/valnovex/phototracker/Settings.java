/*
 * Holds the app's user settings as typed accessors over string keys. The accessors are built on
 * the inherited getBoolean, getInt, getLong, getDouble and getString calls and their setters. A
 * single shared instance is created lazily by get(context) and returned on every later call.
 * Boolean and numeric reads pass a default, usually taken from an app resource, so an absent key
 * yields that default. Integer codes become enums through each enum's fromInteger, and several
 * interval settings store a list index that a fixed table turns into a value. Structured values
 * such as map bounds, routes, locations, page content and error objects are kept as JSON text
 * through AppGson.
 */
package valnovex.phototracker;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.fragment.XAxisTypesDialogFragment;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.Route;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.ThemeHelper;
import valnovex.phototracker.utils.Utils;

/**
 * Every accessor relies on BaseSettings for its storage calls and for the resource helpers
 * getResourceBoolean, getResourceInt, getResourceString and getResourceColor. The constructor is
 * private, so callers must go through get().
 */
public class Settings extends BaseSettings {

    /**
     * Log tag used by the geo-marked location and current route accessors when reading or writing
     * their JSON throws.
     */
    private static final String TAG = "Settings";

    /**
     * Read and written only by the deprecated isDarkTheme and setDarkTheme pair. getThemeType and
     * setThemeType use KEY_MAP_THEME_TYPE, and nothing in this class converts a value from one key
     * to the other.
     */
    @Deprecated
    public static final String KEY_MAP_DARK_THEME = "map_dark_theme_switch";
    /**
     * The KEY_ strings below are the names values are stored under. Changing one makes any value
     * saved under the old name unreachable, and its getter then falls back to the default.
     */
    public static final String KEY_MAP_THEME_TYPE = "map_theme_type";
    public static final String KEY_MAP_MAP_ENGINE = "map_engine";

    public static final String KEY_MAP_GOOGLE_MAP_LAYER = "google_street_map_layer";
    public static final String KEY_MAP_OPEN_STREET_MAP_LAYER = "open_street_map_layer";
    public static final String KEY_MAP_OPEN_STREET_OFFLINE_CURRENT_MAP = "open_street_offline_current_map";
    /**
     * The RuStore layer is stored as a RuStoreMapLayers code. Latitude, longitude and zoom are
     * stored as doubles, and each reads as 0.0 until it is first written.
     */
    public static final String KEY_MAP_RUSTORE_MAP_LAYER = "rustore_map_layer";
    public static final String KEY_MAP_RUSTORE_LAT = "rustore_lat";
    public static final String KEY_MAP_RUSTORE_LON = "rustore_lon";
    public static final String KEY_MAP_RUSTORE_ZOOM = "rustore_zoom";

    public static final String KEY_MAP_ACCESS_DENIED = "access_denied";
    /**
     * Badge counters are read and written as longs and default to 0 when absent.
     */
    public static final String KEY_MAP_BADGE_FEED_COUNTER = "badge_feed_counter";
    public static final String KEY_MAP_BADGE_FRIENDS_COUNTER = "badge_friends_counter";
    public static final String KEY_MAP_BADGE_MY_POIS_COUNTER = "badge_my_pois_counter";
    public static final String KEY_MAP_BADGE_FRIEND_REQUESTS_COUNTER = "badge_friend_requests_counter";
    public static final String KEY_MAP_BADGE_FRIEND_POIS_COUNTER = "badge_friend_pois_counter";
    public static final String KEY_MAP_BADGE_TRACKS_COUNTER = "badge_tracks_counter";
    public static final String KEY_MAP_ASK_BACKUP_CREATION = "ask_backup_creation";
    public static final String KEY_MAP_CLEAR_BACKUP_DATA = "map_clear_backup_data";
    public static final String KEY_MAP_CHECK_UPDATES_BACKGROUND_SWITCH = "check_updates_background_switch";
    public static final String KEY_MAP_DISTANCE_MARKERS_SWITCH = "map_distance_markers_switch";
    public static final String KEY_MAP_DISTANCE_MARKERS_OPTIMIZE_SWITCH = "map_distance_markers_optimize_switch";
    public static final String KEY_MAP_SMOOTH_TRACK_SWITCH = "map_smooth_track_switch";
    public static final String KEY_MAP_X_AXIS_TYPE = "x_axis_type";
    /**
     * Holds an AccessTypes code; getTrackAccessTypeDefault shows how codes other than the private
     * one are mapped.
     */
    public static final String KEY_MAP_TRACK_ACCESS_TYPE_DEFAULT = "track_access_type_default";
    public static final String KEY_MAP_LANGUAGE = "map_language";
    public static final String KEY_MAP_BUTTON_TITLE = "map_button_title_switch";
    public static final String KEY_MAP_LIVE_PHOTOS_UPLOAD_SWITCH = "map_live_photos_upload_switch";
    public static final String KEY_MAP_SOUND_ON_MAP_SWITCH = "sound_on_map_switch";
    public static final String KEY_MAP_FULL_BACKUP = "full_backup";
    public static final String KEY_MAP_KEEP_SCREEN_ON = "keep_screen_on";
    public static final String KEY_MAP_SHOW_TOTALS_TRACKS_LIST = "map_show_totals_tracks_list";
    public static final String KEY_MAP_SHOW_TOTALS_NOTIFICATIONS_LIST = "map_show_totals_notifications_list";
    public static final String KEY_MAP_DISTANCE_UNITS = "map_distance_units";
    public static final String KEY_MAP_USERS_SORT_MODE = "users_sort_mode";
    public static final String KEY_MAP_USERS_FILTER_TEXT = "users_filter_text";
    public static final String KEY_MAP_ERROR_PUSH_NOTIFICATION = "error_debug_push_notification";
    public static final String KEY_MAP_SYSTEM_PHOTO_APP = "system_photo_app_switch";
    public static final String KEY_MAP_TUTORIAL_SWITCH = "map_show_tutorial_switch";
    public static final String KEY_MAP_MULTI_PHOTO_APPS = "multi_photo_apps_switch";
    public static final String KEY_MAP_ON_LOCATION_CHANGED_SWITCH = "on_location_changed_switch";
    public static final String KEY_MAP_LOCATION_MANAGER_NEW_METHOD_SWITCH = "location_manager_new_method_switch";
    public static final String KEY_MAP_OTHER_TRACKS_ONLY_MY_TRACKS_SWITCH = "other_tracks_only_my_tracks_switch";
    public static final String KEY_MAP_OTHER_TRACKS_RECORDING_TRACK_SWITCH = "other_tracks_recording_track_switch";
    public static final String KEY_MAP_OTHER_TRACKS_MY_TRACKS_FEED_SWITCH = "other_tracks_my_tracks_feed_switch";
    public static final String KEY_MAP_OTHER_TRACKS_SHOW_PHOTOS_SWITCH = "other_tracks_show_photos_switch";
    public static final String KEY_MAP_OTHER_TRACKS_START_SCREEN_SWITCH = "other_tracks_start_screen_switch";
    public static final String KEY_MAP_OTHER_TRACKS_SMOOTH_TRACK_SWITCH = "other_tracks_smooth_track_switch";
    public static final String KEY_MAP_OTHER_TRACKS_SHORT_PREVIEW_SWITCH = "other_tracks_short_preview_switch";
    public static final String KEY_MAP_ONLY_MY_POIS_SWITCH_DEFAULT = "only_my_pois_switch_default";
    public static final String KEY_MAP_OTHER_TRACKS_PERCENT = "other_tracks_percent";
    public static final String KEY_MAP_FLICKR_PHOTOS_PERCENT = "flickr_photos_percent";
    public static final String KEY_MAP_MAILRU_PHOTOS_PERCENT = "mailru_photos_percent";
    public static final String KEY_MAP_FLICKR_START_SCREEN_PHOTOS_SWITCH = "flickr_start_screen_switch";
    public static final String KEY_MAP_FLICKR_RECORDING_TRACK_PHOTOS_SWITCH = "flickr_recording_track_switch";
    public static final String KEY_MAP_FLICKR_MYTRACKS_FEED_PHOTOS_SWITCH = "flickr_mytracks_feed_switch";
    public static final String KEY_MAP_FLICKR_ORIGINAL_PHOTO_SIZE_SWITCH = "flickr_original_photo_size";
    public static final String KEY_MAP_GOOGLE_PHOTOS_ORIGINAL_PHOTO_SIZE_SWITCH = "google_photos_original_photo_size";
    public static final String KEY_MAP_MINI_PHOTOS_SWITCH = "map_mini_photos_switch";
    public static final String KEY_MAP_PHOTO_UI_CONTROLS = "photo_ui_controls";
    /**
     * Holds a JSON array of MapPlaceInfo objects rather than a plain value; see
     * getSearchMapResultsBuffer.
     */
    public static final String KEY_MAP_SEARCH_MAP_RESULTS_BUFFER = "search_map_results_buffer";
    public static final String KEY_MAP_SEARCH_MAP_PLACES_FILTER_TEXT = "search_map_places_filter_text";
    public static final String KEY_MAP_DONT_ASK_LOGIN_AGAIN = "dont_ask_login_again";
    public static final String KEY_MAP_FOLLOW_ME_MY_TRACKS_AND_FEED_SWITCH = "map_follow_me_my_tracks_and_feed_switch";
    public static final String KEY_MAP_FOLLOW_ME_RECORDING_TRACK_SWITCH = "map_follow_me_recording_track_switch";
    public static final String KEY_MAP_FOLLOW_ME_START_SCREEN_SWITCH = "map_follow_me_start_screen_switch";
    public static final String KEY_MAP_RESTORE_HIDE_TRACKS = "restore_hide_tracks";
    public static final String KEY_MAP_CURRENT_TRACK_PERIOD_TYPE = "map_current_track_period_type";
    public static final String KEY_MAP_NOMINATIM_BANNER_HIDDEN = "nominatim_banner_hidden";
    public static final String KEY_MAP_LAST_COMMENT_INPUT_TEXT = "last_comment_input_text";
    public static final String KEY_MAP_ISSUE_ASSISTANT_SWITCH = "issue_assistant_switch";
    public static final String KEY_MAP_PHOTO_FORCE_UPLOAD = "photo_force_upload";
    public static final String KEY_MAP_NEED_TO_RE_LOGIN = "need_to_re_login";
    public static final String KEY_MAP_SEND_ERROR_LOG = "map_send_error_log";
    public static final String KEY_MAP_PICTURE_CACHE_DIRECTORY = "picture_cache_directory";
    /**
     * Holds a BackendException serialized to JSON by setLastErrorException.
     */
    public static final String KEY_MAP_LAST_ERROR_EXCEPTION = "last_error_exception";
    public static final String KEY_MAP_PHOTO_DEFAULT_APP = "photo_default_app";
    public static final String KEY_MAP_PRIVACY_POLICY_APPROVED = "privacy_policy_approved";
    public static final String KEY_MAP_TERMS_OF_SERVICE_APPROVED = "terms_of_service_approved";
    public static final String KEY_MAP_STOP_POINT_SUITABLE_PLACE_SWITCH = "stop_point_suitable_place_switch";
    public static final String KEY_MAP_OTHER_TRACKS_MY_TRACKS_COLOR = "other_tracks_my_tracks_color";
    public static final String KEY_MAP_OTHER_TRACKS_MY_FRIEND_TRACKS_COLOR = "other_tracks_my_friend_tracks_color";
    public static final String KEY_MAP_OTHER_TRACKS_MY_PRIVATE_TRACKS_COLOR = "other_tracks_my_private_tracks_color";
    /**
     * Each of these three keys holds a LatLngBounds as JSON, one per map screen, so saving the
     * bounds of one screen never overwrites another's.
     */
    public static final String KEY_MAP_CURRENT_MAP_MY_TRACKS_AND_FEED_BOUNDS = "current_map_my_tracks_and_feed_bounds";
    public static final String KEY_MAP_CURRENT_MAP_RECORDING_TRACK_BOUNDS = "current_map_recording_track_bounds";
    public static final String KEY_MAP_CURRENT_MAP_START_SCREEN_BOUNDS = "current_map_start_screen_bounds";
    /**
     * Both of these hold JSON text. Writing null stores a null string, which the matching getter
     * reads back as no value.
     */
    public static final String KEY_MAP_GEO_MARKED_LOCATION = "geo_marked_location";
    public static final String KEY_MAP_CURRENT_ROUTE = "current_route";
    public static final String KEY_MAP_CURRENT_ROUTE_TYPE = "current_route_type";
    /**
     * Timer interval keys store an index into the table in getTimerIntervalByIndex, not the
     * interval itself.
     */
    public static final String KEY_MAP_BIKE_TIMER_INTERVAL = "bike_timer_interval";
    public static final String KEY_MAP_CAR_TIMER_INTERVAL = "car_timer_interval";
    public static final String KEY_MAP_OTHER_TIMER_INTERVAL = "other_timer_interval";
    public static final String KEY_MAP_RUN_TIMER_INTERVAL = "run_timer_interval";
    public static final String KEY_MAP_SKI_TIMER_INTERVAL = "ski_timer_interval";
    public static final String KEY_MAP_TRAIN_TIMER_INTERVAL = "train_timer_interval";
    public static final String KEY_MAP_WALK_TIMER_INTERVAL = "walk_timer_interval";
    /**
     * Holds a PageItemContent serialized to JSON through AppGson.
     */
    public static final String KEY_MAP_CURRENT_PAGE_ITEM_CONTENT = "current_page_item_content";
    public static final String KEY_MAP_FIRST_DAY_OF_MONTH = "map_first_day_of_month";
    public static final String KEY_MAP_FIRST_DAY_OF_WEEK = "map_first_day_of_week";
    /**
     * Online interval keys also store indexes. The two download keys index a five-entry table and
     * the two upload keys a seven-entry table.
     */
    public static final String KEY_MAP_ONLINE_DOWNLOAD_INTERVAL = "online_download_interval";
    public static final String KEY_MAP_ONLINE_UPLOAD_INTERVAL = "online_upload_interval";
    public static final String KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL = "online_user_location_download_interval";
    public static final String KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL = "online_user_location_upload_interval";
    /**
     * Tutorial step keys have no dedicated accessor here. isTutorialShow and setTutorialShow take
     * any key, and their reads default to the same tutorial_default resource as the global
     * tutorial switch.
     */
    public static final String KEY_MAP_TUTORIAL_START_RECORD = "tutorial_start_record";
    public static final String KEY_MAP_TUTORIAL_RECORDING_COMMENT = "tutorial_recording_comment";
    public static final String KEY_MAP_TUTORIAL_RECORDING_PHOTO = "tutorial_recording_photo";
    public static final String KEY_MAP_TUTORIAL_RECORDING_PAUSE = "tutorial_recording_pause";
    public static final String KEY_MAP_TUTORIAL_RECORDING_MAP = "tutorial_recording_map";
    public static final String KEY_MAP_TUTORIAL_RECORDING_ONLINE = "tutorial_recording_online";
    public static final String KEY_MAP_TUTORIAL_MAIN_MENU = "tutorial_main_menu";
    public static final String KEY_MAP_TUTORIAL_FEED = "tutorial_feed";
    public static final String KEY_MAP_TUTORIAL_SYNC = "tutorial_sync";
    public static final String KEY_MAP_TUTORIAL_MESSAGES = "tutorial_messages";
    public static final String KEY_MAP_TUTORIAL_NOTIFICATIONS = "tutorial_notifications";
    public static final String KEY_MAP_TUTORIAL_MY_RECORDS = "tutorial_my_records";
    /**
     * Holds a GPSProviders code; getGPSProvider turns unknown codes into null.
     */
    public static final String KEY_MAP_GPS_PROVIDER = "gps_provider";
    /**
     * Account names, emails and access tokens are plain strings read with the one-argument
     * getString. Their absent value is therefore whatever that overload returns, not an explicit
     * default.
     */
    public static final String KEY_MAP_PHOTOTRACKER_ACCESS_TOKEN = "phototracker_access_token";
    public static final String KEY_MAP_PHOTOTRACKER_REGISTER_EMAIL = "phototracker_register_email";
    public static final String KEY_MAP_PHOTOTRACKER_REGISTER_NAME = "phototracker_register_name";
    public static final String KEY_MAP_PHOTOTRACKER_REGISTER_FULLNAME = "phototracker_register_fullname";
    public static final String KEY_MAP_PHOTOTRACKER_LOGIN_EMAIL = "phototracker_login_email";
    public static final String KEY_MAP_RUNKEEPER_ACCESS_TOKEN = "runkeeper_access_token";

    /**
     * These directory paths are relative and nested by text: the attachments and Google Drive
     * paths all begin with BACKUP_DIRECTORY_NAME followed by a slash.
     */
    public final static String ATTACHMENTS_DIRECTORY_NAME = "Travel tracker/Attachments";
    /**
     * Equals the last path segment of both ATTACHMENTS_DIRECTORY_NAME and
     * GOOGLE_DRIVE_TEMP_DIRECTORY_ATTACHMENTS_NAME.
     */
    private final static String ATTACHMENTS_SUB_DIRECTORY_NAME = "Attachments";
    public final static String BACKUP_DIRECTORY_NAME = "Travel tracker";
    public final static String GOOGLE_DRIVE_TEMP_DIRECTORY_ATTACHMENTS_NAME = "Travel tracker/GoogleDrive_download/Attachments";
    public final static String GOOGLE_DRIVE_TEMP_DIRECTORY_NAME = "Travel tracker/GoogleDrive_download";

    /**
     * The int code, not the ordinal, is what getMapEngine and setMapEngine persist. Reordering
     * constants keeps stored values valid, but changing a code does not.
     */
    public enum MapEngines {

        OPEN_STREET_MAP(0),
        GOOGLE_MAP(1),
        YANDEX_MAP(2),
        RUSTORE_MAP(3);

        private final int value;

        MapEngines(final int newValue) {
            value = newValue;
        }

        /**
         * Returns the code boxed as Integer, which the setters pass straight to setInt.
         */
        public Integer getValue() { return value; }

        /**
         * Codes 0 to 3 map back to constants and any other code returns null, so getMapEngine
         * yields null for an unknown stored value. A null argument throws NullPointerException
         * when the switch unboxes it.
         */
        public static MapEngines fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return OPEN_STREET_MAP;
                case 1:
                    return GOOGLE_MAP;
                case 2:
                    return YANDEX_MAP;
                case 3:
                    return RUSTORE_MAP;
            }
            return null;
        }
    }

    /**
     * Location source choice, persisted as its int code through getGPSProvider and setGPSProvider.
     */
    public enum GPSProviders {
        LOCATION_MANAGER_PROVIDER(0),
        GOOGLE_PLAY_FUSED_LOCATION_PROVIDER(1);

        private final int value;

        GPSProviders(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }

        /**
         * Only 0 and 1 are recognised; any other code gives null.
         */
        public static GPSProviders fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return LOCATION_MANAGER_PROVIDER;
                case 1:
                    return GOOGLE_PLAY_FUSED_LOCATION_PROVIDER;
            }
            return null;
        }

        /**
         * Picks the title string resource. The default branch runs only for a constant not listed
         * in the switch. Passing null throws NullPointerException, as any switch on a null enum
         * does.
         */
        public static int getGPSProviderTitleResId(GPSProviders provider) {
            switch (provider) {
                case LOCATION_MANAGER_PROVIDER:
                    return R.string.location_manager_provider_title;
                case GOOGLE_PLAY_FUSED_LOCATION_PROVIDER:
                    return R.string.google_play_fused_provider_title;
                default:
                    return R.string.location_manager_provider_title;
            }
        }

        /**
         * Uses the same mapping as the title method but returns an icon resource: a mipmap for the
         * fused provider and a drawable otherwise.
         */
        public static int getGPSProviderIconResId(GPSProviders provider) {
            switch (provider) {
                case LOCATION_MANAGER_PROVIDER:
                    return R.drawable.ic_location;
                case GOOGLE_PLAY_FUSED_LOCATION_PROVIDER:
                    return R.mipmap.ic_playmarket;
                default:
                    return R.drawable.ic_location;
            }
        }

    }
    /**
     * Unit system for distances; fromInteger returns null for codes other than 0 and 1.
     */
    public enum DistanceUnits {

        METRICS(0),
        MILES(1);

        private final int value;

        DistanceUnits(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }

        public static DistanceUnits fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return METRICS;
                case 1:
                    return MILES;
            }
            return null;
        }

    }
    /**
     * Period filter persisted by getCurrentTrackPeriodType and setCurrentTrackPeriodType.
     */
    public enum TrackPeriodTypes {

        ALL(0),
        FAVORITES(1),
        WEEK(2),
        MONTH(3),
        QUARTER(4),
        HALF_YEAR(5),
        YEAR(6);

        private final int value;

        TrackPeriodTypes(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }

        /**
         * Codes 0 through 6 map to the constants in declaration order; anything else returns null.
         */
        public static TrackPeriodTypes fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return ALL;
                case 1:
                    return FAVORITES;
                case 2:
                    return WEEK;
                case 3:
                    return MONTH;
                case 4:
                    return QUARTER;
                case 5:
                    return HALF_YEAR;
                case 6:
                    return YEAR;
            }
            return null;
        }
    }
    /**
     * Unlike MapEngines, this fromInteger takes a primitive int and falls back to DEFAULT instead
     * of null.
     */
    public enum GoogleMapLayers {

        DEFAULT(0),
        SATELLITE(1),
        HYBRID(2);

        private final int value;

        GoogleMapLayers(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }
        /**
         * An unknown code such as 7 returns DEFAULT, so getGoogleMapLayer always yields a
         * constant.
         */
        public static GoogleMapLayers fromInteger(int value) {
            switch (value) {
                case 0:
                    return DEFAULT;
                case 1:
                    return SATELLITE;
                case 2:
                    return HYBRID;
            }
            return DEFAULT;
        }
    }
    public enum RuStoreMapLayers {

        DEFAULT(0),
        DARK(1),
        SIMPLE(2);

        private final int value;

        RuStoreMapLayers(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }

        /**
         * Same fallback as GoogleMapLayers: codes other than 0 to 2 read as DEFAULT.
         */
        public static RuStoreMapLayers fromInteger(int value) {
            switch (value) {
                case 0:
                    return DEFAULT;
                case 1:
                    return DARK;
                case 2:
                    return SIMPLE;
            }
            return DEFAULT;
        }
    }
    /**
     * The deprecated constants keep their codes, so setOpenStreetMapLayer can still store them.
     */
    public enum OpenStreetMapLayers {

        @Deprecated
        DEFAULT(0),
        TOPO(1),
        WIKIMEDIA(2),
        OFFLINE(3),
        @Deprecated
        HIKEBIKEMAP(13),
        @Deprecated
        OUTDOORS(14),
        @Deprecated
        SATELLITE(15);

        private final int value;

        OpenStreetMapLayers(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }

        /**
         * Only codes 0 to 3 are recognised, and the deprecated codes 13, 14 and 15 fall through to
         * DEFAULT. A stored 14 therefore reads back as DEFAULT, not OUTDOORS.
         */
        public static OpenStreetMapLayers fromInteger(int value) {
            switch (value) {
                case 0:
                    return DEFAULT;
                case 1:
                    return TOPO;
                case 2:
                    return WIKIMEDIA;
                case 3:
                    return OFFLINE;
            }
            return DEFAULT;
        }
    }
    /**
     * Sort order for the users list, stored as its int code under KEY_MAP_USERS_SORT_MODE.
     */
    public enum SortModes {

        SORT_TIMESTAMP(0),
        SORT_TIMESTAMP_DESC(1),
        SORT_USER_NAME(2),
        SORT_USER_NAME_DESC(3);

        private final int value;

        SortModes(final int newValue) {
            value = newValue;
        }

        public Integer getValue() { return value; }

        /**
         * Codes 0 to 3 map to constants; any other code returns null, and getUsersSortMode passes
         * that null on.
         */
        public static SortModes fromInteger(Integer value) {
            switch (value) {
                case 0:
                    return SORT_TIMESTAMP;
                case 1:
                    return SORT_TIMESTAMP_DESC;
                case 2:
                    return SORT_USER_NAME;
                case 3:
                    return SORT_USER_NAME_DESC;
            }
            return null;
        }



    }

    /**
     * The single shared instance. It stays null until the first get() call fills it.
     */
    private static Settings mSettings;

    private Settings(Context context) {
        super(context);
    }

    /**
     * Only the context from the first call reaches the constructor. Later calls ignore their
     * argument and return the existing instance.
     */
    public static Settings get(Context context) {
        if ( Utils.isNull(mSettings) ) {
            mSettings = new Settings(context);
        }
        return mSettings;
    }

    /**
     * Reads the JSON text stored under key and parses it as LatLngBounds. Any exception during the
     * read or the parse is swallowed and null is returned, so callers must treat null as no saved
     * bounds.
     */
    private LatLngBounds getBounds(String key) {
        LatLngBounds result = null;
        try {
            String json = getString(key);
            result = AppGson.get().getGson().fromJson(json, LatLngBounds.class);
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Serializes the bounds to JSON and stores it under key. If serialization throws, setString is
     * never reached and the previous value stays; every exception is dropped.
     */
    private void setBounds(String key, LatLngBounds value) {
        try {
            String json = AppGson.get().getGson().toJson(value);
            setString(key, json);
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads the older boolean theme flag, defaulting to the dark_theme_default resource. It is
     * stored apart from the theme type that getThemeType returns.
     */
    @Deprecated
    public Boolean isDarkTheme() {
        return getBoolean(KEY_MAP_DARK_THEME, getResourceBoolean(R.bool.dark_theme_default));
    }
    @Deprecated
    public void setDarkTheme(Boolean value) {
        setBoolean(KEY_MAP_DARK_THEME, value);
    }


    /**
     * Passes the stored int, or the theme_type_default resource when the key is absent, to
     * ThemeHelper.ThemeModes.fromInteger.
     */
    public ThemeHelper.ThemeModes getThemeType() {
        return ThemeHelper.ThemeModes.fromInteger(getInt(KEY_MAP_THEME_TYPE, getResourceInt(R.integer.theme_type_default)));
    }
    /**
     * A null argument is ignored, which leaves the stored theme code unchanged.
     */
    public void setThemeType(ThemeHelper.ThemeModes value) {
        if ( Utils.isNull(value) ) {
            return;
        }
        setInt(KEY_MAP_THEME_TYPE, value.getValue());
    }


    /**
     * Returns null when the stored code is outside 0 to 3, because MapEngines.fromInteger does.
     */
    public Settings.MapEngines getMapEngine() {
        return Settings.MapEngines.fromInteger(getInt(KEY_MAP_MAP_ENGINE, getResourceInt(R.integer.map_engine_default)));
    }
    /**
     * Unlike setThemeType, this setter has no null check, so a null argument throws
     * NullPointerException at value.getValue().
     */
    public void setMapEngine(Settings.MapEngines value) {
        setInt(KEY_MAP_MAP_ENGINE, value.getValue());
    }

    /**
     * Unknown stored codes become GoogleMapLayers.DEFAULT, so the result is always a constant.
     */
    public Settings.GoogleMapLayers getGoogleMapLayer() {
        return Settings.GoogleMapLayers.fromInteger(getInt(KEY_MAP_GOOGLE_MAP_LAYER, getResourceInt(R.integer.google_map_layer_default)));
    }
    public void setGoogleMapLayer(Settings.GoogleMapLayers value) {
        setInt(KEY_MAP_GOOGLE_MAP_LAYER, value.getValue());
    }

    public Settings.RuStoreMapLayers getRuStoreMapLayer() {
        return Settings.RuStoreMapLayers.fromInteger(getInt(KEY_MAP_RUSTORE_MAP_LAYER, getResourceInt(R.integer.rustore_map_layer_default)));
    }
    public void setRuStoreMapLayer(Settings.RuStoreMapLayers value) {
        setInt(KEY_MAP_RUSTORE_MAP_LAYER, value.getValue());
    }
    /**
     * Returns 0.0 when nothing has been saved, so a stored latitude of zero cannot be told apart
     * from no saved position.
     */
    public Double getRuStoreLat() {
        return getDouble(KEY_MAP_RUSTORE_LAT, 0.0);
    }
    public void setRuStoreLat(Double lat) {
        setDouble(KEY_MAP_RUSTORE_LAT, lat);
    }
    public Double getRuStoreLon() {
        return getDouble(KEY_MAP_RUSTORE_LON, 0.0);
    }
    public void setRuStoreLon(Double lon) {
        setDouble(KEY_MAP_RUSTORE_LON, lon);
    }
    /**
     * Zoom also reads as 0.0 until it is first written.
     */
    public Double getRuStoreZoom() {
        return getDouble(KEY_MAP_RUSTORE_ZOOM, 0.0);
    }
    public void setRuStoreZoom(Double zoom) {
        setDouble(KEY_MAP_RUSTORE_ZOOM, zoom);
    }

    /**
     * Unknown and deprecated stored codes read back as DEFAULT; see
     * OpenStreetMapLayers.fromInteger.
     */
    public Settings.OpenStreetMapLayers getOpenStreetMapLayer() {
        return Settings.OpenStreetMapLayers.fromInteger(getInt(KEY_MAP_OPEN_STREET_MAP_LAYER, getResourceInt(R.integer.open_street_map_layer_default)));
    }
    public void setOpenStreetMapLayer(Settings.OpenStreetMapLayers value) {
        setInt(KEY_MAP_OPEN_STREET_MAP_LAYER, value.getValue());
    }

    /**
     * Uses the one-argument getString, so an absent key yields whatever that overload returns.
     */
    public String getOpenStreetOfflineCurrentMap() {
        return getString(KEY_MAP_OPEN_STREET_OFFLINE_CURRENT_MAP);
    }
    public void setOpenStreetOfflineCurrentMap(String value) {
        setString(KEY_MAP_OPEN_STREET_OFFLINE_CURRENT_MAP, value);
    }

    /**
     * Turns a stored index into an interval from a fixed 13-entry table: index 3 gives 5 and index
     * 12 gives 180. Indexes outside 0 to 12 throw ArrayIndexOutOfBoundsException, so the stored
     * value and the resource default must stay within the table.
     */
    public int getTimerIntervalByIndex(int index) {
        int[] intervals = new int[]{1, 2, 3, 5, 10, 15, 20, 30, 45, 60, 90, 120, 180};
        return intervals[index];
    }
    /**
     * Each per-activity getter below reads its own stored index, defaulting to an index from
     * resources, and maps it through getTimerIntervalByIndex. The resource default is therefore an
     * index too, not an interval.
     */
    public int getWalkTimerInterval() {
        return getTimerIntervalByIndex(getInt(KEY_MAP_WALK_TIMER_INTERVAL, getResourceInt(R.integer.walk_timer_interval_default)));
    }
    public int getBikeTimerInterval() {
        return getTimerIntervalByIndex(getInt(KEY_MAP_BIKE_TIMER_INTERVAL, getResourceInt(R.integer.bike_timer_interval_default)));
    }
    public int getCarTimerInterval() {
        return getTimerIntervalByIndex(getInt(KEY_MAP_CAR_TIMER_INTERVAL, getResourceInt(R.integer.car_timer_interval_default)));
    }
    public int getOtherTimerInterval() {
        return getTimerIntervalByIndex(getInt(KEY_MAP_OTHER_TIMER_INTERVAL, getResourceInt(R.integer.other_timer_interval_default)));
    }
    public int getRunTimerInterval() {
        return getTimerIntervalByIndex(getInt(KEY_MAP_RUN_TIMER_INTERVAL, getResourceInt(R.integer.run_timer_interval_default)));
    }
    public int getSkiTimerInterval() {
        return getTimerIntervalByIndex(getInt(KEY_MAP_SKI_TIMER_INTERVAL, getResourceInt(R.integer.ski_timer_interval_default)));
    }
    public int getTrainTimerInterval() {
        return getTimerIntervalByIndex(getInt(KEY_MAP_TRAIN_TIMER_INTERVAL, getResourceInt(R.integer.train_timer_interval_default)));
    }

    /**
     * Index 0 gives 0.5 and index 4 gives 10.0; any other index throws
     * ArrayIndexOutOfBoundsException. The values match the table in
     * getOnlineUserLocationDownloadIntervalByIndex.
     */
    public double getDownloadOnlineIntervalByIndex(int index) {
        double[] intervals = new double[]{0.5, 1.0, 3.0, 5.0, 10.0};
        return intervals[index];
    }
    /**
     * Reads the stored index, defaulting to the online_download_interval_default resource, and
     * maps it through the five-entry table.
     */
    public double getDownloadOnlineInterval() {
        return getDownloadOnlineIntervalByIndex(getInt(KEY_MAP_ONLINE_DOWNLOAD_INTERVAL, getResourceInt(R.integer.online_download_interval_default)));
    }

    /**
     * Seven entries, with the same values as the user location upload table: index 2 gives 5.0 and
     * index 6 gives 30.0.
     */
    public double getUploadOnlineIntervalByIndex(int index) {
        double[] intervals = new double[]{1.0, 3.0, 5.0, 10.0, 15.0, 20.0, 30.0};
        return intervals[index];
    }
    /**
     * The stored index defaults to the online_upload_interval_default resource.
     */
    public double getUploadOnlineInterval() {
        return getUploadOnlineIntervalByIndex(getInt(KEY_MAP_ONLINE_UPLOAD_INTERVAL, getResourceInt(R.integer.online_upload_interval_default)));
    }

    public double getOnlineUserLocationUploadIntervalByIndex(int index) {
        double[] intervals = new double[]{1.0, 3.0, 5.0, 10.0, 15.0, 20.0, 30.0};
        return intervals[index];
    }
    /**
     * Has its own key but takes its default index from the online_location_upload_interval_default
     * resource.
     */
    public double getOnlineUserLocationUploadInterval() {
        return getOnlineUserLocationUploadIntervalByIndex(getInt(KEY_MAP_ONLINE_USER_LOCATION_UPLOAD_INTERVAL, getResourceInt(R.integer.online_location_upload_interval_default)));
    }

    public double getOnlineUserLocationDownloadIntervalByIndex(int index) {
        double[] intervals = new double[]{0.5, 1.0, 3.0, 5.0, 10.0};
        return intervals[index];
    }
    /**
     * Takes its default index from online_download_interval_default, the same resource
     * getDownloadOnlineInterval uses, so both give the same interval until one is changed.
     */
    public double getOnlineUserLocationDownloadInterval() {
        return getOnlineUserLocationDownloadIntervalByIndex(getInt(KEY_MAP_ONLINE_USER_LOCATION_DOWNLOAD_INTERVAL, getResourceInt(R.integer.online_download_interval_default)));
    }

    /**
     * The boolean switches from here on follow one pattern: the getter reads the key with a bool
     * resource as the default, and the setter writes the given value back unchanged.
     */
    public Boolean isButtonTitle() {
        return getBoolean(KEY_MAP_BUTTON_TITLE,
                getResourceBoolean(R.bool.button_title_default));
    }
    public void setButtonTitle(Boolean value) { setBoolean(KEY_MAP_BUTTON_TITLE, value); }

    public Boolean isLivePhotosUpload() {
        return getBoolean(KEY_MAP_LIVE_PHOTOS_UPLOAD_SWITCH,
                getResourceBoolean(R.bool.map_live_photos_upload_default));
    }
    public void setLivePhotosUpload(Boolean value) { setBoolean(KEY_MAP_LIVE_PHOTOS_UPLOAD_SWITCH, value); }

    public Boolean isSoundOnMap() {
        return getBoolean(KEY_MAP_SOUND_ON_MAP_SWITCH,
                getResourceBoolean(R.bool.sound_on_map_default));
    }
    public void setSoundOnMap(Boolean value) { setBoolean(KEY_MAP_SOUND_ON_MAP_SWITCH, value); }

    public Boolean isFullBackupCreation() {
        return getBoolean(KEY_MAP_FULL_BACKUP,
                getResourceBoolean(R.bool.full_backup_default));
    }
    public void setFullBackupCreation(Boolean value) { setBoolean(KEY_MAP_FULL_BACKUP, value); }

    public Boolean isAskBackupCreation() {
        return getBoolean(KEY_MAP_ASK_BACKUP_CREATION,
                getResourceBoolean(R.bool.ask_backup_default));
    }
    public void setAskBackupCreation(Boolean value) { setBoolean(KEY_MAP_ASK_BACKUP_CREATION, value); }

    public Boolean isKeepScreenOn() {
        return getBoolean(KEY_MAP_KEEP_SCREEN_ON,
                getResourceBoolean(R.bool.keep_screen_on_default));
    }
    public void setKeepScreenOn(Boolean value) { setBoolean(KEY_MAP_KEEP_SCREEN_ON, value); }

    public Boolean isShowTotalsTracksList() {
        return getBoolean(KEY_MAP_SHOW_TOTALS_TRACKS_LIST,
                getResourceBoolean(R.bool.show_totals_tracks_default));
    }
    public void setShowTotalsTracksList(Boolean value) { setBoolean(KEY_MAP_SHOW_TOTALS_TRACKS_LIST, value); }

    public Boolean isShowTotalsNotificationsList() {
        return getBoolean(KEY_MAP_SHOW_TOTALS_NOTIFICATIONS_LIST,
                getResourceBoolean(R.bool.show_totals_notifications_default));
    }
    public void setShowTotalsNotificationsList(Boolean value) { setBoolean(KEY_MAP_SHOW_TOTALS_NOTIFICATIONS_LIST, value); }

    /**
     * Returns null when the stored code is neither 0 nor 1.
     */
    public Settings.DistanceUnits getDistanceUnits() {
        return Settings.DistanceUnits.fromInteger(getInt(KEY_MAP_DISTANCE_UNITS, getResourceInt(R.integer.distance_units_default)));
    }
    /**
     * Has no null check, so a null argument throws NullPointerException.
     */
    public void setDistanceUnits(Settings.DistanceUnits value) { setInt(KEY_MAP_DISTANCE_UNITS, value.getValue()); }

    public Boolean isAccessDenied() {
        return getBoolean(KEY_MAP_ACCESS_DENIED,
                getResourceBoolean(R.bool.access_denied_default));
    }
    public void setAccessDenied(Boolean value) { setBoolean(KEY_MAP_ACCESS_DENIED, value); }

    /**
     * Each counter reads as 0 until a value is stored; the setters store the value as given.
     */
    public long getBadgeFeedCounter() {
        return getLong(KEY_MAP_BADGE_FEED_COUNTER, 0L);
    }
    public void setBadgeFeedCounter(long value) {
        setLong(KEY_MAP_BADGE_FEED_COUNTER, value);
    }

    public long getBadgeMyPOIsCounter() {
        return getLong(KEY_MAP_BADGE_MY_POIS_COUNTER, 0L);
    }
    public void setBadgeMyPOIsCounter(long value) {
        setLong(KEY_MAP_BADGE_MY_POIS_COUNTER, value);
    }

    public long getBadgeFriendsCounter() {
        return getLong(KEY_MAP_BADGE_FRIENDS_COUNTER, 0L);
    }
    public void setBadgeFriendsCounter(long value) {
        setLong(KEY_MAP_BADGE_FRIENDS_COUNTER, value);
    }

    public long getBadgeFriendRequestsCounter() {
        return getLong(KEY_MAP_BADGE_FRIEND_REQUESTS_COUNTER, 0L);
    }
    public void setBadgeFriendRequestsCounter(long value) {
        setLong(KEY_MAP_BADGE_FRIEND_REQUESTS_COUNTER, value);
    }

    public long getBadgeFriendPOIsCounter() {
        return getLong(KEY_MAP_BADGE_FRIEND_POIS_COUNTER, 0L);
    }
    public void setBadgeFriendPOIsCounter(long value) {
        setLong(KEY_MAP_BADGE_FRIEND_POIS_COUNTER, value);
    }

    public long getBadgeTracksCounter() {
        return getLong(KEY_MAP_BADGE_TRACKS_COUNTER, 0L);
    }
    public void setBadgeTracksCounter(long value) {
        setLong(KEY_MAP_BADGE_TRACKS_COUNTER, value);
    }

    /**
     * This switch and the distance marker and smooth track switches after it have getters only in
     * this class.
     */
    public Boolean isCheckUpdatesInBackground() {
        return getBoolean(KEY_MAP_CHECK_UPDATES_BACKGROUND_SWITCH, getResourceBoolean(R.bool.check_updates_background_default));
    }

    public boolean isMapDistanceMarkers() {
        return getBoolean(KEY_MAP_DISTANCE_MARKERS_SWITCH, getResourceBoolean(R.bool.map_distance_markers_default));
    }

    public boolean isMapDistanceMarkersOptimize() {
        return getBoolean(KEY_MAP_DISTANCE_MARKERS_OPTIMIZE_SWITCH, getResourceBoolean(R.bool.map_distance_markers_optimize_default));
    }

    public boolean isMapSmoothTrack() {
        return getBoolean(KEY_MAP_SMOOTH_TRACK_SWITCH, getResourceBoolean(R.bool.map_smooth_track_default));
    }

    /**
     * Conversion is left to XAxisTypesDialogFragment.XAxisTypes.fromInteger, which decides the
     * result for unknown codes.
     */
    public XAxisTypesDialogFragment.XAxisTypes getXAxisType() {
        return XAxisTypesDialogFragment.XAxisTypes.fromInteger(getInt(KEY_MAP_X_AXIS_TYPE, getResourceInt(R.integer.x_axis_type_default)));
    }
    /**
     * Has no null check, so a null argument throws NullPointerException at value.getValue().
     */
    public void setXAxisType(XAxisTypesDialogFragment.XAxisTypes value) {
        setInt(KEY_MAP_X_AXIS_TYPE, value.getValue());
    }


    /**
     * Defaults to the PUBLIC_TYPE code when absent. A stored code equal to PRIVATE_TYPE's gives
     * PRIVATE_TYPE, and every other code, including PUBLIC_TYPE's own, gives PUBLIC_TYPE, so only
     * these two constants can come back.
     */
    public AccessTypes getTrackAccessTypeDefault() {
        int result;

        result = getInt(KEY_MAP_TRACK_ACCESS_TYPE_DEFAULT, AccessTypes.PUBLIC_TYPE.getValue());

        if (result == AccessTypes.PRIVATE_TYPE.getValue()) {
            return AccessTypes.PRIVATE_TYPE;
        }
        else if (result == AccessTypes.PUBLIC_TYPE.getValue()) {
            return AccessTypes.PUBLIC_TYPE;
        }
        return AccessTypes.PUBLIC_TYPE;
    }
    public void setTrackAccessTypeDefault(AccessTypes value) {

        // A null argument is ignored, which keeps the stored code.
        if ( Utils.isNull(value) ) {
            return;
        }
        setInt(KEY_MAP_TRACK_ACCESS_TYPE_DEFAULT, value.getValue());
    }

    /**
     * Falls back to the language_default resource both when the key is absent and when the read
     * throws.
     */
    public String getLanguage() {
        String result;
        try {
            result = getString(KEY_MAP_LANGUAGE, getResourceString(R.string.language_default));
        }
        catch (Exception ex) {
            result = getResourceString(R.string.language_default);
        }

        return result;
    }
    public void setLanguage(String value) { setString(KEY_MAP_LANGUAGE, value); }

    public Boolean isIssueAssistant() {
        return getBoolean(KEY_MAP_ISSUE_ASSISTANT_SWITCH,
                getResourceBoolean(R.bool.issue_assistant_default));
    }
    public void setIssueAssistant(Boolean value) { setBoolean(KEY_MAP_ISSUE_ASSISTANT_SWITCH, value); }

    public boolean isErrorPushNotification() {
        return getBoolean(KEY_MAP_ERROR_PUSH_NOTIFICATION, getResourceBoolean(R.bool.error_push_notification_default));
    }
    public void setErrorPushNotification(boolean value) {
        setBoolean(KEY_MAP_ERROR_PUSH_NOTIFICATION, value);
    }

    // progress and result notifications of uploads and downloads; shown unless switched off
    public boolean isUploadFinishedPushNotification() {
        // These keys are inline literals with no KEY_ constant and no setter in this class, so
        // they read true unless false has been stored under the same literal key.
        return getBoolean("upload_finished_push_notification", true);
    }
    public boolean isDownloadFinishedPushNotification() {
        return getBoolean("download_finished_push_notification", true);
    }
    public boolean isDownloadProcessingPushNotification() {
        return getBoolean("download_processing_push_notification", true);
    }


    /**
     * Reads the stored day with the first_day_of_month_default resource as default. If the read
     * throws, the same resource value is returned instead of the exception being passed up.
     */
    public Integer getFirstDayOfMonth() {
        Integer defaultValue;
        defaultValue = getResourceInt(R.integer.first_day_of_month_default);
        Integer curValue = null;
        try {
            curValue = getInt(KEY_MAP_FIRST_DAY_OF_MONTH, defaultValue);
        }
        catch (Exception ex) {
            curValue = defaultValue;
        }
        return curValue;
    }
    /**
     * Stores the value as given, with no range check.
     */
    public void setFirstDayOfMonth(Integer value) {
        setInt(KEY_MAP_FIRST_DAY_OF_MONTH, value);
    }

    /**
     * Uses the same fallback pattern as getFirstDayOfMonth, with the first_day_of_week_default
     * resource.
     */
    public Integer getFirstDayOfWeek() {
        Integer defaultValue;
        defaultValue = getResourceInt(R.integer.first_day_of_week_default);
        Integer curValue = null;
        try {
            curValue = getInt(KEY_MAP_FIRST_DAY_OF_WEEK, defaultValue);
        }
        catch (Exception ex) {
            curValue = defaultValue;
        }
        return curValue;
    }
    public void setFirstDayOfWeek(Integer value) {
        setInt(KEY_MAP_FIRST_DAY_OF_WEEK, value);
    }

    /**
     * Global tutorial switch. The per-step flags read by isTutorialShow share its default resource
     * but are stored under their own keys.
     */
    public Boolean isTutorial() {
        return getBoolean(KEY_MAP_TUTORIAL_SWITCH,
                getResourceBoolean(R.bool.tutorial_default));
    }
    public void setTutorial(Boolean value) { setBoolean(KEY_MAP_TUTORIAL_SWITCH, value); }

    /**
     * Reads any key the caller supplies as a boolean, defaulting to tutorial_default, so a step
     * that was never written returns that default.
     */
    public Boolean isTutorialShow(String key) {
        return getBoolean(key,
                getResourceBoolean(R.bool.tutorial_default));
    }
    public void setTutorialShow(String key, Boolean value) {
        setBoolean(key, value);
    }

    /**
     * An absent filter reads as StringUtils.EMPTY_STRING rather than null.
     */
    public String getUsersFilterText() {
        return getString(KEY_MAP_USERS_FILTER_TEXT, StringUtils.EMPTY_STRING);
    }
    public void setUsersFilterText(String value) {
        setString(KEY_MAP_USERS_FILTER_TEXT, value);
    }

    /**
     * Defaults to the code in the note_sort_mode_default resource and returns null for codes
     * outside 0 to 3.
     */
    public Settings.SortModes getUsersSortMode() {
        return Settings.SortModes.fromInteger(getInt(KEY_MAP_USERS_SORT_MODE, getResourceInt(R.integer.note_sort_mode_default)));
    }
    /**
     * Has no null check, so a null sort mode throws NullPointerException.
     */
    public void setUsersSortMode(Settings.SortModes sortMode) {
        setInt(KEY_MAP_USERS_SORT_MODE, sortMode.getValue());
    }

    public boolean isSystemPhotoApp() {
        return getBoolean(KEY_MAP_SYSTEM_PHOTO_APP, getResourceBoolean(R.bool.system_photo_app_switch_default));
    }
    public void setSystemPhotoApp(Boolean value) { setBoolean(KEY_MAP_SYSTEM_PHOTO_APP, value); }

    public boolean isMultiPhotoApps() {
        return getBoolean(KEY_MAP_MULTI_PHOTO_APPS, getResourceBoolean(R.bool.multi_photo_apps_default));
    }
    public void setMultiPhotoApps(Boolean value) { setBoolean(KEY_MAP_MULTI_PHOTO_APPS, value); }

    /**
     * Returns a boxed Boolean, while the setter takes a primitive boolean.
     */
    public Boolean isOnLocationChanged() {
        return getBoolean(KEY_MAP_ON_LOCATION_CHANGED_SWITCH, getResourceBoolean(R.bool.on_location_changed_default));
    }

    public void setOnLocationChanged(boolean value) {
        setBoolean(KEY_MAP_ON_LOCATION_CHANGED_SWITCH, value);
    }

    public Boolean isLocationManagerNewMethod() {
        return getBoolean(KEY_MAP_LOCATION_MANAGER_NEW_METHOD_SWITCH, getResourceBoolean(R.bool.location_manager_new_method_default));
    }

    public void setLocationManagerNewMethod(boolean value) {
        setBoolean(KEY_MAP_LOCATION_MANAGER_NEW_METHOD_SWITCH, value);
    }

    /**
     * The other-tracks switches for each map screen have getters only in this class, each with its
     * own bool resource default.
     */
    public boolean isOtherTracksMapOnlyMyTracks() {
        return getBoolean(KEY_MAP_OTHER_TRACKS_ONLY_MY_TRACKS_SWITCH, getResourceBoolean(R.bool.other_tracks_only_my_tracks_default));
    }

    public boolean isOtherTracksRecordingTrack() {
        return getBoolean(KEY_MAP_OTHER_TRACKS_RECORDING_TRACK_SWITCH, getResourceBoolean(R.bool.other_tracks_recording_track_default));
    }

    public boolean isOtherTracksMyTracksFeed() {
        return getBoolean(KEY_MAP_OTHER_TRACKS_MY_TRACKS_FEED_SWITCH, getResourceBoolean(R.bool.other_tracks_my_tracks_feed_default));
    }


    public boolean isOtherTracksShowPhotos() {
        return getBoolean(KEY_MAP_OTHER_TRACKS_SHOW_PHOTOS_SWITCH, getResourceBoolean(R.bool.other_tracks_show_photos_default));
    }

    public boolean isOtherTracksStartScreen() {
        return getBoolean(KEY_MAP_OTHER_TRACKS_START_SCREEN_SWITCH, getResourceBoolean(R.bool.other_tracks_start_screen_default));
    }

    public boolean isOtherTracksMapSmoothTrack() {
        return getBoolean(KEY_MAP_OTHER_TRACKS_SMOOTH_TRACK_SWITCH, getResourceBoolean(R.bool.other_tracks_map_smooth_track_default));
    }

    public boolean isOtherTracksMapShortPreview() {
        return getBoolean(KEY_MAP_OTHER_TRACKS_SHORT_PREVIEW_SWITCH, getResourceBoolean(R.bool.other_tracks_map_short_preview_default));
    }


    public boolean isOnlyMyPOIs() {
        return getBoolean(KEY_MAP_ONLY_MY_POIS_SWITCH_DEFAULT, getResourceBoolean(R.bool.only_my_pois_switch_default));
    }

    /**
     * Converts the stored slider value into a percentage of the resource maximum, truncated toward
     * zero: with a maximum of 20 and a stored 5, 5/20 is 0.25 and the result is 25. A stored value
     * above the maximum gives more than 100. A zero maximum makes the float division give infinity
     * or NaN, which the int cast turns into Integer.MAX_VALUE for a positive value or 0 for a zero
     * value.
     */
    public int getOtherTracksPercent() {
        final int MAX_PERCENT = getResourceInt(R.integer.other_tracks_percent_max);
        final int DEFAULT_PERCENT = getResourceInt(R.integer.other_tracks_percent_default);
        int savedQuality;

        savedQuality = getInt(KEY_MAP_OTHER_TRACKS_PERCENT, DEFAULT_PERCENT);

        return (int) ((float)savedQuality / (float)MAX_PERCENT * 100);
    }

    /**
     * Uses the same scaling as getOtherTracksPercent, with the Flickr maximum and default
     * resources.
     */
    public int getFlickrPhotosPercent() {
        final int MAX_PERCENT = getResourceInt(R.integer.flickr_photos_percent_max);
        final int DEFAULT_PERCENT = getResourceInt(R.integer.flickr_photos_percent_default);
        int savedQuality;

        savedQuality = getInt(KEY_MAP_FLICKR_PHOTOS_PERCENT, DEFAULT_PERCENT);

        return (int) ((float)savedQuality / (float)MAX_PERCENT * 100);
    }

    /**
     * Uses the same scaling again, with the mail.ru maximum and default resources.
     */
    public int getMailRUPhotosQualityPercent() {
        final int MAX_PERCENT = getResourceInt(R.integer.mailru_photos_percent_max);
        final int DEFAULT_PERCENT = getResourceInt(R.integer.mailru_photos_percent_default);
        int savedQuality;

        savedQuality = getInt(KEY_MAP_MAILRU_PHOTOS_PERCENT, DEFAULT_PERCENT);

        return (int) ((float)savedQuality / (float)MAX_PERCENT * 100);
    }

    /**
     * The Flickr switches have getters only, each defaulting to its own bool resource.
     */
    public boolean isFlickrStartScreenPhotos() {
        return getBoolean(KEY_MAP_FLICKR_START_SCREEN_PHOTOS_SWITCH, getResourceBoolean(R.bool.flickr_photos_start_sceen_default));
    }

    public boolean isFlickrRecordingTrackPhotos() {
        return getBoolean(KEY_MAP_FLICKR_RECORDING_TRACK_PHOTOS_SWITCH, getResourceBoolean(R.bool.flickr_photos_recording_track_default));
    }

    public boolean isFlickrMyTracksFeedPhotos() {
        return getBoolean(KEY_MAP_FLICKR_MYTRACKS_FEED_PHOTOS_SWITCH, getResourceBoolean(R.bool.flickr_photos_mytracks_feed_default));
    }

    public boolean isFlickrOriginalPhotoSize() {
        return getBoolean(KEY_MAP_FLICKR_ORIGINAL_PHOTO_SIZE_SWITCH, getResourceBoolean(R.bool.flickr_original_photo_size_default));
    }

    public boolean isGooglePhotosOriginalPhotoSize() {
        return getBoolean(KEY_MAP_GOOGLE_PHOTOS_ORIGINAL_PHOTO_SIZE_SWITCH, getResourceBoolean(R.bool.google_photos_original_photo_size_default));
    }

    public boolean isMapMiniPhotos() {
        return getBoolean(KEY_MAP_MINI_PHOTOS_SWITCH, getResourceBoolean(R.bool.map_mini_photos_default));
    }

    public Boolean isShowPhotoUIControls() {
        return getBoolean(KEY_MAP_PHOTO_UI_CONTROLS,
                getResourceBoolean(R.bool.photo_ui_controls_default));
    }
    public void setShowPhotoUIControls(Boolean value) { setBoolean(KEY_MAP_PHOTO_UI_CONTROLS, value); }

    /**
     * Parses the stored JSON with a TypeToken for ArrayList<MapPlaceInfo>, which gives Gson the
     * element type so each entry is built as MapPlaceInfo. The cast to List is unchecked. How a
     * missing or malformed value is reported depends on AppGson.fromJsonNoException.
     */
    public List<MapPlaceInfo> getSearchMapResultsBuffer() {
        String json = getString(KEY_MAP_SEARCH_MAP_RESULTS_BUFFER);
        return (List<MapPlaceInfo>) AppGson.get().fromJsonNoException(json, new TypeToken<ArrayList<MapPlaceInfo>>(){}.getType());
    }
    /**
     * Serializes with the same generic type the getter reads. Unlike setBounds there is no try
     * block, so exceptions from toJson or setString reach the caller.
     */
    public void setSearchMapResultsBuffer(List<MapPlaceInfo> value) {
        String json = AppGson.get().getGson().toJson(
                value,
                new TypeToken<ArrayList<MapPlaceInfo>>() {}.getType());
        setString(KEY_MAP_SEARCH_MAP_RESULTS_BUFFER, json);
    }

    /**
     * An absent filter reads as StringUtils.EMPTY_STRING.
     */
    public String getSearchMapPlacesFilterText() {
        return getString(KEY_MAP_SEARCH_MAP_PLACES_FILTER_TEXT, StringUtils.EMPTY_STRING);
    }
    public void setSearchMapPlacesFilterText(String value) {
        setString(KEY_MAP_SEARCH_MAP_PLACES_FILTER_TEXT, value);
    }


    public Boolean isDontAskLoginAgain() {
        return getBoolean(KEY_MAP_DONT_ASK_LOGIN_AGAIN,
                getResourceBoolean(R.bool.dont_ask_login_again_default));
    }
    public void setDontAskLoginAgain(Boolean value) { setBoolean(KEY_MAP_DONT_ASK_LOGIN_AGAIN, value); }


    /**
     * Follow-me switches, one per map screen, each with its own resource default.
     */
    public Boolean isFollowMeMyTracksAndFeedMap() {
        return getBoolean(KEY_MAP_FOLLOW_ME_MY_TRACKS_AND_FEED_SWITCH,
                getResourceBoolean(R.bool.follow_me_my_tracks_and_feed_map_default));
    }
    public void setFollowMeMyTracksAndFeedMap(Boolean value) { setBoolean(KEY_MAP_FOLLOW_ME_MY_TRACKS_AND_FEED_SWITCH, value); }

    public Boolean isFollowMeRecordingTrackMap() {
        return getBoolean(KEY_MAP_FOLLOW_ME_RECORDING_TRACK_SWITCH,
                getResourceBoolean(R.bool.follow_me_recording_track_map_default));
    }
    public void setFollowMeRecordingTrackMap(Boolean value) { setBoolean(KEY_MAP_FOLLOW_ME_RECORDING_TRACK_SWITCH, value); }

    public Boolean isFollowMeStartScreenMap() {
        return getBoolean(KEY_MAP_FOLLOW_ME_START_SCREEN_SWITCH,
                getResourceBoolean(R.bool.follow_me_start_screen_map_default));
    }
    public void setFollowMeStartScreenMap(Boolean value) { setBoolean(KEY_MAP_FOLLOW_ME_START_SCREEN_SWITCH, value); }

    /**
     * Returns null for stored codes outside 0 to 6.
     */
    public Settings.TrackPeriodTypes getCurrentTrackPeriodType() {
        return Settings.TrackPeriodTypes.fromInteger(getInt(KEY_MAP_CURRENT_TRACK_PERIOD_TYPE, getResourceInt(R.integer.track_period_type_default)));
    }
    public void setCurrentTrackPeriodType(Settings.TrackPeriodTypes periodType) {
        // A null period is ignored, which keeps the stored code.
        if ( Utils.isNull(periodType) ){
            return;
        }
        setInt(KEY_MAP_CURRENT_TRACK_PERIOD_TYPE, periodType.getValue());
    }

    /**
     * Defaults to false in code rather than from a resource.
     */
    public Boolean isNominatimBannerHidden() {
        return getBoolean(KEY_MAP_NOMINATIM_BANNER_HIDDEN, false);
    }

    public void setNominatimBannerHidden(Boolean value) { setBoolean(KEY_MAP_NOMINATIM_BANNER_HIDDEN, value); }

    /**
     * An absent value reads as StringUtils.EMPTY_STRING.
     */
    public String getLastCommentInputText() {
        return getString(KEY_MAP_LAST_COMMENT_INPUT_TEXT, StringUtils.EMPTY_STRING);
    }

    public void setLastCommentInputText(String text) {
        setString(KEY_MAP_LAST_COMMENT_INPUT_TEXT, text);
    }

    public boolean isPhotoForceUpload() {
        return getBoolean(KEY_MAP_PHOTO_FORCE_UPLOAD, getResourceBoolean(R.bool.photo_force_upload_default));
    }

    public Boolean isNeedToReLogin() {
        return getBoolean(KEY_MAP_NEED_TO_RE_LOGIN,
                getResourceBoolean(R.bool.need_to_re_login_default));
    }
    public void setNeedToReLogin(Boolean value) { setBoolean(KEY_MAP_NEED_TO_RE_LOGIN, value); }

    /**
     * Parses the stored JSON as BackendException. Any exception while reading or parsing yields
     * null, so null means either nothing was saved or the data could not be read.
     */
    public BackendException getLastErrorException() {
        BackendException result;
        String json;
        try {
            json = getString(KEY_MAP_LAST_ERROR_EXCEPTION);
            result = AppGson.get().getGson().fromJson(json, BackendException.class);
        }
        catch (Exception ignored){
            result = null;
        }
        return result;
    }
    /**
     * Exceptions are dropped. When toJson throws, setString is never called and the earlier stored
     * value stays.
     */
    public void setLastErrorException(BackendException value) {
        try {
            String json = AppGson.get().getGson().toJson(value);
            setString(KEY_MAP_LAST_ERROR_EXCEPTION, json);
        } catch (Exception e) {
        }
    }

    public String getPhotoDefaultApp() {
        return getString(KEY_MAP_PHOTO_DEFAULT_APP, StringUtils.EMPTY_STRING);
    }
    public void setPhotoDefaultApp(String value) {
        setString(KEY_MAP_PHOTO_DEFAULT_APP, value);
    }

    /**
     * Both approval flags default to false in code, so each reads as not approved until true is
     * stored.
     */
    public Boolean isPrivacyPolicyApproved() {
        return getBoolean(KEY_MAP_PRIVACY_POLICY_APPROVED, false);
    }
    public void setPrivacyPolicyApproved(Boolean value) { setBoolean(KEY_MAP_PRIVACY_POLICY_APPROVED, value); }

    public Boolean isTermsOfServiceApproved() {
        return getBoolean(KEY_MAP_TERMS_OF_SERVICE_APPROVED, false);
    }
    public void setTermsOfServiceApproved(Boolean value) { setBoolean(KEY_MAP_TERMS_OF_SERVICE_APPROVED, value); }

    public Boolean isStopPointsSuitablePlace() {
        return getBoolean(KEY_MAP_STOP_POINT_SUITABLE_PLACE_SWITCH, getResourceBoolean(R.bool.setting_stop_points_suitable_place_default));
    }

    /**
     * Each track colour is stored as an int and defaults to a colour resource; this class has no
     * setters for them.
     */
    public int getOtherTracksMyTracksColor() {
        return getInt(KEY_MAP_OTHER_TRACKS_MY_TRACKS_COLOR, getResourceColor(R.color.my_other_track_color));
    }

    public int getOtherTracksFriendTracksColor() {
        return getInt(KEY_MAP_OTHER_TRACKS_MY_FRIEND_TRACKS_COLOR, getResourceColor(R.color.my_other_friend_track_color));
    }

    public int getOtherTracksMyPrivateTracksColor() {
        return getInt(KEY_MAP_OTHER_TRACKS_MY_PRIVATE_TRACKS_COLOR, getResourceColor(R.color.my_other_private_track_color));
    }

    /**
     * The bounds accessors delegate to getBounds and setBounds, so reads return null on any
     * failure and write exceptions are swallowed.
     */
    public LatLngBounds getCurrentMapMyTracksAndFeedBounds() {
        return getBounds(KEY_MAP_CURRENT_MAP_MY_TRACKS_AND_FEED_BOUNDS);
    }
    public void setCurrentMapMyTracksAndFeedBounds(LatLngBounds bounds) {
        setBounds(KEY_MAP_CURRENT_MAP_MY_TRACKS_AND_FEED_BOUNDS, bounds);
    }

    public LatLngBounds getCurrentMapRecordingTrackBounds() {
        return getBounds(KEY_MAP_CURRENT_MAP_RECORDING_TRACK_BOUNDS);
    }
    public void setCurrentMapRecordingTrackBounds(LatLngBounds bounds) {
        setBounds(KEY_MAP_CURRENT_MAP_RECORDING_TRACK_BOUNDS, bounds);
    }

    public LatLngBounds getCurrentMapStartScreenBounds() {
        return getBounds(KEY_MAP_CURRENT_MAP_START_SCREEN_BOUNDS);
    }
    public void setCurrentMapStartScreenBounds(LatLngBounds bounds) {
        setBounds(KEY_MAP_CURRENT_MAP_START_SCREEN_BOUNDS, bounds);
    }

    /**
     * A null or blank stored string returns null before any parsing. The try block also catches
     * anything thrown by the read or the parse, logs it with its stack trace and returns null.
     */
    public TrackLocation getGeoMarkedLocation() {
        TrackLocation result = null;
        try {
            String json = getString(KEY_MAP_GEO_MARKED_LOCATION);
            if ( StringUtils.isNullOrBlank(json) ) {
                return result;
            }
            result = AppGson.get().fromJsonNoException(json, TrackLocation.class);
        }
        catch (Exception e) {
            Log.e(TAG, "getGeoTrackLocation: " + e.getMessage() + "\n" + Debug.getStackTrace(e));

            result = null;
        }
        return result;
    }
    /**
     * A null argument stores a null string, which the getter's blank check turns back into null.
     * Otherwise the location is serialized with its declared TrackLocation type, and exceptions
     * are logged, not rethrown.
     */
    public void setGeoMarkedLocation(TrackLocation value) {
        try {
            if (Utils.isNull(value)) {
                setString(KEY_MAP_GEO_MARKED_LOCATION, null);
                return;
            }
            String json = AppGson.get().getGson().toJson(value, TrackLocation.class);
            setString(KEY_MAP_GEO_MARKED_LOCATION, json);
        }
        catch (Exception e) {
            Log.e(TAG, "setCurrentRoute: " + e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
    }

    /**
     * Works like getGeoMarkedLocation, but for Route: a blank value means no route, and failures
     * are logged and give null.
     */
    public Route getCurrentRoute() {
        Route result = null;
        try {
            String json = getString(KEY_MAP_CURRENT_ROUTE);
            if ( StringUtils.isNullOrBlank(json) ) {
                return result;
            }
            result = AppGson.get().fromJsonNoException(json, Route.class);
        }
        catch (Exception e) {
            Log.e(TAG, "getCurrentRoute: " + e.getMessage() + "\n" + Debug.getStackTrace(e));

            result = null;
        }
        return result;
    }
    /**
     * Null clears the route by storing a null string. Otherwise serialization uses the declared
     * Route type, and exceptions are logged.
     */
    public void setCurrentRoute(Route value) {
        try {
            if (Utils.isNull(value)) {
                setString(KEY_MAP_CURRENT_ROUTE, null);
                return;
            }
            String json = AppGson.get().getGson().toJson(value, Route.class);
            setString(KEY_MAP_CURRENT_ROUTE, json);
        }
        catch (Exception e) {
            Log.e(TAG, "setCurrentRoute: " + e.getMessage() + "\n" + Debug.getStackTrace(e) );
        }
    }

    /**
     * Defaults to the WALK_TRACK_TYPE code when absent; the handling of unknown codes is left to
     * Track.TrackTypes.fromInteger.
     */
    public Track.TrackTypes getCurrentRouteType() {
        return Track.TrackTypes.fromInteger(getInt(KEY_MAP_CURRENT_ROUTE_TYPE, Track.TrackTypes.WALK_TRACK_TYPE.getValue()));
    }
    public void setCurrentRouteType(Track.TrackTypes value) {
        // A null argument is ignored, which keeps the stored route type.
        if ( Utils.isNull(value) ) {
            return;
        }
        setInt(KEY_MAP_CURRENT_ROUTE_TYPE, value.getValue());
    }

    /**
     * Unlike the route getters, this has no blank check and no try block; a missing or malformed
     * value is handled entirely by AppGson.fromJsonNoException.
     */
    public PageItemContent getCurrentPageItemContent() {
        String str = getString(KEY_MAP_CURRENT_PAGE_ITEM_CONTENT);
        return AppGson.get().fromJsonNoException(str, PageItemContent.class);
    }
    /**
     * Serialized through AppGson.toJsonNoException and stored without checking the resulting
     * string.
     */
    public void setCurrentPageItemContent(PageItemContent content) {
        String json = AppGson.get().toJsonNoException(content);

        setString(KEY_MAP_CURRENT_PAGE_ITEM_CONTENT, json);
    }

    /**
     * Registration and login fields use the one-argument getString with no explicit default.
     */
    public String getPhotoTrackerRegisterEmail() {
        return getString(KEY_MAP_PHOTOTRACKER_REGISTER_EMAIL);
    }
    public void setPhotoTrackerRegisterEmail(String value) {
        setString(KEY_MAP_PHOTOTRACKER_REGISTER_EMAIL, value);
    }
    public String getPhotoTrackerRegisterName() {
        return getString(KEY_MAP_PHOTOTRACKER_REGISTER_NAME);
    }
    public void setPhotoTrackerRegisterName(String value) {
        setString(KEY_MAP_PHOTOTRACKER_REGISTER_NAME, value);
    }

    public String getPhotoTrackerRegisterFullName() {
        return getString(KEY_MAP_PHOTOTRACKER_REGISTER_FULLNAME);
    }
    public void setPhotoTrackerRegisterFullName(String value) {
        setString(KEY_MAP_PHOTOTRACKER_REGISTER_FULLNAME, value);
    }
    public String getPhotoTrackerLoginEmail() {
        return getString(KEY_MAP_PHOTOTRACKER_LOGIN_EMAIL);
    }
    public void setPhotoTrackerLoginEmail(String value) {
        setString(KEY_MAP_PHOTOTRACKER_LOGIN_EMAIL, value);
    }
    public String getPhotoTrackerAccessToken() {
        return getString(KEY_MAP_PHOTOTRACKER_ACCESS_TOKEN);
    }
    public void setPhotoTrackerAccessToken(String value) {
        setString(KEY_MAP_PHOTOTRACKER_ACCESS_TOKEN, value);
    }
    public String getRunkeeperAccessToken() {
        return getString(KEY_MAP_RUNKEEPER_ACCESS_TOKEN);
    }
    public void setRunkeeperAccessToken(String value) {
        setString(KEY_MAP_RUNKEEPER_ACCESS_TOKEN, value);
    }

    /**
     * Returns null when the stored code is neither 0 nor 1. Passing that null to
     * getGPSProviderTitleResId or getGPSProviderIconResId throws NullPointerException.
     */
    public GPSProviders getGPSProvider() {
        return GPSProviders.fromInteger(getInt(KEY_MAP_GPS_PROVIDER, getResourceInt(R.integer.gps_provider_default)));
    }
    /**
     * Has no null check, so a null provider throws NullPointerException at value.getValue().
     */
    public void setGPSProvider(Settings.GPSProviders value) {
        setInt(KEY_MAP_GPS_PROVIDER, value.getValue());
    }

}
