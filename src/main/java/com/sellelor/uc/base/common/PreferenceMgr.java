/*
 * Wraps Android SharedPreferences behind two lazily created singletons with typed getters and
 * setters. The common instance uses the app's default preferences; the user instance opens a file
 * whose name comes from the global param "global_user_prefname", or else from the last logged-in
 * account stored in the common instance. Getters return "", 0 or false for an empty key or missing
 * store. Setters commit synchronously. clearUserInstance drops the user singleton so the next
 * getUserInstance opens the file of the account current at that time.
 */
package com.sellelor.uc.base.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sellelor.uc.MyApplication;
import com.sellelor.uc.base.log.LogUtil;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.VerifyUtil;
import com.sellelor.uc.biz.settings.UserInfo;

import java.util.ArrayList;

public class PreferenceMgr
{

    private static final String TAG = PreferenceMgr.class.getSimpleName();

    private static final String SEPARATE_STR = "#";
    public static final String CALL_PHONE_NUM_LIST = "call_phone_num_list";

    /**
     * Both fields are volatile so the double-checked locking in the getters publishes a fully
     * built instance.
     */
    private static volatile PreferenceMgr commonInstance;
    private static volatile PreferenceMgr userInstance;

    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    /**
     * Chosen once in the factory method before createPreference, and decides which file pref and
     * editor point at.
     */
    private boolean isUserInstance = false;

    private PreferenceMgr()
    {

    }

    public static PreferenceMgr getInstance()
    {
        if (commonInstance == null)
        {
            synchronized (PreferenceMgr.class)
            {
                if (commonInstance == null)
                {
                    // The instance is fully set up in a local variable before it is published, so
                    // other threads never see it without pref and editor.
                    PreferenceMgr instance = new PreferenceMgr();
                    instance.isUserInstance = false;
                    instance.createPreference();
                    commonInstance = instance;
                }
            }
        }

        return commonInstance;
    }

    private void createPreference()
    {
        if (isUserInstance)
        {
            // The global param is used when a user is logged in; an empty value falls back to the
            // pref name derived from the last login account.
            String userPrefName = MyApplication.getInstance().getGlobalParams().getAsString("global_user_prefname");
            if (TextUtils.isEmpty(userPrefName))
            {
                // getLastUserKey reads the common instance, so opening user preferences also
                // creates the common singleton if needed.
                userPrefName = UserInfo.getUserPrefName(getLastUserKey());
                LogUtil.w(TAG, "getUserInstance->user not login, will use lastUserPref:%s", userPrefName);
            }
            pref = MyApplication.getInstance().getSharedPreferences(userPrefName, Context.MODE_PRIVATE);
            editor = pref.edit();
        }
        else
        {
            pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
            editor = pref.edit();
        }
    }

    public SharedPreferences getPref()
    {
        // Retries creation lazily; it may still return null, which each getter below checks before
        // reading.
        if (pref == null)
        {
            createPreference();
            if (pref == null)
            {
                LogUtil.w(TAG, "getPref-> create fail");
            }
        }
        return pref;
    }

    public static PreferenceMgr getUserInstance()
    {
        // Reading the volatile field into a local once means the fast path does a single volatile
        // read.
        PreferenceMgr instance = userInstance;
        if (instance == null)
        {
            synchronized (PreferenceMgr.class)
            {
                instance = userInstance;
                if (instance == null)
                {
                    instance = new PreferenceMgr();
                    instance.isUserInstance = true;
                    instance.createPreference();
                    userInstance = instance;
                }
            }
        }

        return instance;
    }

    public static String getLastUserKey()
    {
        // An empty stored account, as written by init, is still passed to generateUserKey.
        String lastUserAcount = getInstance().getStringConfigValue("last_login_user_account");
        return UserInfo.generateUserKey(lastUserAcount);
    }

    public String getStringConfigValue(String key)
    {
        if (TextUtils.isEmpty(key) || getPref() == null)
        {
            // An empty key or missing store yields the type's default, which callers cannot tell
            // apart from a stored "", 0 or false.
            return "";
        }

        return getPref().getString(key, "");
    }

    public int getIntConfigValue(String key)
    {
        if (TextUtils.isEmpty(key) || getPref() == null)
        {
            return 0;
        }

        return getPref().getInt(key, 0);
    }

    public long getLongConfigValue(String key)
    {
        if (TextUtils.isEmpty(key) || getPref() == null)
        {
            return 0;
        }

        return getPref().getLong(key, 0);
    }

    public boolean getBooleanConfigValue(String key)
    {
        if (TextUtils.isEmpty(key) || getPref() == null)
        {
            return false;
        }

        return getPref().getBoolean(key, false);
    }

