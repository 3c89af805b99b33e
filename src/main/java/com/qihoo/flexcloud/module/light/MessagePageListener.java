package com.qihoo.flexcloud.module.light;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.List;

/**
 * Callback for one page of messages; pass the returned cursor back to fetch the next page while
 * hasMore is true.
 */
public interface MessagePageListener extends ErrorCallback {
    /**
     * 消息分页列表回调
     *
     * @param results 数据
     * @param cursor  分页指针
     * @param hasMore 是否有下一页
     */
    void onMessagesPage(List<Message2> results, String cursor, boolean hasMore);
}
