/*
 * Keeps the dynamic emoji packages parsed from bundled assets and answers lookups on them. init
 * parses them on a background thread and publishes the list on the main thread. Until that
 * finishes, every lookup finds nothing and the description falls back to a generic label. Lookups
 * scan packages and items in order and copy package data onto the item they return.
 */
package com.sellelor.uc.biz.emojis;

import android.content.Context;
import android.os.AsyncTask;

import com.sellelor.uc.R;
import com.sellelor.uc.base.util.DeviceUtil;
import com.sellelor.uc.base.util.StringUtil;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DynamicEmojiManager {
    private static final String TAG = "DynamicEmojiManager";
    private List<EmojiPackage> localPackages;
    private static DynamicEmojiManager instance;
    private String baseUrl;

    private DynamicEmojiManager() {
    }

    /**
     * Created lazily on the first call and reused after that.
     */
    public static DynamicEmojiManager getInstance() {
        if (instance == null) {
            instance = new DynamicEmojiManager();
        }
        return instance;
    }

    class AssertsEmojiLoaderTask extends AsyncTask<Integer, Void, Object> {
        private Context ctx;

        public AssertsEmojiLoaderTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Object doInBackground(Integer... params) {
            return DynamicEmojiParser.parseAssertsEmojis(ctx);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and replaces the whole list, so a second init swaps in a
            // fresh parse.
            localPackages = (List<EmojiPackage>) result;
        }
    }

    // Executor
    public static Executor EMOTION_THREAD_POOL = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10000));

    /**
     * The pool has no core threads and at most one thread, so tasks run one after another and the
     * thread ends after 10 seconds idle. Up to 10000 tasks can wait in the queue.
     */
    public void init(Context ctx) {
        AssertsEmojiLoaderTask task = new AssertsEmojiLoaderTask(ctx);
        task.executeOnExecutor(EMOTION_THREAD_POOL);
    }

    public List<EmojiPackage> getAssertsPackages() {
        return localPackages;
    }

    public EmojiItem getDynamicEmojiItem(String packageId, String emIndex) {
        List<EmojiPackage> packages = getAssertsPackages();
        if (packages == null) {
            return null;
        }

        // The first package with this id whose items contain emIndex wins. A matching package with
        // null items is skipped and the search goes on.
        for (int i = 0; i < packages.size(); i++) {
            EmojiPackage entity = packages.get(i);
            if (StringUtil.equal(entity.packageId, packageId)) {
                if (entity.items == null) {
                    continue;
                }

                for (int j = 0; j < entity.items.size(); j++) {
                    EmojiItem item = entity.items.get(j);
                    if (StringUtil.equal(item.emIndex, emIndex)) {
                        // Sets the flag on the shared item object, so later readers of the package
                        // list see the change.
                        item.isAsserts = entity.isAsserts;
                        return item;
                    }
                }
            }
        }

        return null;
    }

    public void setBaseUrl(String url) {
        this.baseUrl = url;
    }

    public String getDynamicEmojiDownloadUrl(String packageId, String emIndex) {
        // Base B, package 7 and index 3 give B/7/3. With no base URL the result is an empty
        // string, not null.
        if (StringUtil.isEmpty(baseUrl)) {
            return "";
        } else {
            return baseUrl + "/" + packageId + "/" + emIndex;
        }
    }

    public String getDynamicEmojiDes(Context ctx, String packageId, String emIndex) {
        EmojiItem item = getDynamicEmojiItem(packageId, emIndex);
        if (item != null) {
            // Uses the English description when DeviceUtil.isEn reports English and the Chinese
            // one otherwise, wrapped in square brackets.
            return  "[" + (DeviceUtil.isEn(ctx) ? item.des_en : item.des_ch) + "]";
        } else {
            return "[" + ctx.getString(R.string.dynamic_emoji) + "]";
        }
    }

    public EmojiItem searchByDes(Context ctx, String des) {
        if (StringUtil.isEmpty(des)) {
            return null;
        }

        List<EmojiPackage> packages = getAssertsPackages();
        if (packages == null) {
            return null;
        }

        for (int i = 0; i < packages.size(); i++) {
            EmojiPackage entity = packages.get(i);
            if (entity.items == null) {
                continue;
            }

            for (int j = 0; j < entity.items.size(); j++) {
                EmojiItem item = entity.items.get(j);
                // Matches the text against either description, ignoring case. The first hit in
                // package order is returned with its package id and flag filled in.
                if ((item.des_en != null && des.compareToIgnoreCase(item.des_en) == 0) || (item.des_ch != null && des.compareToIgnoreCase(item.des_ch) == 0)) {
                    item.isAsserts = entity.isAsserts;
                    item.packageID = entity.packageId;
                    return item;
                }
            }
        }
        return null;
    }
}
