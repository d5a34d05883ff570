/*
 * Builds the app on the chat module's MyApplication and gives React one ReactNativeHost that is
 * kept for the whole process and lists three packages. onCreate lets the superclass start first,
 * then starts the chat SDK with the server domain read from a string resource.
 */
package cn.com.pelvoto.oa

import cn.com.pelvoto.oa.jpush.JPushReactPackage

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage
import com.sellelor.uc.MyApplication
import com.sellelor.uc.sdk.UCConfig
import com.sellelor.uc.sdk.UCSDK

/**
 * The host application: the chat part's application, with the React packages of the host.
 */
class MainApplication : MyApplication(), ReactApplication {

    private val reactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> =
                listOf(MainReactPackage(), JPushReactPackage(), OAReactPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost

    override fun onCreate() {
        super.onCreate()
        // 服务器地址取自应用设置（res/values/settings.xml）
        val config = UCConfig()
        // The domain is set on the config before UCSDK.init, which is given the finished config.
        config.setServerDomain(getString(R.string.uc_server_domain))
        UCSDK.init(config)
    }
}
