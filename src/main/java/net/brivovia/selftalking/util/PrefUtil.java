/*
 * Reads and writes values in the app's default SharedPreferences through one cached preferences
 * object and one shared editor, both created on first use by getInstance. All methods are
 * synchronized on the class. Getters fall back to "", 0, 0f, 0L or false when a key is missing or
 * holds another type, and every setter commits synchronously before returning.
 */
package net.brivovia.selftalking.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefUtil {
    public static SharedPreferences shPref;
    public static SharedPreferences.Editor editor;

    /**
     * Runs only while either field is null, so the Context of the first call decides which
     * preferences are used and later contexts are ignored.
     */
    public static synchronized void getInstance(Context context) {
        if (shPref == null || editor == null) {
            shPref = PreferenceManager.getDefaultSharedPreferences(context);
            editor = shPref.edit();
        }
    }


    public static synchronized String getString(Context context, String key) {
        String value = "";
        try {
            getInstance(context);

            // A key stored under another type, such as an int, throws ClassCastException here and
            // the empty default is returned instead.
            value = shPref.getString(key, "");
        } catch (ClassCastException cc) {
        }

        return value;
    }

    public static synchronized int getInt(Context context, String key) {
        int value = 0;

        try {
            getInstance(context);

            value = shPref.getInt(key, 0);
        } catch (ClassCastException cc) {
        }

        return value;
    }

    public static synchronized Float getFloat(Context context, String key) {
        Float value = 0f;
        try {
            getInstance(context);
            value = shPref.getFloat(key, 0);
        } catch (ClassCastException cc) {
        }

        return value;
    }

    public static synchronized Long getLong(Context context, String key) {
        Long value = 0l;
        try {
            getInstance(context);
            value = shPref.getLong(key, 0l);
        } catch (ClassCastException cc) {
        }

        return value;
    }

    public static synchronized Boolean getBool(Context context, String key) {
        Boolean value = Boolean.valueOf(false);
        try {
            getInstance(context);
            value = shPref.getBoolean(key, false);
        } catch (ClassCastException cc) {
        }

        return value;
    }


    public static synchronized void setString(Context context,String key, String value){
        getInstance(context);

        editor.putString(key, value);
        // commit writes to disk before returning, so a value read right after is already stored;
        // on the main thread this blocks.
        editor.commit();
    }

    public static synchronized void setInt(Context context,String key, int value){

        getInstance(context);
        editor.putInt(key, value);
        editor.commit();
    }

    public static synchronized void setFloat(Context context,String key, Float value){

        getInstance(context);
        editor.putFloat(key, value);
        editor.commit();
    }

    public static synchronized void setLong(Context context,String key, Long value){

        getInstance(context);
        editor.putLong(key, value);
        editor.commit();
    }

    public static synchronized void setBool(Context context,String key, boolean value){
        getInstance(context);
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static synchronized void removeValue(Context context, final String mKey){
        getInstance(context);
        // Goes through the shared editor, so any changes put on it but not yet committed are
        // written as well.
        editor.remove(mKey).commit();
    }

    public static synchronized void clearAllPreferences(Context context, final String mKey){
        getInstance(context);
        // Uses a fresh editor rather than the shared one and removes every key in the default
        // preferences.
        shPref.edit().clear().commit();
    }

}
