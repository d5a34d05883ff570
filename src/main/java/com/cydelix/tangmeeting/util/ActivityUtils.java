/*
 * Adds a fragment to a container view in one committed FragmentTransaction; commit is
 * asynchronous, so the fragment is attached later on the main thread.
 */
package com.cydelix.tangmeeting.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class ActivityUtils {

    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment, int frameId) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(frameId, fragment);
        transaction.commit();
    }
}
