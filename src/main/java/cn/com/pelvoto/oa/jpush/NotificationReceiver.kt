/*
 * Receives JPush broadcasts and branches on the intent action. Registration is only logged. A
 * custom message, a received notification and an opened notification each pass the extras to
 * processCustomMessage and rebroadcast the EXTRA string under the oapush key, limited to this
 * app's package. Received notifications are also read by receivingNotification, and opened ones
 * first start MainActivity with the same extras. Any other action is only logged.
 */
package cn.com.pelvoto.oa.jpush

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import cn.com.pelvoto.oa.MainActivity

class NotificationReceiver : BroadcastReceiver {
    /**
     * Fetched on the first broadcast and reused by this receiver instance afterward.
     */
    private var nm: NotificationManager? = null
    private val TAG: String = "NotificationReceiver"

    constructor() : super() {}
    override fun onReceive(context: Context, intent: Intent) {
        if (null == nm) {
            nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        val bundle = intent.extras

        if ("cn.jpush.android.intent.REGISTRATION" == intent.action) {
            makeLog("JPush用户注册成功");

        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED" == intent.action) {
            makeLog("接受到推送下来的自定义消息");
            processCustomMessage(context, bundle);
            val extra = bundle.getString("cn.jpush.android.EXTRA")
            // setPackage limits the rebroadcast to components inside this app, so only its own
            // receivers get the oapush extra.
            val intent = Intent("com.mengniuoa.cn.notification.oapush")
            intent.setPackage(context.packageName)
            intent.putExtra("oapush", extra)
            context.sendBroadcast(intent)

        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED" == intent.action) {
            makeLog("接受到推送下来的通知");
            receivingNotification(context, bundle)
            processCustomMessage(context, bundle);
            val extra = bundle.getString("cn.jpush.android.EXTRA")
            val intent = Intent("com.mengniuoa.cn.notification.oapush")
            intent.setPackage(context.packageName)
            intent.putExtra("oapush", extra)
            context.sendBroadcast(intent)

        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED" == intent.action) {
            makeLog("用户点击打开了通知");
            openNotification(context, bundle)
            processCustomMessage(context, bundle);
            val extra = bundle.getString("cn.jpush.android.EXTRA")
            val intent = Intent("com.mengniuoa.cn.notification.oapush")
            intent.setPackage(context.packageName)
            intent.putExtra("oapush", extra)
            context.sendBroadcast(intent)
        } else {
            makeLog("Unhandled intent - " + intent.action)
        }
    }

    private fun receivingNotification(context: Context, bundle: Bundle) {
        val title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")
        makeLog(" title : " + title)
        val message = bundle.getString("cn.jpush.android.ALERT")
        makeLog("message : " + message)
        val extras = bundle.getString("cn.jpush.android.EXTRA")
        makeLog("extras : " + extras)
    }

    private fun openNotification(context: Context, bundle: Bundle) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity. The
        // whole push bundle travels to MainActivity as extras.
        val intent = Intent(context, MainActivity::class.java);
        intent.putExtras(bundle);
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK;
        context.startActivity(intent);
    }

    /**
     * Reads the title, message and EXTRA strings of the push. Any of them may be null when the
     * push lacks that key.
     */
    private fun processCustomMessage(context: Context, bundle: Bundle) {
        val title = bundle.getString("cn.jpush.android.TITLE")
        val message = bundle.getString("cn.jpush.android.MESSAGE")
        val extras = bundle.getString("cn.jpush.android.EXTRA")

        makeLog(title, "title")
        makeLog(message, "message")
        makeLog(extras, "extra")
    }

    /**
     * key labels the value. Callers that pass only one string leave it at the default.
     */
    private fun makeLog(str: String?, key: String = "key") {
    }

}
