/*
 * Lazily created single wrapper over one private SharedPreferences file, using enum constant names
 * as keys. start builds the instance on its first call and returns that same one afterwards, so
 * any context passed later is ignored. Writes go through apply, so they reach disk in the
 * background.
 */
package com.rallato.rallato.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallato.rallato.R;

public class AppPersistence {

    private SharedPreferences sharedPreferences;
    private static AppPersistence mAppPersistence;

    public static AppPersistence start(Context context) {
        if (mAppPersistence == null) {
            mAppPersistence = new AppPersistence(context);
        }
        return mAppPersistence;
    }

    private AppPersistence(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.prefrence_file_name), Context.MODE_PRIVATE);
    }

    public Object get(Enum key) {
        // Returns whatever type was stored, or null when the key is absent; callers cast the
        // result themselves.
        return sharedPreferences.getAll().get(key.toString());

    }

    void save(Enum key, Object value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Only Integer, String, Float, Long and Boolean are written; any other value, null
        // included, stores nothing, though apply still runs.
        if (value instanceof Integer) {
            editor.putInt(key.toString(), (Integer) value);
        } else if (value instanceof String) {
            editor.putString(key.toString(), String.valueOf(value));
        } else if (value instanceof Float) {
            editor.putFloat(key.toString(), (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key.toString(), (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key.toString(), (Boolean) value);
        }
        editor.apply();
    }

    void remove(Enum key) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(key.toString());
        editor.apply();
    }

    public void removeAll() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }

    public enum keys {
        Sound,
        Default,
        Custom;
    }
}
