/*
 * Keeps the registry of extra per-row settings that both image converters pack into the extra
 * column. toJson writes a model's mapVal as an array of {"k","v"} objects, and restoreFromJson
 * reads that array back. The single shared items map acts as the whitelist in both directions.
 */
package com.qihoo.gallery.data.db;

import android.text.TextUtils;

import com.qihoo.utils.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 记录需要和database一起保存的特殊配置
 *
 */
public class ConfigStore {
    private static final ConfigStore instance = new ConfigStore();

    public static ConfigStore getInstance() {
        return instance;
    }

    // 如果新加字段，请记得添加，方便做范型序列化
    public final Map<String, ConfigItem> items=new HashMap<String, ConfigItem
            >();

    public ConfigStore(){
        // This is the only registered key. Its -1 is never read back, because both methods look
        // only at key membership and the serializable flag.
        items.put("key",new ConfigItem(-1,true));
    }

    /**
     * 从json中恢复数据
     */
    public void restoreFromJson(final String json, final Map<String, Object> mapVal){
        try {
            // Malformed JSON throws here, before the loop, so mapVal is left unchanged.
            JSONArray ja =new JSONArray(json);
            for(int i=0;i<ja.length();i++){
                final Object obj=ja.opt(i);
                if(!(obj instanceof JSONObject)){
                    continue;
                }
                final JSONObject jo=(JSONObject)obj;
                final String key=jo.optString("k");
                final Object val=jo.opt("v");
                if(TextUtils.isEmpty(key) || val==null){
                    continue;
                }
                // An unknown key fails a debug assertion but is still skipped rather than stored.
                Logger.assertTrue(items.containsKey(key));
                if(items.containsKey(key)){// 只恢复支持的key
                    mapVal.put(key,val);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从mapVal中保存数据
     */
    public String toJson(final Map<String, Object> mapVal){
        final Iterator<Map.Entry<String, Object>> iter=mapVal.entrySet().iterator();
        final JSONArray ja=new JSONArray();
        while (iter.hasNext()){
            final JSONObject jo=new JSONObject();
            final Map.Entry<String,Object> entry=iter.next();
            final ConfigItem item=items.get(entry.getKey());
            // Example: mapVal {key=5, other=1} yields [{"k":"key","v":5}], because other has no
            // ConfigItem.
            if(item!=null && item.serializable){
                try {
                    jo.put("k",entry.getKey());
                    jo.put("v",entry.getValue());
                    ja.put(jo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ja.toString();
    }
}
