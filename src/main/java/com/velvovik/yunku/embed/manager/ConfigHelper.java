/*
 * Changes debug mode by calling YKUtil.logOutWithAction with a callback that stores the new flag
 * and then reinitializes the cloud-side configuration.
 */
package com.velvovik.yunku.embed.manager;

import com.velvovik.cloud.GKApplication;
import com.velvovik.cloud.YKConfig;
import com.velvovik.cloud.tansinterface.YKUtil;
import com.velvovik.library.callback.CallBack;


public class ConfigHelper {


    public static void setDebugMode(final boolean debugMode){

                YKUtil.logOutWithAction(GKApplication.getInstance(), new CallBack() {
                    @Override
                    public void call() {
                        YKConfig.setDebugMode(GKApplication.getInstance(), debugMode);
                        // Runs after setDebugMode has stored the flag, so init reads the new mode.
                        com.velvovik.cloud.ConfigHelper.init(GKApplication.getInstance());
                    }
                }, false);


    }

}
