/*
 * Rebuilds a PhotoNode from the "key=value, key=value" text its toString produced, the text the
 * converters store in mPhotoNodeString. The string is first split into a key-to-value map, then
 * each known field is copied from it. Numeric fields are parsed, and any that are missing or
 * unparsable keep their defaults.
 */
package com.qihoo.gallery.data.db;

import android.text.TextUtils;

import com.qihoo.flexcloud.module.photo.PhotoNode;

import java.util.HashMap;
import java.util.Map;

/**
 * 将 PhotoNode.toString() 得到的 "key=value, key=value" 字符串解析回对象
 */
public class PhotoNodeParser {
  /**
   * 解析对象
   * @param photoString 对象的字符串
   * @return 返回解析好的对象
   */
  public static PhotoNode parsePhotoNode(String photoString) {
    final PhotoNode node;
    if (TextUtils.isEmpty(photoString)) {
      node=null;
    } else {
      Map<String, String> ret =new HashMap<String, String>();
      // Splitting on ", " and then "=" drops pairs whose value holds "=". Example: "id=7,
      // name=a=b" gives id 7, and name is skipped because it splits into three parts.
      String[] rows=photoString.split(", ");
      for(int i=0;i<rows.length;i++){
        String[] pair=rows[i].split("=");
        if(pair.length!=2){
          continue;
        }
        ret.put(pair[0],pair[1]);
      }
      // A non-empty string with no usable pairs still yields a PhotoNode rather than null.
      node = new PhotoNode();
      try {
        // Each parse has its own try, so a missing key (ret.get returns null, and the parse
        // throws) or a bad number leaves only that field at the value the new PhotoNode was built
        // with.
        node.id = Integer.parseInt(ret.get("id"));
      } catch (Exception e) {
      }
      node.bucket_id = ret.get("bucket_id");
      node.bucket_display_name = ret.get("bucket_display_name");
      try {
        node.date_taken = Long.parseLong(ret.get("date_taken"));
      } catch (Exception e) {
      }
      node.display_name = ret.get("display_name");
      try {
        node.size = Long.parseLong(ret.get("size"));
      } catch (Exception e) {
      }
      node.mime_type = ret.get("mime_type");
      try {
        node.duration = Long.parseLong(ret.get("duration"));
      } catch (Exception e) {
      }
      try {
        node.latitude = Double.parseDouble(ret.get("latitude"));
      } catch (Exception e) {
      }
      try {
        node.longitude = Double.parseDouble(ret.get("longitude"));
      } catch (Exception e) {
      }
      node.description = ret.get("description");
      try {
        node.width = Long.parseLong(ret.get("width"));
      } catch (Exception e) {
      }
      try {
        node.height = Long.parseLong(ret.get("height"));
      } catch (Exception e) {
      }
      node.uid = ret.get("uid");
      node.pid = ret.get("pid");
      node.path_local = ret.get("path_local");
      node.path_remote = ret.get("path_remote");
      try {
        node.create_time = Long.parseLong(ret.get("create_time"));
      } catch (Exception e) {
      }
      try {
        node.modify_time = Long.parseLong(ret.get("modify_time"));
      } catch (Exception e) {
      }
      try {
        node.attribute = Long.parseLong(ret.get("attribute"));
      } catch (Exception e) {
      }
      node.fileHash = ret.get("fileHash");
      try {
        node.version = Long.parseLong(ret.get("version"));
      } catch (Exception e) {
      }
      try {
        node.status = Integer.parseInt(ret.get("status"));
      } catch (Exception e) {
      }
      node.nid = ret.get("nid");
      node.name = ret.get("name");
      try {
        node.countSize = Long.parseLong(ret.get("countSize"));
      } catch (Exception e) {
      }

      try {
        node.type = Long.parseLong(ret.get("type"));
      } catch (Exception e) {
      }

    }
    return node;
  }
}
