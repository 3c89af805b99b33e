package com.qihoo.gallery.data.bucket;

import com.qihoo.gallery.data.Model.BaseMode;

import java.util.List;
import java.util.Map;

/**
 * 数据变化监听
 * <p>
 * 变化的数据可能是Map类型或者是List类型
 */

public interface DataChangeListener<T extends BaseMode> {
    /**
     * map数据加载完成
     *
     * @param map 加载数据
     */
    void onMapLoaded(Map<String, T> map);

    /**
     * list加载完成
     *
     * @param list 加载数据
     */
    void onListLoaded(List<T> list);
}
