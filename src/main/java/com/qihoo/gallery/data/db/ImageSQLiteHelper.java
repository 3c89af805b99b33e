/*
 * Opens the image database at schema version 1 and lets Cupboard create or upgrade the tables for
 * the two registered image models.
 */
package com.qihoo.gallery.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.utils.Logger;

@SuppressWarnings("deprecation")
class ImageSQLiteHelper extends SQLiteOpenHelper {
	static {
		// This runs once when the class loads, so the converter factory and both registrations
		// exist before onCreate or onUpgrade calls createTables or upgradeTables.
		nl.qbusict.cupboard.CupboardFactory.setCupboard(new nl.qbusict.cupboard.CupboardBuilder().useAnnotations().registerEntityConverterFactory(new CupboardConverterFactory()).build());
		nl.qbusict.cupboard.CupboardFactory.cupboard().register(ServerImageMode.class);
		nl.qbusict.cupboard.CupboardFactory.cupboard().register(BackupImageMode.class);
	}

	public ImageSQLiteHelper(Context context, String dataBaseName) {
		super(context, dataBaseName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.d("ImageSQLiteHelper", "onCreate");
		nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).createTables();
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.d("ImageSQLiteHelper", "onUpgrade");
		nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).upgradeTables();
	}
}
