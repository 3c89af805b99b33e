/*
 * Base failure callback, given an integer code and a message.
 */
package com.qihoo.flexcloud.module;

public interface ErrorCallback {
    public void onError(int code,String msg);
}
