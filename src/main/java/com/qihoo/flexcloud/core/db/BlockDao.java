/*
 * Stores the blocks of a transfer job as rows in a table whose name is fixed at construction.
 * insertBlocks writes each block with status 0 and copies the new row id and the job id back onto
 * the block object. queryByJobId reads the rows back in `_id` order through readBlock, and
 * readBlockRow maps fixed column positions to fields. The shared mapper has an upload variant that
 * reads five more columns. updateStatus changes one row by `_id` and stamps a finish time for one
 * status value.
 */
package com.qihoo.flexcloud.core.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.beans.job.TransferBlock;
import com.qihoo.flexcloud.core.beans.transfer.UploadBlock;
import com.qihoo.flexcloud.core.util.MiscUtils;

import java.util.ArrayList;

public class BlockDao {
   public final String table;

   public BlockDao(String table) {
      this.table = table;
   }

   /**
    * Returns how many rows were actually inserted. For example, with three blocks where one insert
    * returns -1 or throws, the result is 2 and the loop still processes every block.
    */
   public int insertBlocks(ArrayList<TransferBlock> blocks, long jobId, SQLiteDatabase database) {
      ContentValues values = new ContentValues();
      Long jobIdValue = new Long(jobId);
      Integer initialStatus = Integer.valueOf(0);

      int inserted = 0;
      for(TransferBlock block : blocks) {
         // One ContentValues is reused for every block, so it is cleared first to keep the
         // previous block's values out of this row.
         values.clear();
         MiscUtils.putValues(values, new Object[]{"jobid", jobIdValue, "bidx", Integer.valueOf(block.blockIndex), "boffset", Long.valueOf(block.blockOffset), "bsize", Long.valueOf(block.blockSize), "bhash", block.blockHash, "dt", block.blockTime, "status", initialStatus});

         try {
            // `insert` returns -1 on failure, and that -1 is still stored in `block.id`. `jobId`
            // is assigned even when the insert failed.
            block.id = database.insert(this.table, null, values);
            block.jobId = jobId;
            if(block.id != -1L) {
               ++inserted;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return inserted;
   }

   public int deleteByJobId(long jobId, SQLiteDatabase database) {
      // The job id is a long concatenated into the where clause, so the clause can only hold
      // digits and an optional sign.
      return database.delete(this.table, "jobid=" + Long.toString(jobId), null);
   }

   public ArrayList<TransferBlock> queryByJobId(long jobId, SQLiteDatabase database) {
      // readBlockRow reads by column index, so the order of `BlockBaseTable.columns` must match
      // the positions 0 to 8 used there.
      Cursor cursor = database.query(this.table, TableSchemas.BlockBaseTable.columns, "jobid=" + Long.toString(jobId), null, null, null, "_id asc");
      ArrayList<TransferBlock> blocks = new ArrayList<>(cursor.getCount());

      try {
         while(cursor.moveToNext()) {
            blocks.add(this.readBlock(cursor));
         }
      } finally {
         MiscUtils.closeQuietly(cursor);
      }

      return blocks;
   }

   /**
    * Always builds a plain TransferBlock, never the upload variant.
    */
   public final TransferBlock readBlock(Cursor cursor) {
      return readBlockRow(cursor, false);
   }

   public int updateStatus(long id, int status, SQLiteDatabase database) {
      ContentValues values = new ContentValues();
      // A status of -1 means leave it unchanged. Status 2 also records the current time in
      // `finished_time`.
      if(status != -1) {
         values.put("status", Integer.valueOf(status));
         if(status == 2) {
            values.put("finished_time", Long.valueOf(System.currentTimeMillis()));
         }
      }

      // With nothing to write, the method returns 0 without touching the database.
      if(values.size() == 0) {
         return 0;
      }

      return database.update(this.table, values, "_id=" + id, null);
   }

   /**
    * The cursor must already sit on a row. Columns 0 to 8 are common to both block kinds, and with
    * `upload` set, columns 9 to 13 must also exist.
    */
   protected static TransferBlock readBlockRow(Cursor cursor, boolean upload) {
      TransferBlock block;
      if(upload) {
         block = new UploadBlock();
      } else {
         block = new TransferBlock();
      }

      block.id = cursor.getLong(0);
      block.jobId = cursor.getLong(1);
      block.blockIndex = cursor.getInt(2);
      block.blockOffset = cursor.getLong(3);
      block.blockSize = cursor.getLong(4);
      block.blockHash = cursor.getString(5);
      block.blockTime = cursor.getString(6);
      block.status = cursor.getInt(7);
      block.doneSize = cursor.getLong(8);
      if(upload) {
         // Upload rows carry extra columns after the common block columns.
         UploadBlock uploadBlock = (UploadBlock)block;
         uploadBlock.serverPath = cursor.getString(9);
         uploadBlock.serverToken = cursor.getString(10);
         uploadBlock.foundFlag = cursor.getInt(11);
         uploadBlock.attempts = cursor.getInt(12);
         uploadBlock.uploadState = cursor.getInt(13);
      }

      return block;
   }
}
