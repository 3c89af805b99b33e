/*
 * Keeps app backup records in two SQLite tables: an upload table listing the packages a user has
 * backed up, and a download table holding each app's download state (url, md5, sizes, progress,
 * path and status). createTables builds both tables under fixed names, while instances read and
 * write whatever table names the constructor receives. Bulk writers reuse one ContentValues and
 * commit every 300 rows, so a failure only loses the current batch. Status values drive a download
 * queue: markNodesStatus1 queues rows, queryFirstPendingNode picks the oldest status 1 row, and
 * resetActiveNodes turns rows in status 1 or 2 back to 0.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.module.app.AppPackageStore;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.app.AppNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 移动云App备份数据库存储操作集合
 */
public class AppNodeDao {

    /**
     * Table used only by queryUpPackages and saveUpTasks.
     */
    private final String upTable;
    /**
     * Table used by every download method below.
     */
    private final String downTable;

    public AppNodeDao(String upTable, String downTable){
        this.upTable = upTable;
        this.downTable = downTable;
    }

    /**
     * Static and independent of the instance fields: it always creates local_app_up from createSql
     * and local_app_down from createSqlFull. IF NOT EXISTS lets it run on every open without
     * failing once the tables exist.
     */
    public static void createTables(SQLiteDatabase db){
        StringBuilder createSql = new StringBuilder();
        String up="local_app_up";
        createSql.append("CREATE TABLE IF NOT EXISTS ").append(up).append(" ( ").
                append(MiscUtils.formatPairs(TableSchemas.AppTable.createSql)).append(')');
        db.execSQL(createSql.toString());

        // A new builder is needed because the previous one still holds the first statement.
        createSql = new StringBuilder();
        String down="local_app_down";
        createSql.append("CREATE TABLE IF NOT EXISTS ").append(down).append(" ( ").
                append(MiscUtils.formatPairs(TableSchemas.AppTable.createSqlFull)).append(')');
        db.execSQL(createSql.toString());

    }

