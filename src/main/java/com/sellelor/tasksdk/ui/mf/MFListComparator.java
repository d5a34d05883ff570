/*
 * Orders a mixed list of Manifest, SmartManifest and Folder objects by dispatching on the runtime
 * types of both arguments to a method for that pair. Each pair is written once; the reversed pair
 * calls the same method with the arguments swapped and negates the result. Null arguments sort
 * after the other object. Within a pair, manifests with mfType 2 and folders with folderType 1 and
 * then 2 lead, and the rest fall back to descending orderNum.
 */
package com.sellelor.tasksdk.ui.mf;

import com.sellelor.tasksdk.core.entity.Folder;
import com.sellelor.tasksdk.core.entity.Manifest;
import com.sellelor.tasksdk.core.entity.SmartManifest;

import java.util.Comparator;

public class MFListComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        // A null first argument gives 1 even when both are null.
        if (obj1 == null) {
            return 1;
        }
        if (obj2 == null) {
            return -1;
        }

        if (obj1 instanceof Manifest) {
            Manifest mf1 = (Manifest) obj1;
            if (obj2 instanceof Manifest) {
                return compareManifestAndManifest(mf1, (Manifest) obj2);
            } else if (obj2 instanceof SmartManifest) {
                return compareManifestAndSmartMf(mf1, (SmartManifest) obj2);
            } else if (obj2 instanceof Folder) {
                return compareManifestAndFolder(mf1, (Folder) obj2);
            }
            // A second object of none of the three handled types sorts after the manifest.
            return -1;

        } else if (obj1 instanceof SmartManifest) {
            if (obj2 instanceof Manifest) {
                // Negating the manifest-first result gives -1, so a smart manifest sorts before a
                // plain manifest from either side.
                return -compareManifestAndSmartMf((Manifest) obj2, (SmartManifest) obj1);
            } else if (obj2 instanceof SmartManifest) {
                return compareSmartMfAndSmartMf((SmartManifest) obj1, (SmartManifest) obj2);
            } else if (obj2 instanceof Folder) {
                return compareSmartMfAndFolder((SmartManifest) obj1, (Folder) obj2);
            }
            return -1;

        } else if (obj1 instanceof Folder) {
            if (obj2 instanceof Manifest) {
                return -compareManifestAndFolder((Manifest) obj2, (Folder) obj1);
            } else if (obj2 instanceof SmartManifest) {
                return -compareSmartMfAndFolder((SmartManifest) obj2, (Folder) obj1);
            } else if (obj2 instanceof Folder) {
                return compareFolderAndFolder((Folder) obj1, (Folder) obj2);
            }
            return -1;
        }

        // A first object of an unhandled type sorts after the second.
        return 1;
    }

    private int compareManifestAndManifest(Manifest mf1, Manifest mf2) {
        // Two manifests with mfType 2 tie; one with mfType 2 sorts before any other manifest.
        if (mf1.mfType == 2) {
            return mf2.mfType == 2 ? 0 : -1;
        }

        if (mf2.mfType == 2) {
            return 1;
        }

        // A larger orderNum sorts first; equal values return 0. Example: 5 against 3 gives
        // -1, so 5 is placed first.
        if (mf1.orderNum - mf2.orderNum > 0) {
            return -1;
        } else if (mf1.orderNum == mf2.orderNum) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The fixed 1 places every plain manifest after every smart manifest.
     */
    public int compareManifestAndSmartMf(Manifest mf1, SmartManifest mf2) {
        return 1;
    }

    public int compareManifestAndFolder(Manifest mf1, Folder folder2) {
        // A manifest with mfType 2 sorts before any folder; folders with folderType 1 or 2 sort
        // before other manifests.
        if (mf1.mfType == 2) {
            return -1;
        }

        if (folder2.folderType == 1L) {
            return 1;
        } else if (folder2.folderType == 2L) {
            return 1;
        } else {
            // Equal orderNum falls to the else branch and places the folder first. Example: both
            // at 4 gives 4 - 4 = 0, not > 0, so the result is 1.
            if (mf1.orderNum - folder2.orderNum > 0) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    public int compareSmartMfAndFolder(SmartManifest mf1, Folder folder2) {
        // The fixed -1 places every smart manifest before every folder.
        return -1;
    }

    public int compareSmartMfAndSmartMf(SmartManifest mf1, SmartManifest mf2) {
        // Ascending mfType. Example: 1 against 3 gives -2, so mfType 1 sorts first.
        return mf1.mfType - mf2.mfType;
    }

    public int compareFolderAndFolder(Folder folder1, Folder folder2) {
        // folderType 1 sorts first, then folderType 2; equal types tie. Only when neither folder
        // has one of these types does orderNum decide, larger first.
        if (folder1.folderType == 1L) {
            return folder2.folderType == 1L ? 0 : -1;
        } else if (folder2.folderType == 1L) {
            return 1;
        } else if (folder1.folderType == 2L) {
            return folder2.folderType == 2L ? 0 : -1;
        } else if (folder2.folderType == 2L) {
            return 1;
        }

        if (folder1.orderNum - folder2.orderNum > 0) {
            return -1;
        } else if (folder1.orderNum == folder2.orderNum) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }
}
