/*
 * Wraps SharedPreferences in two lazily created instances: a common one backed by a fixed file
 * name and a user one whose file name is passed in and which is rebuilt when that name changes.
 * Getters return "", 0 or false for empty keys and missing values; setters ignore empty keys and
 * commit synchronously through one editor cached per instance. clearUserInstance drops the user
 * instance, and the next getUserInstance call builds a new one.
 */
package com.sellelor.base.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class PreferenceMgr {
    
    private static final String TAG = PreferenceMgr.class.getSimpleName();

    private static final String COMMON_PREF_NAME = "common_preferences";

    // true if the share preference instance is for user
    private boolean isUserInstance;
    
    private String prefName;

    /**
     * volatile lets the double-checked locking in the getters publish a fully built instance to
     * other threads.
     */
    private static volatile PreferenceMgr commonInstance;

    private static volatile PreferenceMgr userInstance;

    private SharedPreferences.Editor editor;

    private SharedPreferences pref;

    private PreferenceMgr(Context context, String prefName, boolean isForUser) {
        this.isUserInstance = isForUser;
        this.prefName = prefName;
        createPreference(context, prefName);
    }

    /**
     * The context is used only on the first call; later calls return the cached instance whatever
     * context is passed.
     */
    public static PreferenceMgr getInstance(Context context) {

        if (commonInstance == null) {

            // Check for the second time.
            // if commonInstance is null, then create a instance.
            synchronized (PreferenceMgr.class) {
                if (commonInstance == null) {
                    commonInstance = new PreferenceMgr(context, COMMON_PREF_NAME, false);
                }
            }

        }

        return commonInstance;
    }

    private void createPreference(Context context, String prefName) {
        pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        editor = pref.edit();
    }
    
    public SharedPreferences getPref() {
        return pref;
    }
    
    /**
     * The cached user instance is reused only when its file name equals prefName; otherwise a new
     * one replaces it, so alternating two names rebuilds on every switch. String.valueOf turns a
     * null prefName into "null" so the comparison cannot throw.
     */
    public static PreferenceMgr getUserInstance(Context context, String prefName) {
        
        PreferenceMgr instance = userInstance;
        if (instance == null || !String.valueOf(prefName).equals(instance.prefName)) {
            // Check for the second time.
            synchronized (PreferenceMgr.class) {
                // Re-read under the lock because another thread may have stored a matching
                // instance after the first check.
                instance = userInstance;
                if (instance == null || !String.valueOf(prefName).equals(instance.prefName)) {
                    instance = new PreferenceMgr(context, prefName, true);
                    userInstance = instance;
                }
            }
        }

        return instance;
    }
    
    /**
     * 取得一个字符串值
     */
    public String getString(String key) {

        if (TextUtils.isEmpty(key)) {
            return "";
        }

        SharedPreferences pref = getPref();
        if (pref != null)
            return pref.getString(key, "");

        return "";
    }

    private void setStringSet(String key, Set<String> values) {

        if (values != null && values.size() > 0) {
            editor.putStringSet(key, values);
        }
    }
    
    /**
     * 取得一个整数值
     */
    public int getInt(String key) {

        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        SharedPreferences pref = getPref();
        if (pref != null)
            return pref.getInt(key, 0);

        return 0;
    }

    public long getLong(String key) {

        if (TextUtils.isEmpty(key)) {
            return 0;
        }

        SharedPreferences pref = getPref();
        if (pref != null)
            return pref.getLong(key, 0);

        return 0;
    }
    
    /**
     * 取得一个Boolean值
     */
    public boolean getBoolean(String key) {

        if (TextUtils.isEmpty(key)) {
            return false;
        }

        SharedPreferences pref = getPref();
        if (pref != null)
            return pref.getBoolean(key, false);

        return false;
    }

    /**
     * 设置一个字符串值
     */
    public void setString(String key, String value) {

        if (TextUtils.isEmpty(key)) {
            return;
        }
        
        editor.putString(key, value);
        // commit() writes synchronously and returns whether it succeeded; only setString and
        // remove log a failure, the other setters ignore the result.
        boolean isSuc = editor.commit();
        if(!isSuc) {
        	Log.e(TAG, "setString-> set failed!key=" + key);
        }
    }
    
    
    /**
     * 设置一个整数值
     */
    public void setInt(String key, int value) {

        if (TextUtils.isEmpty(key)) {
            return;
        }
        editor.putInt(key, value);
        editor.commit();
    }

    public void setLong(String key, long value) {

        if (TextUtils.isEmpty(key)) {
            return;
        }
        editor.putLong(key, value);
        editor.commit();
    }
    
    /**
     * 设置一个Boolean值
     */
    public void setBoolean(String key, boolean value) {

        if (TextUtils.isEmpty(key)) {
            return;
        }
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * 获取一个set< String >的结果值.
     */
    public Set<String> getStringSet(String key){
        SharedPreferences pref = getPref();
        // A missing key yields a new empty set; unlike the other getters, the key is not checked
        // for emptiness here.
        return pref.getStringSet(key, new HashSet<String>(0));
    }
    
    /**
     * 删除指定key的值
     */
    public void remove(String key) {

        if (TextUtils.isEmpty(key)) {
            return;
        }

        editor.remove(key);

        boolean isSuc = editor.commit();
        if(!isSuc) {
        	Log.e(TAG, "remove-> remove failed!key = "+key);
        }
    }

    public void clear() {
        // Removes every key in this instance's file, not only those written through it.
        editor.clear();
        editor.commit();
    }
    
    /**
     * Clear the static user instance.
     */
    public static synchronized void clearUserInstance() {
        Log.i(TAG, "clearUserInstance");
        // Only the user instance is dropped; the common instance stays cached. Its pref and editor
        // are nulled, so getters that check pref return their defaults to anyone still holding the
        // old object.
        if(userInstance != null) {
            userInstance.pref = null;
            userInstance.editor = null;
            userInstance = null;
        }
    }
    
}
