/*
 * Holds column definitions for the app's SQLite tables as static string arrays. The createSql
 * arrays are flat name/type pairs, two entries per column, while the columns arrays list bare
 * names in the order a query projects them, so a column's cursor position follows from its index.
 * Nested classes that extend another build on the parent's arrays: ExtendedTaskTable appends pairs
 * to TaskTable.createSql, and BlockStateTable repeats the BlockBaseTable names before adding more.
 */
package com.qihoo.flexcloud.core.db;

import com.qihoo.flexcloud.core.util.MiscUtils;

public final class TableSchemas {

    public static class TaskTable {

        /**
         * Thirty pairs; each even index holds a column name and the next index its type, so any
         * edit must add or remove both together.
         */
        public static final String[] createSql = MiscUtils.asArray(new String[]{
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "fpath", "TEXT",
                "ver", "TEXT",
                "ctime", "TEXT",
                "mtime", "TEXT",
                "fsize", "TEXT",
                "fhash", "TEXT",
                "dt", "TEXT",
                "nid", "TEXT",
                "url", "TEXT",
                "proxy", "TEXT",
                "compress", "TEXT",
                "status", "INTEGER",
                "stage", "INTEGER",
                "progress", "INTEGER",
                "created", "INTEGER",
                "finished", "INTEGER",
                "type", "INTEGER",
                "local_file", "TEXT",
                "total_block", "INTEGER",
                "auto", "INTEGER",
                "display_progress", "INTEGER",
                "priority", "INTEGER",
                "job_uri", "TEXT",
                "error_num", "INTEGER",
                "error_desc", "TEXT",
                "transfer_subtype", "INTEGER",
                "aid", "TEXT",
                "ptoken", "TEXT",
                "pqid", "TEXT",
        });
        /**
         * Twenty-nine names; job_uri, declared in createSql, is not among them, and reordering
         * entries shifts the cursor position of every later column.
         */
        public static final String[] columns = MiscUtils.asArray(new String[]{
                "_id",
                "fpath",
                "ver",
                "fhash",
                "nid",
                "dt",
                "url",
                "proxy",
                "fsize",
                "created",
                "compress",
                "status",
                "progress",
                "type",
                "local_file",
                "total_block",
                "stage",
                "finished",
                "ctime",
                "mtime",
                // display progress
                "display_progress",
                "auto", "transfer_subtype", "priority", "error_num", "error_desc",
                "aid", "ptoken", "pqid"
        });
    }


    public static final class ExtendedTaskTable extends TaskTable {
        /**
         * Appends ten more pairs after TaskTable.createSql, keeping the name/type alternation
         * because each addition is itself a pair; auto_commit is declared here but not listed in
         * columns3.
         */
        public static final String[] fullColumns = MiscUtils.concatStrings(createSql,
                new String[]{
                        "addr_tk", "TEXT",
                        "commit_tk", "TEXT",
                        "auto_commit", "INTEGER",
                        "found", "INTEGER",
                        "tid", "TEXT",
                        "photo_compress", "INTEGER",
                        "ext_info", "TEXT",
                        "real_local_file", "TEXT",
                        "real_fszie", "INTEGER",
                        "real_fhash", "TEXT",
                });
        /**
         * Thirty-nine names at positions 0 to 38: TaskTable.columns' twenty-nine in the same
         * order, then ten extra columns, with job_uri placed between photo_compress and ext_info.
         */
        public static final String[] columns3 = MiscUtils.asArray(new String[]{
                "_id",
                "fpath",
                "ver",
                "fhash",
                "nid",
                "dt",
                "url",
                "proxy",
                "fsize",
                "created",
                "compress",
                "status",
                "progress",
                "type",
                "local_file",
                "total_block",
                "stage",
                "finished",
                "ctime",
                "mtime",
                // display progress
                "display_progress",
                "auto", "transfer_subtype", "priority", "error_num", "error_desc",
                "aid", "ptoken", "pqid","addr_tk", "commit_tk",
                "found",
                "tid",
                "photo_compress"
                ,"job_uri"

                ,"ext_info"

		        ,"real_local_file","real_fszie","real_fhash"


        });
    }


    /**
     * Nine names only, with no types.
     */
    public static class BlockBaseTable {
        public static final String[] columns = new String[]{
                "_id",
                "jobid",
                "bidx",
                "boffset",
                "bsize",
                "bhash",
                "dt",
                "status",
                "finished_time"};
    }

    public static class BlockStateTable extends BlockBaseTable {
        /**
         * Restates the nine BlockBaseTable names in the same order, so positions 0 to 8 match,
         * then adds five more at 9 to 13.
         */
        public static final String[] columns2 = new String[]{
                "_id",
                "jobid",
                "bidx",
                "boffset",
                "bsize",
                "bhash",
                "dt",
                "status",
                "finished_time",
                "qid",
                "tid",
                "found",
                "block_status",
                "block_state"};
    }

