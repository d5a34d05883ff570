/*
 * Native module registered as Jpush that lets JavaScript set the launcher badge count and fetch
 * the JPush registration ID through a Promise.
 */
package cn.com.pelvoto.oa.jpush

import cn.jpush.android.api.JPushInterface

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import me.leolin.shortcutbadger.ShortcutBadger

class JPushModule(private val reactContext : ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "Jpush"

    @ReactMethod
    fun setBadgeNumber(number: Int) {
        // Zero or a negative number clears the badge instead of showing it, e.g. 3 shows 3 and 0
        // removes it.
        if (number > 0) {
            ShortcutBadger.applyCount(reactContext, number)
        } else {
            ShortcutBadger.removeCount(reactContext)
        }
    }

    @ReactMethod
    fun getRegistrationID(promise: Promise) {
        val registrationID = JPushInterface.getRegistrationID(reactContext.applicationContext)
        // A null or empty ID rejects the promise, so JavaScript receives an error instead of an
        // empty value.
        if (registrationID == null || registrationID == "") {
            promise.reject("get registrationID failed")
        } else {
            promise.resolve(registrationID)
        }
    }
}
