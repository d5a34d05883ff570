/*
 * Serializes whichever subclass object it is called on into a JSON string, using a new Gson passed
 * through NBSGsonInstrumentation.
 */
package com.cydelix.tangnetwork.http.req;

import com.google.gson.Gson;
import com.networkbench.agent.impl.instrumentation.NBSGsonInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

/**
 * 序列化对象基类
 */
@NBSInstrumented
public abstract class ReqBase {

    //得到序列化后json字符串
    public String toJsonString() {
        Gson gson = new Gson();
        return NBSGsonInstrumentation.toJson(gson, this);
    }

}
