/*
 * Static String-only helpers that route each call through the shared AppPersistence instance.
 */
package com.rallato.rallato.preference;

import android.content.Context;

public class AppPreference {

    public static void setPreference(Context context, Enum key, String value) {
        AppPersistence.start(context).save(key, value);
    }

    public static String getPreference(Context context, Enum key) {
        // Null when the key is absent; a non-String value under the key throws ClassCastException.
        return (String) AppPersistence.start(context).get(key);
    }

    public static void removePreference(Context context, Enum key) {
        AppPersistence.start(context).remove(key);
    }

}
