/*
 * Keeps the emoji packages parsed from assets and answers lookups by package id and emoji index,
 * or by description. init starts parsing on a shared executor with zero core threads, at most one
 * worker and a 10000-slot queue, so loads run one at a time. Until the result is delivered on the
 * main thread, the package list is null and every lookup returns null or the generic description.
 * It also builds download addresses from the base URL given to setBaseUrl.
 */
package com.sellelor.library.im.dyemoji;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.base.local.DeviceUtil;
import com.sellelor.base.util.StrUtil;
import com.sellelor.library.im.R;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DynamicEmojiManager {
    private static final String TAG = "DynamicEmojiManager";

    private static DynamicEmojiManager instance;
    private List<EmojiPackage> localPackages;
    private String baseUrl;

    // 表情线程池
    public static Executor EMOTION_THREAD_POOL = new ThreadPoolExecutor(
            0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10000));

    private DynamicEmojiManager() {
    }

    /**
     * Created on the first call and shared by all later calls.
     */
    public static DynamicEmojiManager getInstance() {
        if (instance == null) {
            instance = new DynamicEmojiManager();
        }

        return instance;
    }

    public void init(Context ctx) {
        // Returns at once; packages become visible only after the background parse finishes and
        // onPostExecute runs.
        new AssertsEmojiLoaderTask(ctx).executeOnExecutor(EMOTION_THREAD_POOL);
    }

    public List<EmojiPackage> getAssertsPackages() {
        return localPackages;
    }

    class AssertsEmojiLoaderTask extends AsyncTask<Integer, Void, Object> {
        private Context context;

        public AssertsEmojiLoaderTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected Object doInBackground(Integer... params) {
            return DynamicEmojiParser.parseAssertsEmojis(context);
        }

        @Override
        protected void onPostExecute(Object packages) {
            // Runs on the main thread and replaces the whole list in one assignment; callers that
            // read earlier see null.
            localPackages = (List<EmojiPackage>) packages;
        }
    }

    public EmojiItem getDynamicEmojiItem(String packageId, String emIndex) {
        EmojiItem item = null;
        List<EmojiPackage> pkgs = getAssertsPackages();
        if (pkgs == null) {
            return item;
        }

        // Matches the package id first, then scans only that package's items for emIndex. On a hit
        // it copies the package's isAsserts onto the shared item object. When no package or item
        // matches, the method ends with null.
        for (int i = 0; i < pkgs.size(); i++) {
            EmojiPackage pkg = pkgs.get(i);
            if (!StrUtil.equal(pkg.packageId, packageId)) {
                continue;
            }

            if (pkg.items == null) {
                continue;
            }

            for (int j = 0; j < pkg.items.size(); j++) {
                item = pkg.items.get(j);
                if (StrUtil.equal(item.emIndex, emIndex)) {
                    item.isAsserts = pkg.isAsserts;
                    return item;
                }
            }
        }
        item = null;
        return item;
    }

    public void setBaseUrl(String url) {
        baseUrl = url;
    }

    public String getDynamicEmojiDownloadUrl(String packageId, String emIndex) {
        // Without a base URL it returns an empty string. Otherwise it joins the parts with
        // slashes; for example, base "b", package "p1" and index "e3" give "b/p1/e3".
        if (StrUtil.isEmpty(baseUrl)) {
            return "";
        }
        return baseUrl + "/" + packageId + "/" + emIndex;
    }

    public String getDynamicEmojiDes(Context ctx, String packageId, String emIndex) {
        EmojiItem item = getDynamicEmojiItem(packageId, emIndex);
        if (item != null) {
            // Picks the English or Chinese description by device language and wraps it in
            // brackets, so "smile" becomes "[smile]". An unknown emoji gets the bracketed generic
            // string resource instead.
            return "[" + (DeviceUtil.isEn(ctx) ? item.des_en : item.des_ch) + "]";
        }
        return "[" + ctx.getString(R.string.chat_dynamic_emoji_desc) + "]";
    }

    public EmojiItem searchByDes(Context ctx, String des) {
        if (StrUtil.isEmpty(des)) {
            return null;
        }
        EmojiItem item = null;
        List<EmojiPackage> pkgs = getAssertsPackages();
        if (pkgs == null) {
            return item;
        }

        for (int i = 0; i < pkgs.size(); i++) {
            EmojiPackage pkg = pkgs.get(i);
            if (pkg.items == null) {
                continue;
            }

            for (int j = 0; j < pkg.items.size(); j++) {
                item = pkg.items.get(j);
                // Compares case-insensitively against either description, across all packages in
                // list order. The first match wins and gets its package id and isAsserts copied
                // onto it.
                if ((item.des_en != null && des.compareToIgnoreCase(item.des_en) == 0)
                        || (item.des_ch != null && des.compareToIgnoreCase(item.des_ch) == 0)) {
                    item.isAsserts = pkg.isAsserts;
                    item.packageID = pkg.packageId;
                    return item;
                }
            }
        }
        item = null;
        return item;
    }
}
