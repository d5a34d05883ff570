/*
 * Serializable option inside a broadcast-station task: an identifier, a display name and an
 * integer value.
 */
package com.sellelor.uc.biz.appcenter;

import java.io.Serializable;

/**
 * 广播站任务中的选项
 */
public class BBSOption implements Serializable {

    private static final long serialVersionUID = 7019640286935452270L;

    public String uid;
    public String name;
    public int value;
}
