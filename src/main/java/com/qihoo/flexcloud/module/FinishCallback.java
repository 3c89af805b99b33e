/*
 * Reports success through onFinish, or failure through inherited onError.
 */
package com.qihoo.flexcloud.module;

public interface FinishCallback extends ErrorCallback {
    public void onFinish();
}
