/*
 * Helps present task manifests. It splits out the manifests that belong to a folder, and it picks
 * a display title for a manifest, using a localized string for built-in types and the stored name
 * otherwise.
 */
package com.sellelor.tasksdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.sellelor.tasksdk.R;
import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SmartManifest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ManifestUtil {
    /**
     * Moves matching manifests out of the caller's mfList, so that list shrinks and must support
     * Iterator.remove. A null folder or an empty uid returns null and leaves the list untouched.
     * No match gives an empty list.
     */
    public static List<Manifest> getChildList(Folder folder, List<Manifest> mfList) {
        if (folder == null || TextUtils.isEmpty(folder.uid)) {
            return null;
        }

        List<Manifest> childMfList = new ArrayList<Manifest>();
        Manifest mf;
        for (Iterator<Manifest> it = mfList.iterator(); it.hasNext(); ) {
            mf = it.next();
            // 找到所属文件夹uid为给定uid的清单，并从原列表中移除
            if (folder.uid.equals(mf.folderUid)) {
                childMfList.add(mf);
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the list inside the loop would raise.
                it.remove();
            }
        }
        return childMfList;
    }

    public static String getSmartMfTitle(SmartManifest smartMf, Context context) {
        // mfType values 2 to 7 map to fixed localized names. Every other type falls back to the
        // stored mfName.
        switch (smartMf.mfType) {
            case 2:
                return context.getString(R.string.ts_mf_assign_me_name);

            case 3:
                return context.getString(R.string.ts_mf_star_name);

            case 4:
                return context.getString(R.string.ts_mf_today_name);

            case 5:
                return context.getString(R.string.ts_mf_week_name);

            case 6:
                return context.getString(R.string.ts_smartmf_type_executor_me_name);

            case 7:
                return context.getString(R.string.ts_smartmf_type_attention_me_name);

            default:
                return smartMf.mfName;
        }
    }


    public static String getManifestTitle(Manifest mf, Context context) {
        // Only type 2 gets a localized name here. All other types keep mfName.
        switch (mf.mfType) {
            case 2:
                return context.getString(R.string.ts_mf_to_assign_name);

            default:
                return mf.mfName;
        }
    }
}