    public void setStringConfigValue(String key, String value)
    {
        if (TextUtils.isEmpty(key) || getEditor() == null)
        {
            return;
        }

        editor.putString(key, value);
        // commit writes synchronously and reports success; only this setter and removeConfigValue
        // log a failed commit.
        boolean result = editor.commit();
        if (!result)
        {
            LogUtil.e(TAG, "setStringConfigValue-> getStringConfigValue failed!key=%s", key);
        }
    }

    public void setIntConfigValue(String key, int value)
    {
        if (TextUtils.isEmpty(key) || getEditor() == null)
        {
            return;
        }

        editor.putInt(key, value);
        editor.commit();
    }

    public void setLongConfigValue(String key, long value)
    {
        if (TextUtils.isEmpty(key) || getEditor() == null)
        {
            return;
        }

        editor.putLong(key, value);
        editor.commit();
    }

    public void setBooleanConfigValue(String key, boolean value)
    {
        if (TextUtils.isEmpty(key) || getEditor() == null)
        {
            return;
        }

        editor.putBoolean(key, value);
        editor.commit();
    }

    public ArrayList<String> getStringArrayList(String key)
    {
        String arrayStr = getPref().getString(key, "");
        ArrayList<String> numbers = new ArrayList<String>();
        // Values are stored joined by "#" with a trailing "#", e.g. ["a","b"] is saved as "a#b#"
        // and reads back as ["a","b"]; empty pieces are dropped, and an element that contains "#"
        // reads back as two.
        if (!arrayStr.isEmpty())
        {
            String[] arrayStrings = arrayStr.split(SEPARATE_STR);
            for (String str : arrayStrings)
            {
                if (!str.isEmpty())
                {
                    numbers.add(str);
                }
            }
        }

        return numbers;
    }

    public void putStringArrayList(String key, ArrayList<String> values)
    {
        String arrayStr = "";
        // A null or empty list writes nothing, so the previously stored value stays in place.
        if (!VerifyUtil.isNullOrEmpty(values) && getEditor() != null)
        {
            for (String str : values)
            {
                arrayStr += str;
                arrayStr += SEPARATE_STR;
            }
            editor.putString(key, arrayStr);
            editor.commit();
        }
    }

    public void init()
    {
        // Writes first-run defaults and wipes the saved login account, password and time in one
        // commit; it uses editor directly, so it needs an instance whose editor is already set.
        editor.putBoolean("first_start_app", true);
        editor.putBoolean("first_login_app", true);

        editor.putBoolean("last_quit_by_crash", false);
        editor.putString("last_login_user_account", "");
        editor.putString("last_login_user_pwd", "");
        editor.putLong("last_manual_login_time", 0);

        // String.valueOf(1.0) stores the text "1.0".
        editor.putString("interface_version", String.valueOf(1.0));
        editor.putInt("message_version", 0);
        editor.putInt("socket_timeout_seconds", 10);
        editor.putInt("client_version", DeviceUtil.getClientVersionCode());

        editor.putString("uc_current_env_key", Constants.UC_CURRENT_ENV_SERVER);
        editor.commit();
    }

    public void removeConfigValue(String key)
    {
        if (TextUtils.isEmpty(key) || getEditor() == null)
        {
            return;
        }

        editor.remove(key);
        boolean result = editor.commit();
        if (!result)
        {
            LogUtil.e(TAG, "removeConfigValue-> remove failed!key = %s", key);
        }
    }

    private SharedPreferences.Editor getEditor()
    {
        // When the editor is missing it is rebuilt on the matching singleton field, chosen by
        // isUserInstance.
        if (editor == null)
        {
            if (isUserInstance)
            {
                String userPrefName = MyApplication.getInstance().getGlobalParams().getAsString("global_user_prefname");
                if (TextUtils.isEmpty(userPrefName))
                {
                    userPrefName = UserInfo.getUserPrefName(getLastUserKey());
                    LogUtil.w(TAG, "getUserInstance->user not login, will use lastUserPref:%s", userPrefName);
                }
                userInstance.pref = MyApplication.getInstance().getSharedPreferences(userPrefName, Context.MODE_PRIVATE);
                userInstance.editor = userInstance.pref.edit();
            }
            else
            {
                commonInstance.pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
                commonInstance.editor = commonInstance.pref.edit();
            }
        }

        return editor;
    }

    public void clear()
    {
        // Removes every key from this instance's file only; the other singleton's file is
        // untouched.
        if (editor != null)
        {
            editor.clear();
            editor.commit();
        }
    }

    public static synchronized void clearUserInstance()
    {
        LogUtil.i(TAG, "clearUserInstance");
        // Only the reference is dropped; the old file keeps its data, and the next getUserInstance
        // builds a new instance that re-reads the pref name.
        userInstance = null;
    }
}
