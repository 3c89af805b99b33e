/*
 * Reports success through onComplete, or failure through inherited onError.
 */
package com.qihoo.flexcloud.module;

public interface CompleteCallback extends ErrorCallback {
    public void onComplete();
}
