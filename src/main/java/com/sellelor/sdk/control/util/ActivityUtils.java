/*
 * Thin wrappers that each open one fragment transaction on the given manager, apply a single add,
 * remove, show or hide, and commit it at once. Every commit uses commitAllowingStateLoss, so calls
 * after the host saved its state do not throw, though the change may be lost on restore.
 */
package com.sellelor.sdk.control.util;

import android.app.Fragment;
import android.app.FragmentManager;

public class ActivityUtils {

    public static void addFragmentToActivity(FragmentManager fragmentManager, Fragment fragment, int frameId) {
        fragmentManager.beginTransaction().add(frameId, fragment).commitAllowingStateLoss();
    }

    public static void removeFragmentFromActivity(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    public static void showFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
    }

    public static void hideFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().hide(fragment).commitAllowingStateLoss();
    }
}
