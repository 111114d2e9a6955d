/*
 * Keeps the user's theme choice as a ThemeModes value in Settings and maps it to an AppCompat
 * night mode. selectTheme shows a picker over the themes string array with the stored value
 * preselected, saves the picked index converted by fromInteger, and then calls the listener. It
 * does not change night mode itself, so updateApplicationTheme has to run to apply the choice.
 * Because the picker index goes straight to fromInteger, the order of the themes array has to
 * follow the enum values 0, 1 and 2.
 */
package valnovex.phototracker.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;

public class ThemeHelper {
    public interface OnSelectTheme {
        void onCompleted();
    }

    public enum ThemeModes {
        SYSTEM_DEFAULT(0),
        LIGHT(1),
        DARK(2);

        private final int value;
        ThemeModes(final int newValue) {
            value = newValue;
        }
        public Integer getValue() { return value; }

        /**
         * Converts a stored or picked integer back to a mode; values outside 0..2 give null, and a
         * null argument throws on unboxing.
         */
        public static ThemeModes fromInteger(Integer mode) {
            switch(mode) {
                case 0:
                    return SYSTEM_DEFAULT;
                case 1:
                    return LIGHT;
                case 2:
                    return DARK;
                default:
                    return null;
            }
        }

        /**
         * Maps a mode to its display string resource; a null mode throws in the switch instead of
         * falling through to the default.
         */
        public static Integer getDisplayThemeTitleResId(ThemeModes theme) {
            switch (theme) {

                case SYSTEM_DEFAULT:
                    return R.string.theme_system_default;
                case DARK:
                    return R.string.theme_dark;
                case LIGHT:
                    return R.string.theme_light;
                default:
                    return R.string.theme_system_default;
            }
        }

    }

    /**
     * Reads the night bit of the current configuration, so it reflects the mode actually in
     * effect, for example the system setting under SYSTEM_DEFAULT, rather than the stored choice.
     */
    public static boolean isDarkThemeOn(final Context context) {
        if (Utils.isNull(context)) return false;
        return (context.getResources().getConfiguration()
                .uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static void selectTheme(final Activity activity, final OnSelectTheme listener) {
        // The picker offers indices 0 to array length - 1, with the saved mode's value
        // preselected.
        MessageUtils.showPickerTextDialog(R.string.setting_theme_type_settings,
                R.string.setting_theme_type_message,
                Integer.valueOf(0),
                Integer.valueOf(getThemeStrings(activity).length - 1),
                Integer.valueOf(Settings.get(activity).getThemeType().getValue()),
                getThemeStrings(activity),
                R.mipmap.ic_dark_theme,
                false,
                activity,
                new MessageUtils.onDialogPickerFinished()
                {
                    @Override
                    public void onOKPressed(Integer which) {
                        // Stores fromInteger of the picked index, which is null when the index
                        // falls outside 0..2.
                        Settings.get(activity).setThemeType(ThemeModes.fromInteger(which));

                        if (!Utils.isNull(listener)) listener.onCompleted();
                    }

                    @Override
                    public void onCancelPressed() {

                    }
                }
        );
    }

    public static String[] getThemeStrings(final Context context) {
        return context.getResources().getStringArray(R.array.themes);
    }

    /**
     * Sets the process-wide AppCompat default night mode from the stored choice; SYSTEM_DEFAULT
     * and the default branch both follow the system setting.
     */
    public static void updateApplicationTheme(final Context context) {
        if (Utils.isNull(context)) return;
        switch (Settings.get(context).getThemeType()) {
            case SYSTEM_DEFAULT:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case LIGHT:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO);
                break;
            case DARK:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    public static String getCurrentDisplayTheme(final Context context) {
        if (Utils.isNull(context)) return StringUtils.EMPTY_STRING;
        return context.getString(ThemeModes.getDisplayThemeTitleResId(Settings.get(context).getThemeType()));
    }

}
