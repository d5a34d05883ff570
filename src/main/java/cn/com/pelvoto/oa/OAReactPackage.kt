/*
 * Tells React Native which native parts this host adds. Each call to createViewManagers makes
 * three new view managers, and createNativeModules makes one module bound to the React context it
 * is given.
 */
package cn.com.pelvoto.oa

import android.view.View

import cn.com.pelvoto.oa.cydelix.AddressBookFragmentManager
import cn.com.pelvoto.oa.cydelix.EmptyFragmentManager
import cn.com.pelvoto.oa.download.ProgressBarManager

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registers the host's native views: "AddressBook", "Empty" and "ProgressBar", and the
 * "FragmentContainer" module that opens the native screens.
 */
class OAReactPackage : ReactPackage {

    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        // The managers have different view and shadow-node types, so the list is cast to the broad
        // type the interface asks for; the cast is not checked at run time.
        @Suppress("UNCHECKED_CAST")
        return mutableListOf(AddressBookFragmentManager(), EmptyFragmentManager(), ProgressBarManager())
                as MutableList<ViewManager<View, ReactShadowNode<*>>>
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(FragmentContainerModule(reactContext))
    }
}
