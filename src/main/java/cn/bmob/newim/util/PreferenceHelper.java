/*
 * Keeps one PreferenceHelper per preferences file name, each wrapping a private SharedPreferences
 * opened from BmobIM.appContext, which must be set before the first getInstance. Every write uses
 * apply, so it is saved in the background and getInstance's cache is not synchronized.
 */
package cn.bmob.newim.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.bmob.newim.BmobIM;

import java.util.HashMap;

public class PreferenceHelper {

    private SharedPreferences sp;
    /**
     * Keyed by file name; asking again for the same name returns the same helper.
     */
    private static HashMap<String, PreferenceHelper> daoMap = new HashMap<String, PreferenceHelper>();

    public static PreferenceHelper getInstance(String name) {
        PreferenceHelper dao = daoMap.get(name);
        if (dao == null) {
            dao = new PreferenceHelper(BmobIM.appContext, name);
            daoMap.put(name, dao);
        }
        return dao;
    }

    private PreferenceHelper(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void saveValue(String key, String value) {
        remove(key);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void saveValue(String key, long value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(key);
        editor.apply();
    }

    public String getStringValue(String key) {
        // A missing key reads as "" here and as 0 in getLongValue, so a stored empty string or
        // zero looks the same as no value.
        return sp.getString(key, "");
    }

    public long getLongValue(String key) {
        return sp.getLong(key, 0);
    }
}
