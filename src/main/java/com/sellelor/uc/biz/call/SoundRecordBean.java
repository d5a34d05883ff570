/*
 * Serializable call recording entry holding its length and insert time, both as strings.
 */
package com.sellelor.uc.biz.call;

import java.io.Serializable;

/**
 * 通话录音记录
 */
public class SoundRecordBean implements Serializable {

    private static final long serialVersionUID = 3128547395871027143L;

    // 录音时长（秒）
    public String record_ms;
    public String insert_time;
}
