/*
 * Converts ServerImageMode to and from a Cupboard row. The reflective parent handles plain fields,
 * and this class adds two string columns. On write, the PhotoNode becomes its toString text in
 * mPhotoNodeString, and ConfigStore turns mapVal into JSON in extra. On read, PhotoNodeParser and
 * ConfigStore turn those strings back into objects. The object-typed fields are excluded from the
 * schema by isIgnored.
 */
package com.qihoo.gallery.data.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.qihoo.flexcloud.module.photo.PhotoNode;
import com.qihoo.gallery.data.Model.BackupInfoBase;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.Model.ThumbNailMode;

import java.lang.reflect.Field;

import nl.qbusict.cupboard.Cupboard;

class ServerImageModeConverter extends nl.qbusict.cupboard.convert.ReflectiveEntityConverter {

  final CupboardConverterFactory converterFactory;

  @SuppressWarnings({ "rawtypes" })
  ServerImageModeConverter(CupboardConverterFactory converterFactory, Cupboard cupboard, Class cls) {
    super(cupboard, cls);
    this.converterFactory = converterFactory;
  }

  @Override
  public void toValues(Object o, ContentValues values) {
    writeValues((ServerImageMode) o, values);
  }

  @Override
  public Object fromCursor(Cursor cursor) {
    return readModel(cursor);
  }

  /**
   * Fields of type PhotoNode, ThumbNailMode or BackupInfoBase get no column of their own: the base
   * converter has no converter for them; the node travels as mPhotoNodeString instead.
   */
  @Override
  protected boolean isIgnored(Field field) {
    boolean supported = super.isIgnored(field);
    if (!supported) {
      Class<?> tmpType = field.getType();
      if (PhotoNode.class == tmpType) {
        return true;
      }
      tmpType = field.getType();
      if (ThumbNailMode.class == tmpType) {
        return true;
      }
      tmpType = field.getType();
      if (BackupInfoBase.class == tmpType) {
        return true;
      }
    }
    return supported;
  }

  public ServerImageMode readModel(Cursor cursor) {
    ServerImageMode model =(ServerImageMode) super.fromCursor(cursor);
    if(!TextUtils.isEmpty(model.mPhotoNodeString)){
      model.mPhotoNode = PhotoNodeParser.parsePhotoNode(model.mPhotoNodeString);
    }
    if(!TextUtils.isEmpty(model.extra)){
      // restoreFromJson only adds into mapVal, so that map must exist on the freshly built model.
      ConfigStore.getInstance().restoreFromJson(model.extra,model.mapVal);
    }
    return model;
  }

  public void writeValues(ServerImageMode model,ContentValues values) {
    // Writing the parent's values first lets these puts replace any value it left under the same
    // two keys.
    super.toValues(model,values);
    if(model.mPhotoNode!=null){
      values.put("mPhotoNodeString",model.mPhotoNode.toString());
    }
    if(model.mapVal!=null){
      values.put("extra",ConfigStore.getInstance().toJson(model.mapVal));
    }
  }
}
