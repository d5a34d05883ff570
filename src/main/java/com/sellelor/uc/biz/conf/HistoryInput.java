/*
 * Serializable saved input entry: a key and value, a count, and the time of the last update.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;

/**
 * 历史输入记录
 */
public class HistoryInput implements Serializable {

    private static final long serialVersionUID = -6640573380279151863L;

    public int id;
    public String key;
    public String value;
    public int count;
    public long updatetimestamp;
}
