/*
 * Base for response objects. code, error_code and error_msg are protected, so subclasses may set
 * them directly, and every field also has a getter and a setter.
 */
package com.velvovik.library.data;

/**
 * 服务端返回数据的基类：HTTP 状态码与错误信息
 */
public class BaseData {

    protected int code;
    protected int error_code;
    protected String error_msg;
    /**
     * Transient, so Java serialization and Gson skip it by default.
     */
    private transient Object obj;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return error_code;
    }

    public void setErrorCode(int errorCode) {
        this.error_code = errorCode;
    }

    public String getErrorMsg() {
        return error_msg;
    }

    public void setErrorMsg(String errorMsg) {
        this.error_msg = errorMsg;
    }

    public Object getObj() {
        return obj;
    }

    public void setObj(Object obj) {
        this.obj = obj;
    }
}