    //用户在移动云里备份的App
    //获取移动云已备份的App信息
    public HashSet<String> queryUpPackages(SQLiteDatabase database){
        String[] columns = new String[]{"package"};
        // No selection, so every row is read; the cursor is null-checked before use.
        Cursor cur = database.query(upTable, columns, null, null, null, null, null, null);
        HashSet<String> map = new HashSet<String>();
        try {
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Index 0 is the only requested column, "package"; duplicate names collapse
                    // into one set entry.
                    map.add(cur.getString(0));
                }
            }
        } finally {
            // Runs even when reading throws, so the cursor never stays open.
            MiscUtils.closeQuietly(cur);
        }
        return map;
    }



    //保存用户在移动里备份的数据 包名信息和MD5
    public void saveUpTasks(AppPackageStore appPackageStore,SQLiteDatabase database){
        // One ContentValues is reused for every row; the clear() at the top of each loop keeps
        // keys from the previous row out of the next replace.
        ContentValues values = new ContentValues();
        try {
            database.beginTransaction();
            int num = 0;
            int count=0;
            for(String packageName: appPackageStore.getPackageNames()){
                values.clear();
                num++;
                // Packages from getPackageNames are stored with rid "0" and status 5; the second
                // loop stores nameMap entries with their mapped rid and status 3.
                MiscUtils.putValues(values, "package", packageName, "rid", "0","status", 5);
                // replace inserts the row, or replaces an existing row when a unique constraint
                // conflicts, and returns -1 on failure.
                long id = database.replace(upTable, null, values);
                // Commits and reopens the transaction every 300 rows. num is shared by both loops,
                // so a batch can span them: 250 package names plus 100 map entries commit after
                // the 300th row, and the last 50 rows commit after the loops end.
                if (num >= 300) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    num = 0;
                }
                if (id != -1) {
                    count++;
                }
            }
            for(String packageName:appPackageStore.getNameMap().keySet()){
                values.clear();
                num++;
                MiscUtils.putValues(values, "package", packageName, "rid",appPackageStore.getNameMap().get(packageName) , "status", 3);
                long id = database.replace(upTable, null, values);
                if (num >= 300) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    num = 0;
                }
                if (id != -1) {
                    count++;
                }
            }
            // Marks only the last open batch successful; if a row throws first, endTransaction in
            // the finally block rolls back that batch, while earlier 300-row batches stay
            // committed.
            database.setTransactionSuccessful();
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }


    //下载信息入下表
    public int insertDownloadNodes(ArrayList<AppNode> nodes,SQLiteDatabase database){
        // Writes every AppNode field into the download table with replace, in 300-row batches like
        // saveUpTasks, and returns how many replaces did not return -1.
        ContentValues values = new ContentValues();
        int count = 0;
        try {
            database.beginTransaction();
            int num = 0;
            // These column keys are repeated literally in the update and query methods, so a
            // rename must change every use.
            String packageName="package";
            String appNameStr="name";
            String statusStr="status";
            String versionStr="version";
            String dUrlStr="downurl";
            String md5Str="md5";
            String fileSizeStr="fileseiz";
            String finishSizeStr="finishsiez";
            String pathStr="filepath";
            String logoStr="logourl";
            String progressStr="progress";
            for (AppNode app : nodes) {
                values.clear();
                num++;
                MiscUtils.putValues(
                        values, packageName, app.mPackageName,
                        appNameStr, app.mAppName,
                        statusStr, app.mStatus,
                        versionStr, app.mVersionCode,
                        dUrlStr, app.mDownUrl,
                        logoStr,app.mLogoUrl,
                        md5Str, app.md5,
                        statusStr, app.mStatus,
                        fileSizeStr, app.mFileSize,
                        finishSizeStr, app.mFinishSize,
                        pathStr, app.mFilePath,
                        progressStr, app.mProgress
                );
                // Example: for 3 nodes where one replace returns -1, count ends at 2.
                long id = database.replace(downTable, null, values);
                if (num >= 300) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    num = 0;
                }
                if(id!=-1)
                    count++;
            }
            database.setTransactionSuccessful();
        } finally {
            if (database != null)
                database.endTransaction();
        }
        return count;
    }



    //更新下载的表的信息
    public long updateDownloadNodes(ArrayList<AppNode> nodes,SQLiteDatabase database){
        // Changes only status, file size and version for the row whose package matches each node;
        // url, progress and the other columns keep their stored values.
        ContentValues values = new ContentValues();
        int num = 0;
        long count = 0;
        try {
            database.beginTransaction();
            for (AppNode app : nodes) {
                values.clear();
                num++;
                MiscUtils.putValues(values,
                        "status", app.mStatus,
                        "fileseiz",  app.mFileSize,
                        "version", app.mVersionCode
                );
                String[] argArray =null;
                argArray = new String[]{app.mPackageName};
                // update returns the number of matched rows, 0 when the package is absent, so the
                // -1 check below also counts nodes that matched nothing. With no exception, the
                // result equals nodes.size().
                long update = database.update(downTable, values, "package=?", argArray);
                if (num >= 300) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    num = 0;
                }
                if(update!=-1)
                    count++;
            }
            database.setTransactionSuccessful();
        } finally {
            if (database != null)
                database.endTransaction();
        }
        return count;
    }

    //将nodes的状态设置为4
    public int markNodesStatus4(ArrayList<AppNode> nodes,SQLiteDatabase database){
        // Sets status 4 on each node's package row, committing every 300 updates; the count
        // follows the same rule as updateDownloadNodes.
        ContentValues values = new ContentValues();
        int num = 0;
        int count = 0;
        try {
            database.beginTransaction();
            for (AppNode app : nodes) {
                values.clear();
                num++;
                MiscUtils.putValues(values,
                        "status", 4
                );
                String[] argArray =  new String[]{app.mPackageName};
                long update = database.update(downTable, values, "package=?", argArray);
                if (num >= 300) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    num = 0;
                }
                if(update!=-1)
                    count++;
            }
            database.setTransactionSuccessful();
        } finally {
            if (database != null)
                database.endTransaction();
        }
        return count;
    }

    //将nodes的状态设置为1
    public int markNodesStatus1(ArrayList<AppNode> nodes,SQLiteDatabase database){
        // Sets status 1, which queues the rows for queryFirstPendingNode and queryActiveNodes.
        ContentValues values = new ContentValues();
        int num = 0;
        int count = 0;
        try {
            database.beginTransaction();
            for (AppNode app : nodes) {
                values.clear();
                num++;
                MiscUtils.putValues(values,
                        "status", 1
                );
                String[] argArray = new String[]{app.mPackageName};
                long update = database.update(downTable, values, "package=?", argArray);
                if (num >= 300) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    num = 0;
                }
                if(update!=-1)
                    count++;
            }
            database.setTransactionSuccessful();
        } finally {
            if (database != null)
                database.endTransaction();
        }
        return count;
    }



    /**
     * 将状态为1或2的记录重置为0
     */
    public int resetActiveNodes(SQLiteDatabase database) {
        // Returns the number of rows changed. Example: rows in status 1, 2 and 4 give 2, and only
        // the first two become 0.
        ContentValues values = new ContentValues();
        values.put("status", 0);
        return database.update(downTable, values, "status=2 or status=1",null);
    }



    //更新状态
    public int updateNodeStatus(AppNode dn,SQLiteDatabase database) {
        // Writes only the status column for the matching package and returns the affected-row
        // count.
        ContentValues values = new ContentValues();
        values.put("status", dn.mStatus);
        String dPkg="package";
        String selection = dPkg+"=?";
        String[] argArray = new String[] {dn.mPackageName};
        return database.update(downTable, values, selection, argArray);
    }

    //跟新下载进度信息
    public int updateNodeProgress(AppNode dn,SQLiteDatabase database) {
        // Writes status together with finished size, total size and progress in one update, so the
        // four values change together.
        ContentValues values = new ContentValues();
        values.put("status", dn.mStatus);
        values.put("finishsiez",dn.mFinishSize);
        values.put("fileseiz",dn.mFileSize);
        values.put("progress",dn.mProgress);
        String dPkg="package";
        String selection = dPkg+"=?";
        String[] argArray = new String[] {dn.mPackageName};
        return database.update(downTable, values, selection, argArray);
    }

    /**
     * Leaves status untouched. Any exception is printed and 0 is returned, the same value as when
     * no row matches.
     */
    public int updateNodeFinishProgress(AppNode dn,SQLiteDatabase database) {
        try {
            ContentValues values = new ContentValues();
            values.put("finishsiez", dn.mFinishSize);
            values.put("progress", dn.mProgress);
            String dPkg = "package";
            String selection = dPkg + "=?";
            String[] argArray = new String[]{dn.mPackageName};
            return database.update(downTable, values, selection, argArray);
        }catch (Exception e){
            e.printStackTrace();
        }
        return 0;
    }

    //获得下一个下载任务
    public AppNode queryFirstPendingNode(SQLiteDatabase database ) {
        Cursor c = null;
        try {
            String selection="status=1";
            // The query overload used here has no limit parameter, so "limit 1" rides in the
            // orderBy string; the result is the status 1 row with the smallest _id.
            String oderStr="_id ASC limit 1";
            // Null columns returns every column in table order. The fixed indexes below (1
            // package, 2 name, 3 version, 4 downurl, 5 logourl, 6 md5, 7 status, 8 fileseiz, 9
            // finishsiez, 10 filepath, 11 progress) break if the schema's column order changes.
            c = database.query(downTable, null, selection, null, null, null, oderStr);
            if (c != null && c.moveToFirst()) {
                AppNode dn = new AppNode();
                dn.mPackageName= c.getString(1);
                dn.mDownUrl= c.getString(4);
                dn.md5 = c.getString(6);
                dn.mLogoUrl = c.getString(5);
                dn.mStatus = c.getInt(7);
                dn.mFileSize = c.getLong(8);
                dn.mFinishSize = c.getLong(9);
                dn.mAppName = c.getString(2);
                dn.mFilePath= c.getString(10);
                dn.mVersionCode = c.getInt(3);
                dn.mProgress=c.getInt(11);
                return dn;
            }
            else
                return null;
        } catch (Exception e) {
            // Any error returns null, the same result as an empty queue.
            e.printStackTrace();
            return null;
        } finally {
            MiscUtils.closeQuietly(c);
        }
    }

    //返回数据库存储的内容并封装AppNode类
    public HashMap<String, AppNode> queryNodesByPackage(SQLiteDatabase database) {
        // Fills only package, md5, status and filepath in each AppNode. Keyed by package, so a
        // later row with the same package overwrites an earlier one.
        HashMap<String, AppNode> nodeMap = new HashMap<String, AppNode>();
        String[] columns = new String[] { "package","md5","status","filepath"};
        Cursor c = null;
        try {
            c = database.query(downTable, columns, null, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    AppNode dn = new AppNode();
                    dn.mPackageName = c.getString(0);
                    dn.md5 = c.getString(1);
                    dn.mStatus = c.getInt(2);
                    dn.mFilePath=c.getString(3);
                    nodeMap.put(dn.mPackageName, dn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return nodeMap;
    }

    //获取状态为2的包名
    public HashSet<String> queryPausedPackages(SQLiteDatabase database){
        HashSet<String> pendingPkgs = new HashSet<String>();
        String[] columns = new String[] { "package"};
        Cursor c = null;
        try {
            // Rows come back in _id order, but the HashSet drops that order.
            c = database.query(downTable, columns, "status=2", null, null, null, "_id ASC");
            if (c != null) {
                while (c.moveToNext()) {
                    pendingPkgs.add(c.getString(0));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return pendingPkgs;
    }

    //获取状态为1或2的nodes
    public ArrayList<AppNode> queryActiveNodes(SQLiteDatabase database) {
        // Returns all status 1 and 2 rows oldest first, using the same column indexes as
        // queryFirstPendingNode. An exception midway returns the nodes read so far.
        ArrayList<AppNode> nodes = new ArrayList<AppNode>();
        String[] columns = null;
        String sel="status=2 or status=1";
        String oderStr="_id ASC";
        Cursor c = null;
        try {
            c = database.query(downTable, columns, sel, null, null, null, oderStr);
            if (c != null) {
                while (c.moveToNext()) {
                    AppNode dn = new AppNode();
                    dn.mPackageName= c.getString(1);
                    dn.mDownUrl= c.getString(4);
                    dn.md5 = c.getString(6);
                    dn.mLogoUrl = c.getString(5);
                    dn.mStatus = c.getInt(7);
                    dn.mFileSize = c.getLong(8);
                    dn.mFinishSize = c.getLong(9);
                    dn.mAppName = c.getString(2);
                    dn.mFilePath= c.getString(10);
                    dn.mVersionCode = c.getInt(3);
                    dn.mProgress=c.getInt(11);
                    nodes.add(dn);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            MiscUtils.closeQuietly(c);
        }
        return nodes;
    }

    //将pkgs的状态设置为4
    public void markPackagesStatus4(ArrayList<String> pkgs,SQLiteDatabase database) {
        // Same batched status 4 update as markNodesStatus4, but keyed by plain package strings and
        // returning nothing.
        ContentValues values = new ContentValues();
        try {
            database.beginTransaction();
            int num = 0;
            String dStaus="status";
            for (String pkg : pkgs) {
                values.clear();
                num++;
                MiscUtils.putValues(
                        values, dStaus, 4
                );
                String selection = "package=?";
                String[] argArray = new String[] { pkg };
                database.update(downTable, values, selection, argArray);
                // The 300-row commit keeps earlier batches even if a later update throws.
                if (num >= 300) {
                    database.setTransactionSuccessful();
                    database.endTransaction();
                    database.beginTransaction();
                    num = 0;
                }
            }
            database.setTransactionSuccessful();
        } finally {
            if (database != null) {
                database.endTransaction();
            }
        }
    }
}
