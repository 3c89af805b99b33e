package com.qihoo.flexcloud.module.photo;

import com.qihoo.flexcloud.module.ErrorCallback;

import java.util.ArrayList;

public interface PhotoListListener extends ErrorCallback{

    /**
     * 照片列表回调
     *
     * @param results 数据
     * @param cursor  分页指针
     * @param hasMore 是否有下一页
     */
    void onPhotosLoaded(ArrayList<PhotoNode> results, String cursor, boolean hasMore);

}
