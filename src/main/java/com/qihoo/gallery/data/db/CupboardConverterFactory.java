/*
 * Chooses the custom converter for each entity class that Cupboard asks about. ServerImageMode and
 * BackupImageMode each get their own reflective converter, and any other class gets null from this
 * factory.
 */
package com.qihoo.gallery.data.db;

import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.ServerImageMode;

import nl.qbusict.cupboard.Cupboard;
import nl.qbusict.cupboard.convert.EntityConverter;

final class CupboardConverterFactory implements nl.qbusict.cupboard.convert.EntityConverterFactory {
  @Override
  public <T> EntityConverter<T> create(final Cupboard cupboard, final Class<T> cls) {
	  if (cls == ServerImageMode.class) {
      return (EntityConverter<T>) new ServerImageModeConverter(CupboardConverterFactory.this,
          cupboard, ServerImageMode.class);
    } else if (cls == BackupImageMode.class) {
      return (EntityConverter<T>) new BackupImageModeConverter(CupboardConverterFactory.this,
          cupboard, BackupImageMode.class);
    }
    return null;
  }
}
