/*
 * Stores single int, long, float, boolean and String values by key in a private SharedPreferences
 * file kept apart from the default preferences. Every call fetches that file through the Context
 * from MyETraining.getInstance(). While that Context is null, writes are dropped and reads return
 * 0, false or null. Writes use apply(), so reads see them at once while the disk write happens in
 * the background.
 */
package com.torritix.myetraining.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torritix.myetraining.MyETraining;

public enum TemporaryKeyStore {
    INSTANCE;
    private static final String SHARED_PREFERENCES_NAME = "temporaryKeyStore";

    public static TemporaryKeyStore getInstance() {
        return TemporaryKeyStore.INSTANCE;
    }

    /**
     * The overload is chosen by the argument's static type: 5 is stored as an int and 5L as a
     * long. Each must be read back with the matching getter, as SharedPreferences throws
     * ClassCastException on a type mismatch.
     */
    public void setValueForKey(int value, String key) {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public void setValueForKey(long value, String key) {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }

    public void setValueForKey(float value, String key) {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().putFloat(key, value).apply();
        }
    }

    public void setValueForKey(boolean value, String key) {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public void setValueForKey(String value, String key) {
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * An absent key also gives 0, so a stored 0 and a missing key look the same.
     */
    public int getIntValueForKey(String key) {
        SharedPreferences sp = getPrefs();
        return sp == null ? 0
                : sp.getInt(key, 0);
    }

    public long getLongValueForKey(String key) {
        SharedPreferences sp = getPrefs();
        return sp == null ? 0 : sp.getLong(key, 0);
    }

    public float getFloat(String key) {
        SharedPreferences sp = getPrefs();
        return sp == null ? 0 : sp.getFloat(key, 0);
    }

    public boolean getBooleanValueForKey(String key) {
        SharedPreferences sp = getPrefs();
        return sp == null ? false : sp.getBoolean(key, false);
    }

    public String getStringValueForKey(String key) {
        SharedPreferences sp = getPrefs();
        return sp == null ? null : sp.getString(key, null);
    }

    public void removeValueForKey(String key) {
        SharedPreferences sp = getPrefs();
        if (sp == null) {
            return;
        }
        sp.edit().remove(key).apply();
    }


    private SharedPreferences getPrefs() {
        Context ctx = MyETraining.getInstance();
        return ctx == null ? null : ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

}
