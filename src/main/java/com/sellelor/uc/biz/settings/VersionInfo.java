/*
 * Holds the metadata of one app release (version, package, SDK bounds, download size, link,
 * checksum, upgrade flags) as public fields that callers fill directly, and can be serialized.
 * Identity rests only on versionName, because equals and hashCode ignore every other field.
 */
package com.sellelor.uc.biz.settings;

import java.io.Serializable;

public class VersionInfo implements Serializable {

    /**
     * Fixed, so serialized instances still read back after compatible field changes; without it
     * Java derives a UID from the class shape.
     */
    public static final long serialVersionUID = -2613098381092652166L;

    public int versionCode;
    public String versionName;

    public String appName;
    public String apkName;
    public String packageName;

    public int minSdkVersion;
    public int maxSdkVersion;
    public int targetSdkVersion;

    public long size;
    public String description;
    public String url;
    public String checkSum;
    public long timestamp;

    public boolean isForceUpgrade;
    /**
     * The only field with a non-default start value, so a fresh instance can auto-prompt until a
     * caller clears it.
     */
    public boolean canAutoPrompt = true;

    @Override
    public String toString() {
        return "VersionInfo [versionCode=" + versionCode + ", versionName=" + versionName + ", appName="
                + appName + ", apkName=" + apkName + ", packageName=" + packageName + ", minSdkVersion="
                + minSdkVersion + ", maxSdkVersion=" + maxSdkVersion + ", targetSdkVersion="
                + targetSdkVersion + ", size=" + size + ", description=" + description + ", url=" + url
                + ", checkSum=" + checkSum + ", timestamp=" + timestamp + ", isForceUpgrade="
                + isForceUpgrade + ", canAutoPrompt=" + canAutoPrompt + "]";
    }

    /**
     * Two instances are equal when their versionName values are equal or both null, so versionCode
     * 5 and versionCode 6 with the same name "2.1" compare equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean ret = true;
        if ( this == o) {
            return true;
        }

        if ( !(o instanceof VersionInfo) ) {
            return false;
        }

        VersionInfo compareObj = (VersionInfo)o;

        if ( this.versionName != null ) {
            ret = this.versionName.equals(compareObj.versionName);
        } else {
            if ( compareObj.versionName != null ) {
                ret = false;
            }
        }

        return ret;
    }

    /**
     * Uses only versionName, which keeps it in step with equals; a null name hashes to 0.
     */
    @Override
    public int hashCode() {
        int ret = 0;
        if ( this.versionName != null ) {
            ret = this.versionName.hashCode();
        }
        return ret;
    }

}
