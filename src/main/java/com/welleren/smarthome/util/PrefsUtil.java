/*
 * Static helpers that read and write one private SharedPreferences file, reached through UiUtil's
 * application context. Each write first tries a blocking commit and, if commit reports failure,
 * applies the same change again through the same editor, which saves it asynchronously and reports
 * no result. Reads return fixed defaults for missing keys: true for booleans, an empty string for
 * strings and 0 for longs.
 */
package com.welleren.smarthome.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 工具类
 */
public class PrefsUtil {

    /**
     * Every method uses this one file name, so changing it leaves all earlier stored values behind
     * in the old file.
     */
    private final static String PREF_NAME = "shared_config";

    /**
     * 保存boolean值
     *
     * @param key   关键字
     * @param value 值
     */
    public static void putBoolean(String key, boolean value) {
        // commit writes to disk before returning and gives false on failure; the apply fallback
        // only queues the write.
        SharedPreferences sharedPreferences = UiUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (!edit.putBoolean(key, value).commit()) {
            edit.putBoolean(key, value).apply();
        }
    }

    /**
     * 读取boolean值
     *
     * @param key 关键字
     */
    public static boolean getBoolean(String key) {
        SharedPreferences sharedPreferences = UiUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // A missing key reads as true, so a flag counts as on until false is stored explicitly.
        return sharedPreferences.getBoolean(key, true);
    }

    /**
     * 保存字符值
     *
     * @param key   关键字
     * @param value 值
     */
    public static void putString(String key, String value) {
        SharedPreferences sharedPreferences = UiUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Putting a null value acts as removing the key, so a later getString returns the empty
        // default.
        if (!edit.putString(key, value).commit()) {
            edit.putString(key, value).apply();
        }
    }

    /**
     * 读取字符值
     *
     * @param key 关键字
     */
    public static String getString(String key) {
        SharedPreferences sharedPreferences = UiUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // A missing key reads as an empty string, never null, so a stored empty string and a
        // missing key look the same.
        return sharedPreferences.getString(key, "");
    }

    /**
     * 保存long值
     *
     * @param key   关键字
     * @param value 值
     */
    public static void putLong(String key, long value) {
        SharedPreferences sharedPreferences = UiUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        if (!edit.putLong(key, value).commit()) {
            edit.putLong(key, value).apply();
        }
    }

    /**
     * 读取long值
     *
     * @param key 关键字
     */
    public static long getLong(String key) {
        SharedPreferences sharedPreferences = UiUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // A missing key reads as 0, which cannot be told apart from a stored 0.
        return sharedPreferences.getLong(key, 0);
    }


    public static boolean remove(String key){
        boolean committed;
        SharedPreferences sharedPreferences = UiUtil.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // Returns the result of the blocking commit only; when it failed, the removal is retried
        // with apply, yet the method still returns false.
        committed = edit.remove(key).commit();
        if (!committed) {
            edit.remove(key).apply();
        }
        return committed;
    }
}
