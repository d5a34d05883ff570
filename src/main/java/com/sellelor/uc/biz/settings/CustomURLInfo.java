/*
 * Serializable holder for a site's custom upgrade addresses (version check, package and download
 * URLs), together with its site id.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

/**
 * 站点定制的服务器地址（升级服务器等）
 */
public class CustomURLInfo implements Serializable {

    private static final long serialVersionUID = 7403016238710329148L;

    public int siteId;
    public String upgradeVersionURL;
    public String upgradePackageURL;
    public String upgradeDownloadURL;
}