    public static class TransferRecordTable {
        /**
         * Sixteen names, including transfer_type, which TaskTable.createSql does not declare.
         */
        public static final String[] columns = MiscUtils.asArray(new String[]{
                "_id",
                "nid",
                "status",
                "stage",
                "local_file",
                "fpath",
                "display_progress",
                "created",
                "transfer_type",
                "job_uri",
                "fsize",
                "finished",
                "transfer_subtype",
                "error_num",
                "error_desc",
                "type"
        });
    }

    public static class AppTable {
        /**
         * package is declared TEXT UNIQUE, so a table built from these pairs accepts at most one
         * row per package value.
         */
        public static final String[] createSql = MiscUtils.asArray(new String[]{
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "package", "TEXT UNIQUE",
                "status", "INTEGER",
                "rid", "TEXT",
        });

        /**
         * A wider variant keeping the _id, package and status pairs and adding name, version,
         * download, file and progress columns.
         */
        public static final String[] createSqlFull = MiscUtils.asArray(new String[]{
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "package", "TEXT UNIQUE",
                "name", "TEXT",
                "version", "INTEGER",
                "downurl", "TEXT",
                "logourl", "TEXT",
                "md5", "TEXT",
                "status", "INTEGER",
                "fileseiz", "INTEGER",
                "finishsiez", "INTEGER",
                "filepath", "TEXT",
                "progress", "INTEGER"
        });

    }
    public static class ContactTable {
        /**
         * cid is UNIQUE, allowing one row per cid.
         */
        public static final String[] createSql = MiscUtils.asArray(new String[]{
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "cid", "INTEGER UNIQUE",
                "localver", "TEXT",
                "account_name", "TEXT",
                "account_type", "TEXT",
                "rid", "TEXT",
                "operate", "INTEGER",
                "starred", "TEXT",
                "fullname", "TEXT",
                "lookkey", "TEXT",
                "photo_id", "INTEGER",
                "index_1", "TEXT"

        });

    }
    public static class FileOpTable {
        /**
         * lid is UNIQUE, giving one row per lid.
         */
        public static final String[] createSql = MiscUtils.asArray(new String[]{
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "lid", "INTEGER UNIQUE",
                "name", "TEXT",
                "rid", "TEXT ",
                "operate", "INTEGER"});
    }
    public static class PhotoOpTable {
        /**
         * lid is UNIQUE here too, while rid is INTEGER rather than TEXT as in FileOpTable.
         */
        public static final String[] createSql = MiscUtils.asArray(new String[]{
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "lid", "INTEGER UNIQUE",
                "rid", "INTEGER",
                "photo_id", "INTEGER",
                "op", "INTEGER",
                "path", "TEXT",
                "change", "INTEGER"});
    }

    public static class KeyValueTable {

        /**
         * key is UNIQUE, so each key has at most one value row; index_1 to index_3 are extra
         * columns.
         */
        public static final String[] createSql = MiscUtils.asArray(new String[]{
                "_id", "INTEGER PRIMARY KEY AUTOINCREMENT",
                "key", "TEXT UNIQUE",
                "value", "TEXT",
                "index_1", "INTEGER",
                "index_2", "TEXT",
                "index_3", "TEXT"});
    }
    public static class IndexTable {

        public static final String[] createSql = MiscUtils.asArray(new String[]{
                 "_id", "INTEGER PRIMARY KEY autoincrement",
                 "rid", "TEXT",
                 "md5", "TEXT",
                  "index_1", "TEXT",
                "date", "TEXT" ,
                 "help", "TEXT"
        });
        /**
         * Assigned in the static block; the trailing comma in the initializer adds no element,
         * leaving four names, a subset of createSql without date and help.
         */
        public final static String[] columns ;
        static {
            columns = new String[]{"_id","rid","md5","index_1",};
        }

    }
    public static class CompressTable {
        /**
         * Unlike the other createSql arrays, it has no _id pair; eight pairs in all.
         */
        public static final String [] createSql = MiscUtils.asArray(new String[]{
                "type","INTEGER",
                "nid" , "TEXT",
                "local_file","TEXT",
                "size", "INTEGER",
                "md5", "TEXT",
                "photo_compress","INTEGER",
                "compress_size","INTEGER",
                "compress_hash","TEXT",
        });
        /**
         * The same eight names as createSql in the same order, declared directly without
         * MiscUtils.asArray.
         */
        public static final String [] columns= new String[]{
                "type",
                "nid" ,
                "local_file",
                "size",
                "md5",
                "photo_compress",
                "compress_size",
                "compress_hash",
        };

    }

}
