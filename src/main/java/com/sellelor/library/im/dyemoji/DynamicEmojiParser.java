/*
 * Builds the emoji package list from app assets. emoji/config.json is a JSON array of package id
 * strings, and each id names a folder whose config.json is an array of objects with "file",
 * "des_zh" and "des_en". Each "file" value becomes an item's emIndex, which fixes its preview and
 * GIF asset paths. Errors are logged rather than thrown, so callers get a possibly partial or
 * empty result, never an exception.
 */
package com.sellelor.library.im.dyemoji;

import android.content.Context;
import android.content.res.AssetManager;

import com.sellelor.base.log.LogUtil;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@NBSInstrumented
public class DynamicEmojiParser {
    private static final String TAG = "DynamicEmojiParser";

    public static List<EmojiPackage> parseAssertsEmojis(Context ctx) {
        List<EmojiPackage> packages = new ArrayList<>();
        // A null context or asset manager yields an empty list, not null.
        if (ctx == null) {
            LogUtil.e(TAG, "parseLocalEmojis param error");
            return packages;
        }

        AssetManager assmgr = ctx.getAssets();
        if (assmgr == null) {
            LogUtil.e(TAG, "parseLocalEmojis getAssets error");
            return packages;
        }

        InputStreamReader isr = null;
        BufferedReader bf = null;
        try {
            String packageIds = "emoji/config.json";
            InputStream jsonstream = assmgr.open(packageIds);
            isr = new InputStreamReader(jsonstream);
            StringBuilder stringBuilder = new StringBuilder();
            bf = new BufferedReader(isr);
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }

            String content = stringBuilder.toString();
            JSONArray jsArray = NBSJSONArrayInstrumentation.init(content);
            final int len = jsArray.length();
            // A package that fails to load comes back null and is skipped. An exception in this
            // loop, such as from a non-string entry, ends the loop but keeps the packages already
            // added.
            for (int i = 0; i < len; i++) {
                String packageid = jsArray.getString(i);
                EmojiPackage pkg = parseAssertsEmojiPackage(assmgr, packageid);
                if (pkg != null) {
                    packages.add(pkg);
                }
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "parseLocalEmojis Exception:" + ex.getMessage());
        } finally {
            try {
                // Closing the buffered reader also closes the reader and asset stream beneath it.
                // The separate isr close covers a failure that happens before bf exists.
                if (bf != null) {
                    bf.close();
                }
                if (isr != null) {
                    isr.close();
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "parseLocalEmojis close Exception:" + ex.getMessage());
            }
        }

        return packages;
    }

    public static EmojiPackage parseAssertsEmojiPackage(AssetManager assmgr, String packageid) {
        EmojiPackage pkg = null;
        InputStreamReader isr = null;
        try {
            String path = "emoji/" + packageid + "/config.json";
            InputStream jsonstream = assmgr.open(path);
            isr = new InputStreamReader(jsonstream);
            // If parsePackageConfig returns null, setting isAsserts throws. That exception is
            // caught and logged, and null is returned so the caller skips this package.
            pkg = parsePackageConfig(isr, packageid);
            // Marks the package as coming from assets; the manager's lookups copy this flag onto
            // the items they return.
            pkg.isAsserts = true;
        } catch (Exception ex) {
            LogUtil.e(TAG, "parseLocalEmojis Exception:" + ex.getMessage());
        } finally {
            try {
                if (isr != null) {
                    isr.close();
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "parseLocalEmojis close Exception:" + ex.getMessage());
            }
        }

        return pkg;
    }

    public static EmojiPackage parsePackageConfig(InputStreamReader isr, String packageid) {
        EmojiPackage pkg = null;

        // The reader is not closed here; parseAssertsEmojiPackage closes it after this returns.
        try {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bf = new BufferedReader(isr);
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }

            String content = stringBuilder.toString();
            JSONArray jsArray = NBSJSONArrayInstrumentation.init(content);

            // The package is created only after the array parses, so malformed JSON returns null.
            // A bad item later, such as one missing "des_en", stops the loop and returns the
            // package with the items read before it.
            pkg = new EmojiPackage();
            pkg.packageId = packageid;
            // Logo path is emoji/<id>/main.png.
            pkg.logo = "emoji/" + packageid + "/main.png";
            pkg.items = new ArrayList<>();

            final int len = jsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject jsobj = jsArray.getJSONObject(i);
                EmojiItem item = new EmojiItem();
                item.emIndex = jsobj.getString("file");
                item.des_ch = jsobj.getString("des_zh");
                item.des_en = jsobj.getString("des_en");
                // For example, id "p1" and file "e3" give the preview emoji/p1/e3.png and the
                // animation emoji/p1/e3.gif.
                item.previewPath = "emoji/" + packageid + "/" + item.emIndex + ".png";
                item.path = "emoji/" + packageid + "/" + item.emIndex + ".gif";
                pkg.items.add(item);
            }

        } catch (Exception ex) {
            LogUtil.e(TAG, "parseLocalEmojis Exception:" + ex.getMessage());
        }

        return pkg;
    }

}
