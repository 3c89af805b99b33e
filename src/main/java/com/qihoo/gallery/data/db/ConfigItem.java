/*
 * Pairs a stored value with a flag for whether ConfigStore.toJson writes it out. A Long value
 * fails a debug assertion when the item is built.
 */
package com.qihoo.gallery.data.db;

import com.qihoo.utils.Logger;

/**
 * 配置或数据。
 * 是否做到序列化
 *
 */
public class ConfigItem {
    public Object value;// 保存的val
    public boolean serializable;// 是否会做到序列化
    public ConfigItem(Object val, boolean sa){
        if(val instanceof Long)
        {
            Logger.assertTrue(false,"使用json做到序列化、范序列化是，Long在范序列化时会变为int，丢失数据精度。long型数据结构请使用String来代替。");
        }
        value=val;// 保存的val
        serializable=sa;// 是否会做到序列化
    }
}
