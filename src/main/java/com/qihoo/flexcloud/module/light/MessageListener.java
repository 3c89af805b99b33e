/*
 * Callback that receives a whole, unpaged list of Message2 results; it also extends ErrorCallback.
 */
package com.qihoo.flexcloud.module.light;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.List;

public interface MessageListener extends ErrorCallback {
    /**
     * 消息列表回调
     *
     * @param results 数据
     */
    void onMessages(List<Message2> results);
}
