package cn.com.pelvoto.oa

import android.content.Intent

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FragmentContainerModule(reactContext : ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * JavaScript sees this native module under the name "FragmentContainer".
     */
    override fun getName(): String = "FragmentContainer"

    /**
     * 打开原生页面：tag 为 FragmentContainer.SESSION_LIST（会话列表）或 ADDRESS_BOOK（通讯录）。
     */
    @ReactMethod
    fun open(tag: String) {
        // Started from the activity that shows the React page, in its task.
        val activity = currentActivity ?: return
        val intent = Intent(activity, FragmentContainer::class.java)
        intent.putExtra(FragmentContainer.FRAGMENT_TAG, tag)
        activity.startActivity(intent)
    }
}
