/*
 * Enumerations passed to SDK setup: the server environment, each with its own code string, and the
 * interface language.
 */
package com.sellelor.sdk.control.sdk;

public class QSRemoteControlSDKConstants {

    /**
     * 服务器环境
     */
    public enum Environment {
        /**
         * getName returns this stored string, not the enum constant's name.
         */
        ENV_ONLINE("e");

        private final String name;

        Environment(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Language {
        CHINESE,
        ENGLISH
    }
}
