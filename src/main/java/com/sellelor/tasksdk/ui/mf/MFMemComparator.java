/*
 * Orders members for the selection list: userId 0 first, then the manifest's manager, then the
 * current user from CacheManager, then everyone else. The manager is found by comparing the
 * decimal string of userId with getManagerId(). That step is skipped while the manifest is null.
 * The manifest can be replaced through setManifest.
 */
package com.sellelor.tasksdk.ui.mf;

import com.sellelor.tasksdk.core.CacheManager;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.Member;

import java.util.Comparator;

public class MFMemComparator implements Comparator<Member> {

    private Manifest manifest;

    public MFMemComparator(Manifest mf) {
        this.manifest = mf;
    }

    @Override
    public int compare(Member member1, Member member2) {
        // member1 is checked first, so two members with userId 0 still give -1.
        if (member1.userId == 0) {
            return -1;
        }
        if (member2.userId == 0) {
            return 1;
        }

        if (manifest != null) {
            if (String.valueOf(member1.userId).equals(manifest.getManagerId())) {
                return -1;
            }
            if (String.valueOf(member2.userId).equals(manifest.getManagerId())) {
                return 1;
            }
        }

        // After the manager, the current user comes first, then others by ascending namePinyin; a
        // null pinyin sorts last.
        if (member1.userId != CacheManager.instance().getUserId()) {
            if (member2.userId == CacheManager.instance().getUserId()) {
                return 1;
            }
            if (member1.namePinyin == null) {
                return member2.namePinyin == null ? 0 : 1;
            }
            return member2.namePinyin == null ? -1 : member1.namePinyin.compareTo(member2.namePinyin);
        }

        // Reached only when member1 is the current user, who then sorts before member2.
        return -1;
    }

    public void setManifest(Manifest mf) {
        this.manifest = mf;
    }
}
