/*
 * Adapts an RxJava subscriber of BaseResponse into two callbacks. onNext sends status 0 to
 * onSuccess with the result. Any other status goes to onFailed with the status, message and
 * result, and a null response or a stream error goes to onFailed with code -1.
 */
package com.cydelix.http.subscriber;

import com.cydelix.http.biz.resp.BaseResponse;

import rx.Subscriber;

/**
 * 把服务器返回拆成成功和失败两个回调，网络错误按失败回调，code为-1
 */
public abstract class BaseSubscriber<T> extends Subscriber<BaseResponse<T>> {

    public abstract void onSuccess(T t);

    public abstract void onFailed(int code, String errorMsg, Object data);

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // A null throwable yields an empty message instead of a NullPointerException.
        onFailed(-1, e != null ? e.getMessage() : "", null);
    }

    @Override
    public void onNext(BaseResponse<T> response) {
        if (response == null) {
            onFailed(-1, "", null);
        } else if (response.isSuccess()) {
            onSuccess(response.getResult());
        } else {
            onFailed(response.getStatus(), response.getMessage(), response.getResult());
        }
    }
}
