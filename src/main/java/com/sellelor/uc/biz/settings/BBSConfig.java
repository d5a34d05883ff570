/*
 * Serializable holder for the HTTP and HTTPS domains of the broadcast-station server.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

/**
 * 广播站服务器配置
 */
public class BBSConfig implements Serializable {

    private static final long serialVersionUID = -8051327380453924215L;

    public String httpDomain;
    public String httpsDomain;
}
