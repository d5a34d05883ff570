package com.velvovik.library.data;

import java.io.Serializable;

/**
 * 服务端返回数据的基类：HTTP 状态码与错误信息
 */
public class BaseData implements Serializable {

    private int code;
    private int errorCode;
    private String errorMsg;
    private transient Object obj;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
