/*
 * Serializable holder for call data: a conference id, caller and callee ids, and a call type code.
 */
package com.sellelor.uc.activity.call;

import java.io.Serializable;

/**
 * 接听呼出电话的信息
 */
public class CallAudioInfo implements Serializable {
    private static final long serialVersionUID = 5327414296412368305L;

    public long confID; // 会议ID
    public int from; // 呼叫方
    public int to; // 被叫方
    public int audioCallType; // 呼叫类型
}
