/*
 * Reports an integer progress value, or failure through inherited onError.
 */
package com.qihoo.flexcloud.module;

public interface ProgressCallback extends ErrorCallback {
    public void onProgress(int progress);
}
