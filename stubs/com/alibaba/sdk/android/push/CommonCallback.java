package com.alibaba.sdk.android.push;

/**
 * Stand-in for the Alibaba Cloud push SDK (a service, not rebuilt here): the result of an SDK call.
 */
public interface CommonCallback {

    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
