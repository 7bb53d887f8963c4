package app.util3;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stealth mode of the pattern lock screen: when secure, the drawn pattern is not shown.
 */
public class ScreenSecurityUtils
{
    public static class ScreenSecurityImpl
    {
        private static final String KEY_STEALTH = "PREF_PATTERN_STEALTH_MODE";

        public static void setScreenSecure(Context context, boolean secure) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(KEY_STEALTH, secure).apply();
        }

        public static boolean isScreenSecure(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_STEALTH, false);
        }
    }
}
