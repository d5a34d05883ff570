/*
 * Builds the list of built-in emoji packages from the app's assets. parseAssertsEmojis reads
 * emoji/config.json as a JSON array of package ids. For each id, parseAssertsEmojiPackage opens
 * emoji/<id>/config.json and hands the reader to parsePackageConfig, which turns each entry into
 * an EmojiItem whose asset paths come from the id and the entry's file name. Failures are logged
 * and swallowed, so callers get an empty list, a shorter list or null instead of an exception.
 */
package com.sellelor.uc.biz.emojis;

import android.content.Context;
import android.content.res.AssetManager;

import com.sellelor.uc.base.log.LogUtil;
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

    /**
     * Never returns null: a null context, a missing AssetManager or an unreadable top config all
     * yield the list built so far, which may be empty.
     */
    public static List<EmojiPackage> parseAssertsEmojis(Context context){

        StringBuilder stringBuilder;
        BufferedReader bf = null;
        InputStreamReader isr = null;
        List<EmojiPackage> emojis = new ArrayList<EmojiPackage>();

        if(context == null) {
            LogUtil.e(TAG, "parseLocalEmojis param error");
            return emojis;
        }

        AssetManager assmgr = context.getAssets();
        if(assmgr == null) {
            LogUtil.e(TAG, "parseLocalEmojis getAssets error");
            return emojis;
        }

        try {
            InputStream is = assmgr.open("emoji/config.json");
            isr = new InputStreamReader(is);
            stringBuilder = new StringBuilder();
            bf = new BufferedReader(isr);
            String line;
            // Lines are joined without separators, which the JSON parser does not need.
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }

            String jsonStr = stringBuilder.toString();
            JSONArray jsArray = NBSJSONArrayInstrumentation.init(jsonStr);
            for(int i = 0 ; i < jsArray.length() ;  i++){
                String packageId = jsArray.getString(i);
                EmojiPackage pkg  = parseAssertsEmojiPackage(assmgr,packageId);
                // A package that fails to parse comes back null and is skipped, so the other
                // packages are kept; an exception thrown while reading the array stops the loop
                // and keeps only packages added before it.
                if( pkg != null ) {
                    emojis.add(pkg);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "parseLocalEmojis Exception:" + e.getMessage());
        }
        finally {
            try {
                if(bf != null) {
                    bf.close();
                }
                if(isr != null) {
                    isr.close();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "parseLocalEmojis close Exception:" + e.getMessage());
            }
        }

        return emojis;
    }

    /**
     * If parsePackageConfig returns null, setting isAsserts throws and lands in the catch, so the
     * result is null.
     */
    public static EmojiPackage parseAssertsEmojiPackage(AssetManager am , String packageId){
        EmojiPackage pkg = null;
        InputStream is = null;

        try {

            // For packageId "p1" this opens emoji/p1/config.json.
            String path = "emoji/" + packageId + "/config.json";
            is = am.open(path);
            InputStreamReader isr = new InputStreamReader(is);

            pkg = parsePackageConfig(isr,packageId);
            pkg.isAsserts = true;

        } catch (Exception e) {
            LogUtil.e(TAG, "parseLocalEmojis Exception:" + e.getMessage());
        }
        finally {
            try {
                if(is != null) {
                    is.close();
                }
            } catch (Exception e) {
                LogUtil.e(TAG, "parseLocalEmojis close Exception:" + e.getMessage());
            }
        }

        return pkg;
    }

    /**
     * Expects a JSON array of objects with string keys file, des_zh and des_en. Returns null if
     * the text is not a JSON array; if a later entry lacks a key, the package is returned with
     * only the items before it. Does not close isr; the caller closes the stream.
     */
    public static EmojiPackage parsePackageConfig(InputStreamReader isr , String packageId) {
        EmojiPackage pkg = null;

        try {
            StringBuilder stringBuilder = new StringBuilder();
            BufferedReader bf = new BufferedReader(isr);
            String line;
            while ((line = bf.readLine()) != null) {
                stringBuilder.append(line);
            }

            String jsonStr = stringBuilder.toString();
            JSONArray jsArray = NBSJSONArrayInstrumentation.init(jsonStr);
            pkg = new EmojiPackage();
            pkg.packageId = packageId;
            pkg.logo = "emoji/"+packageId+"/main.png";
            pkg.items = new ArrayList<EmojiItem>();
            for(int i = 0 ; i < jsArray.length() ;  i++){
                JSONObject jsobj = jsArray.getJSONObject(i);

                EmojiItem item = new EmojiItem();
                item.emIndex = jsobj.getString("file");
                item.des_ch = jsobj.getString("des_zh");
                item.des_en = jsobj.getString("des_en");
                // With packageId "p1" and file "05", the preview is emoji/p1/05.png, the animation
                // is emoji/p1/05.gif and the logo is emoji/p1/main.png.
                item.previewPath = "emoji/"+packageId+"/"+item.emIndex+".png";
                item.path = "emoji/"+packageId+"/"+item.emIndex+".gif";
                pkg.items.add(item);
            }
        }catch (Exception e){
            LogUtil.e(TAG, "parseLocalEmojis Exception:" + e.getMessage());
        }

        return pkg;
    }
}
