/*
 * Exception type that carries only the error code handed to its GKException base.
 */
package com.velvovik.cloud.exception;

import com.velvovik.library.exception.GKException;

/**
 * 授权失效（token 过期或无效）
 */
public class OauthException extends GKException {

    public OauthException(int errorCode) {
        super(errorCode);
    }
}
