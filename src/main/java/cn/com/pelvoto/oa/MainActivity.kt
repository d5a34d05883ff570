package cn.com.pelvoto.oa

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.sellelor.uc.MyApplication
import com.sellelor.uc.activity.login.LoginActivity
import com.sellelor.uc.activity.login.SplashActivity
import com.sellelor.uc.biz.settings.SystemInit

/**
 * 启动入口：未登录时打开聊天模块的登录页，已登录（或保存了登录，进程重启后）时打开它的启动页（由它进入主界面）；
 * 从推送通知打开时带上推送的 extras。
 */
class MainActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh intent, not the launcher one: SplashActivity closes itself when it is started
        // with MAIN/LAUNCHER outside the task root.
        val next = if (MyApplication.getInstance().isLogin || SystemInit.isAlreadyLogin()) SplashActivity::class.java else LoginActivity::class.java
        val intent = Intent(this, next)
        getIntent().extras?.let { intent.putExtras(it) }
        startActivity(intent)
        finish()
    }
}
