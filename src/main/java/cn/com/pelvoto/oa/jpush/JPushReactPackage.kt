/*
 * React Native loads this package to register JPushModule. It contributes no view managers and
 * exactly one native module.
 */
package cn.com.pelvoto.oa.jpush

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

import java.util.ArrayList
import java.util.Collections

class JPushReactPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext?): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return Collections.emptyList()
    }

    /**
     * A new JPushModule is built for each context passed in, so each module holds its own context.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules = ArrayList<NativeModule>()
        modules.add(JPushModule(reactContext))
        return modules
    }
}
