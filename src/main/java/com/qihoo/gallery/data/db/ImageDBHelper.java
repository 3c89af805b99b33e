/*
 * Wraps one SQLite image database and offers load, save, delete and query calls on top of
 * Cupboard. getInstance creates the singleton lazily. The methods catch SQLException and answer
 * null or false instead of throwing. save first copies the primary key of any existing row with
 * the same nid into the model, so put updates that row.
 */
package com.qihoo.gallery.data.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.qihoo.gallery.data.Model.BackupImageMode;
import com.qihoo.gallery.data.Model.BackupMode;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.Model.ServerImageMode;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ImageDBHelper {
	private static ImageDBHelper instance = null;
	private ImageSQLiteHelper dbHelper = null;
	
	public static ImageDBHelper getInstance()
	{
		if(instance == null)
			instance = new ImageDBHelper();
		return instance;
	}
	
	private ImageDBHelper()
	{
		// The account id is read only here, so the next account's file is opened only after
		// releaseInstance and a new getInstance.
		String dbName =DataManager.accountId+"_image.db";
		dbHelper = new ImageSQLiteHelper(AppContext.getAppContext(), dbName);
	}
	
	public void releaseInstance()
	{
		// Only the reference is cleared; the ImageSQLiteHelper is not closed here.
		instance = null;
	}

	public boolean exists(BaseMode data)
	{
		return load(data) != null;
	}
	
	public BaseMode load(BaseMode t)
	{
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			return (BaseMode) nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(t.getClass()).get();
		}
		catch(SQLException e)
		{
		}
		return null;
	}

	public boolean save(BaseMode t)
	{
		return save(t, true);
	}

	public boolean save(BaseMode t, boolean fillId) {
		if (fillId) {
			//如果在数据库中存在同样的记录，则以数据库中的主键为准
			fillIdFromDb(t);
		}
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// put returns the row id, so any id of zero or more counts as success.
			return nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).put(t) >= 0;
		} catch (SQLException e) {
			// A failed put is retried once with a freshly fetched writable database. Only a second
			// SQLException shows the debug toast and returns false.
			try {
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				return nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).put(t) >= 0;
			} catch (SQLException e1) {
				if (Logger.isDebug()) {
					ToastUtils.showShort(AppContext.getAppContext(), "update数据库失败");
					Logger.assertTrue(false);
				}
				return false;
			}
		}
	}

	public <T extends BaseMode> void saveAll(Collection<T> entities) {
		for (ImageMode entity : (Collection<ImageMode>) (Collection) entities) {
			save(entity);
		}
	}
	
	public boolean delete(BaseMode t)
	{
		Logger.d("ImageDBHelper", "deleteData");
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			return nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).delete(t);
		}
		catch(SQLException e)
		{
			if(Logger.isDebug())
			{
				ToastUtils.showShort(AppContext.getAppContext(), "delete数据库失败");
				Logger.assertTrue(false);
			}
		}
		return false;
	}

	public <T extends BaseMode> Map<String, BaseMode>loadRemoveFailedData(Class<T> cls) {
		Cursor cursor = null;
		Map<String, BaseMode> models = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// Only rows with isRemovedFailed = 1 are read. Each is keyed by nid, so for duplicate
			// nids only the last row read stays.
			cursor = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(cls).withSelection("isRemovedFailed = ?", "1").getCursor();
			if (cursor == null) {
				return null;
			}
			BaseMode t;
			models = new HashMap<String, BaseMode>();
			// A failure while converting rows is printed, and the map keeps the rows read so far.
			// The cursor is closed in every case once obtained.
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (true) {
						t = nl.qbusict.cupboard.CupboardFactory.cupboard().withCursor(cursor).get(cls);
						models.put(((BackupMode) t).nid, t);
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			Logger.d("ImageDBHelper", "loadRemoveFailedData Map size :" + models.size());
		} catch (SQLException e) {
			models = null;
		}
		return models;
	}

	/**
	 * Shared body of the two public loaders below: it runs the selection, keys each row by nid,
	 * and returns null on a SQLException or a null cursor.
	 */
	private <T extends BaseMode> Map<String, BaseMode> queryMap(Class<T> cls, String query, String... values) {
		Cursor cursor = null;
		Map<String, BaseMode> models = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(cls).withSelection(query, values).getCursor();
			if (cursor == null) {
				return null;
			}
			BaseMode t;
			models = new HashMap<String, BaseMode>();
			try {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (true) {
						t = nl.qbusict.cupboard.CupboardFactory.cupboard().withCursor(cursor).get(cls);
						models.put(((BackupMode) t).nid, t);
						if (!cursor.moveToNext()) {
							break;
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			Logger.d("ImageDBHelper", "loadUpdataFailedData Map size :" + models.size());
		} catch (SQLException e) {
			models = null;
		}
		return models;
	}

	public <T extends BaseMode> Map<String, BaseMode>loadUpdataFailedData(Class<T> cls) {
		return queryMap(cls, "isUpdataFailed = ?", "1");
	}

	public <T extends BaseMode> Map<String, BaseMode>loadPendingData(Class cls) {
		// No arguments are passed because this selection has no placeholders.
		return queryMap(cls, "isThumbnail = 0 and restoreTime = 0");
	}

	/**
	 * Only the two image model types are handled. For other types, or when no row has that nid,
	 * _id stays as it was.
	 */
	private void fillIdFromDb(BaseMode t) {
		if (t instanceof ServerImageMode) {
			ServerImageMode tmp = (ServerImageMode) loadByNid(ServerImageMode.class, ((ServerImageMode) t).nid);
			if (tmp != null) {
				((ServerImageMode) t)._id = tmp._id;
			}
		} else if (t instanceof BackupImageMode) {
			BackupImageMode tmp = (BackupImageMode) loadByNid(BackupImageMode.class, ((BackupImageMode) t).nid);
			if (tmp != null) {
				((BackupImageMode) t)._id = tmp._id;
			}
		}
	}

	public <T extends BaseMode> BaseMode loadByNid(Class<T> cls, String nid) {
		BaseMode baseModel = null;
		// A null or empty nid returns null without touching the database.
		if (TextUtils.isEmpty(nid)) {
			baseModel = null;
			if (Logger.isDebug())
				ToastUtils.showShort(AppContext.getAppContext(), "loadByNid nid is null");
			return baseModel;
		}
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			baseModel = (BaseMode) nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(cls).withSelection("nid = ?", nid).get();
		} catch (SQLException e) {
		}
		return baseModel;
	}

	public <T extends BaseMode> BaseMode loadByPath(Class<T> cls, String nid) {
		BaseMode baseModel = null;
		if (TextUtils.isEmpty(nid)) {
			baseModel = null;
			if (Logger.isDebug())
				ToastUtils.showShort(AppContext.getAppContext(), "loadByPath path is null");
			return baseModel;
		}
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The second argument is matched against the mData column.
			baseModel = (BaseMode) nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(cls).withSelection("mData = ?", nid).get();
		} catch (SQLException e) {
		}
		return baseModel;
	}

	public <T extends BaseMode> Cursor loadAllData(Class<T> cls) {
		Logger.d("ImageDBHelper", "loadAllData");
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The caller owns the returned cursor and must close it; null means the query threw.
			cursor = nl.qbusict.cupboard.CupboardFactory.cupboard().withDatabase(db).query(cls).getCursor();
		} catch (SQLException e) {
		}
		return cursor;
	}

	public <T extends BaseMode> void clearTable(Class<T> cls) {
		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// Rows are removed but the table stays; its name is the class's simple name.
			db.execSQL("DELETE FROM " + cls.getSimpleName());
		} catch (SQLException e) {
		}
	}
}
