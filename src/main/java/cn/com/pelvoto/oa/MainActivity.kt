package cn.com.pelvoto.oa

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.sellelor.uc.activity.login.SplashActivity

/**
 * 启动入口：打开聊天模块的启动页，由它转到登录页或主界面；从推送通知打开时带上推送的 extras。
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh intent, not the launcher one: SplashActivity closes itself when it is started
        // with MAIN/LAUNCHER outside the task root.
        val splash = Intent(this, SplashActivity::class.java)
        intent.extras?.let { splash.putExtras(it) }
        startActivity(splash)
        finish()
    }
}
