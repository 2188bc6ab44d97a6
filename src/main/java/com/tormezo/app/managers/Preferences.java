package com.tormezo.app.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The unchecked casts to T in getValue need this suppression.
 */
@SuppressWarnings({"unchecked", "unused"})
public class Preferences {

    /**
     * method for get value from preferences
     * @param context - context
     * @param key - key of preference
     * @param value - default value that need to be returned if there is no such preference, pass like Preferences.getValue(context, "KEY_NAME", 0);
     * @param <T> generic type
     * @return value
     */
    public static <T> T getValue(Context context, String key, T value) {
        // The branch is chosen by the runtime type of the default. getValue(ctx, "KEY", 0) reads
        // via getInt, while 0L reads via getLong. A stored value of another type makes the
        // SharedPreferences getter throw ClassCastException. A null default, or a type such as
        // Double, returns null without reading.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (value instanceof Boolean) {
            return (T) Boolean.valueOf(sp.getBoolean(key, (Boolean)value));
        } else if (value instanceof Float) {
            return (T) Float.valueOf(sp.getFloat(key, (Float) value));
        } else if (value instanceof Integer) {
            return (T) Integer.valueOf(sp.getInt(key, (Integer) value));
        } else if (value instanceof Long) {
            return (T) Long.valueOf(sp.getLong(key, (Long) value));
        } else if (value instanceof String) {
            return (T) sp.getString(key, (String) value);
        }
        return null;
    }

    /**
     * method for set value to preferences
     * @param context - context
     * @param key - key of preference
     * @param value - value of preference to be saved
     * @param <T> generic type
     */
    public static <T> void setValue(Context context, String key, T value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // A null or unsupported value puts nothing, so the key keeps its old value. A null does
        // not remove it.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        }
        // apply updates memory at once and writes to disk in the background, so no write error is
        // reported here.
        editor.apply();
    }

    /**
     * remove certain preference
     * @param context - context
     * @param key - key of preference to remove
     */
    public static void remove(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    /**
     * method for clear all preferences
     * use with care!
     * @param context - context
     */
    public static void clear(Context context) {
        // This removes every key in the default preferences file, including keys written by other
        // code.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
    }
}
