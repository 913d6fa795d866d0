package com.rallato.rallato.Utils;

import android.content.Context;

import com.rallato.rallato.preference.AppPersistence;
import com.rallato.rallato.preference.AppPreference;

/**
 * Reads the notification sound settings ("Yes"/"No") that NotificationListActivity stores. Unset,
 * sound is on with the default sound.
 */
public class Utils {

    public static String getSound(Context context) {
        return get(context, AppPersistence.keys.Sound, "Yes");
    }

    public static String getDefault(Context context) {
        return get(context, AppPersistence.keys.Default, "Yes");
    }

    public static String getCustom(Context context) {
        return get(context, AppPersistence.keys.Custom, "No");
    }

    private static String get(Context context, Enum key, String unset) {
        String value = AppPreference.getPreference(context, key);
        return value == null ? unset : value;
    }
}
