/*
 * Wraps the app's default SharedPreferences in one process-wide instance and offers typed getters
 * and setters over fixed keys. Protected synchronized primitives do the reads and writes, and the
 * public methods add key names and defaults on top, so every access takes the same lock. On top of
 * plain values it stores Facebook permission JSON and filters it to granted entries, records
 * timestamps for the last open and the inbox dot, and keeps one-shot flags that read true once and
 * then stay false.
 */
package com.syrenor.spray.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrenor.spray.util.socialmedia.FacebookPermission;
import com.syrenor.spray.util.socialmedia.SocialProvider;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    private static SettingsManager sInstance;
    private final SharedPreferences mPreferences;

    /**
     * Creates the instance lazily under a lock on the class, so concurrent first calls build only
     * one. It keeps the application context rather than the caller's, so an Activity passed here
     * is not retained. Later calls ignore the argument.
     */
    public static final SettingsManager getInstance(Context context) {
        synchronized (SettingsManager.class) {
            if (sInstance == null) {
                sInstance = new SettingsManager(context.getApplicationContext());
            }
        }
        return sInstance;
    }

    private SettingsManager(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected synchronized String getStringSetting(String key, String defaultValue) {
        return this.mPreferences.getString(key, defaultValue);
    }

    protected synchronized void setStringSetting(String key, String value) {
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read made right after this call already sees the new value.
        editor.apply();
    }

    protected synchronized void setIntSetting(String key, int value) {
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    protected synchronized int getIntSetting(String key, int defaultValue) {
        return this.mPreferences.getInt(key, defaultValue);
    }

    protected synchronized boolean getBooleanSetting(String key, boolean defaultValue) {
        return this.mPreferences.getBoolean(key, defaultValue);
    }

    protected synchronized long getLongSetting(String key, long defaultValue) {
        return this.mPreferences.getLong(key, defaultValue);
    }

    protected synchronized void setBooleanSetting(String key, boolean value) {
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected synchronized void setLongSetting(String key, long value) {
        SharedPreferences.Editor editor = this.mPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Missing keys read as false here and as 0 in getIntegerSetting, so a stored false or 0 cannot
     * be told apart from a key that was never set.
     */
    public boolean getBoolSetting(String key) {
        return getBooleanSetting(key, false);
    }

    public void setBoolSetting(String key, boolean val) {
        setBooleanSetting(key, val);
    }

    public int getIntegerSetting(String key) {
        return getIntSetting(key, 0);
    }

    public int getIntegerSettingWithDefault(String param, int defVal) {
        return getIntSetting(param, defVal);
    }

    public void setIntegerSetting(String key, int val) {
        setIntSetting(key, val);
    }

    public int getKeyboardHeight() {
        return getIntegerSetting("key_spray_keyboard_height");
    }

    public void setKeyboardHeight(int height) {
        setIntegerSetting("key_spray_keyboard_height", height);
    }

    public void saveFacebookPermissions(String permissions) {
        setStringSetting("key_facebook_permissions", permissions);
    }

    /**
     * Returns null when nothing was saved, when the saved text is not a JSON object holding an
     * array under SocialProvider.FACEBOOK_JSON_DATA, or when Gson yields null. Otherwise it
     * returns a new list of only the entries whose status is "granted". For example, an array with
     * one granted and one declined entry gives a list of one, and an array with none granted gives
     * an empty list rather than null.
     */
    public List<FacebookPermission> getActiveFacebookPermissions() {
        List<FacebookPermission> facebookPermissionList = null;
        String facebookJSONDataToParse = getStringSetting("key_facebook_permissions", null);

        if (facebookJSONDataToParse != null) {
            JSONObject json;
            JSONArray data;

            // get FB data JSON
            try {
                json = new JSONObject(facebookJSONDataToParse);
                data = json.getJSONArray(SocialProvider.FACEBOOK_JSON_DATA);
                if (data == null) return facebookPermissionList;
            } catch (JSONException ex) {
                ex.printStackTrace();
                return facebookPermissionList;
            }

            // deserialize JSON
            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<FacebookPermission>>() {
            }.getType();
            // The anonymous TypeToken subclass keeps the generic element type for Gson, and the
            // array is handed over as plain JSON text through toString.
            List<FacebookPermission> response = gson.fromJson(data.toString(), type);

            // get only accepted permissions
            if (response != null) {
                facebookPermissionList = new ArrayList<>();
                for (FacebookPermission facebookPermission : response) {
                    if (facebookPermission.getStatus().equals("granted"))
                        facebookPermissionList.add(facebookPermission);
                }
            }
        }

        return facebookPermissionList;
    }

    public void logNewOpen() {
        // Stores the current time in epoch milliseconds; getLastAppOpen returns 0 until this has
        // run once.
        setLongSetting("key_last_open", (Calendar.getInstance()).getTimeInMillis());
    }

    public long getLastAppOpen() {
        return getLongSetting("key_last_open", 0);
    }

    public boolean isAppNewVersionRunForTheFirstTime() {
        return getBooleanThatChangedStateItselfInFirstUse("key_tutorial_private");
    }

    public boolean isItFirstSpray() {
        return getBooleanThatChangedStateItselfInFirstUse("key_first_spray");
    }

    /**
     * A missing key defaults to true, so the first call returns true and stores false, and every
     * later call returns false until the preferences are cleared. Calling this only to peek at the
     * flag uses up its single true.
     */
    private boolean getBooleanThatChangedStateItselfInFirstUse(String key) {
        boolean value = getBooleanSetting(key, true);
        if (value) {
            setBooleanSetting(key, false);
        }
        return value;
    }

    public void setNewDateForInboxDot(long updateTime) {
        setLongSetting("key_inbox_dot_disappear", updateTime);
    }

    public long getDateForLastInboxDot() {
        return getLongSetting("key_inbox_dot_disappear", 0);
    }
}
