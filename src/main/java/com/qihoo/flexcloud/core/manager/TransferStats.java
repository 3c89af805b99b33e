/*
 * Tracks transfer totals and speeds for a set of jobs. It keeps byte counts loaded from the
 * database and adjusted as jobs change, a TrafficMeter sampled for download and upload speed, the
 * in-memory job list, and per-tag indexes. Lookups over the job list are linear scans by id.
 */
package com.qihoo.flexcloud.core.manager;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.core.db.TransferDao;
import com.qihoo.flexcloud.core.manager.transfer.TransferStatus;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.core.util.TrafficMeter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class TransferStats extends TransferStatus {
	public TrafficMeter counter;
	/**
	 * Maps a tag to an index; -1 is never stored, because setIndex removes the tag instead.
	 */
	public HashMap<String, Integer> tagIndexes;
	protected ArrayList<TransferJob> blocks;
	protected HashSet<Object> seen;

	public TransferStats() {
		counter = new TrafficMeter();
		tagIndexes = new HashMap();
		blocks = new ArrayList(10);
		seen = new HashSet();
	}

	/**
	 * Returns null both when no job has the id and when the scan throws, for example if the list
	 * changes during iteration.
	 */
	public TransferJob findBlock(long id) {
		try {
			Iterator<TransferJob> iterator = this.blocks.iterator();
			do {
				if (!iterator.hasNext()) {
					return null;
				}
				TransferJob block = iterator.next();
				if (block.id == id) {
					return block;
				}
			} while (true);
		} catch (Exception e) {
		}
		return null;
	}

	public void setIndex(String tag, int index) {
		if (index == -1) {
			this.tagIndexes.remove(tag);
			return;
		}
		this.tagIndexes.put(tag, index);
	}

	/**
	 * Only existing tags are updated; replacing the value of an existing key is not a structural
	 * change, so the iteration stays valid.
	 */
	public void setAllIndex(int index) {
		Iterator<String> iterator = this.tagIndexes.keySet().iterator();
		while (iterator.hasNext()) {
			this.tagIndexes.put(iterator.next(), index);
		}
	}

	public void reset() {
		this.counter.recordSample();
		// After each new sample, speeds[0] becomes the download speed and speeds[1] the upload
		// speed.
		int[] speeds = this.counter.speeds;
		this.downSpeed = speeds[0];
		this.upSpeed = speeds[1];
	}

	public void loadStats(SQLiteDatabase database, TransferDao dao) {
		Cursor cursor = dao.queryRecent(database);
		try {
			cursor.moveToNext();
			// Replaces the totals from the first row; for example, a block count of 3 gives 3 ×
			// 524288 = 1572864 finished bytes.
			this.totalBytes = cursor.getLong(0);
			// column 1 counts 512 KiB blocks
			this.finishedBytes = (524288L * cursor.getLong(1));
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	public void addSize(long size) {
		this.finishedBytes += size;
	}

	/**
	 * add true grows both totals; false subtracts the same amounts, undoing an earlier add.
	 */
	public void adjustStats(long id, long total, long finished, boolean add) {
		if (add) {
			this.totalBytes += total;
			this.finishedBytes += finished;
			return;
		}
		this.totalBytes -= total;
		this.finishedBytes -= finished;
	}

	public void loadCount(SQLiteDatabase database, TransferDao dao) {
		// Adds the subtype 1000 rows on top of the current totals instead of replacing them, so
		// calling it after loadStats accumulates both.
		loadCountBy(1000, database, dao);
	}

	private final void loadCountBy(int type, SQLiteDatabase database, TransferDao dao) {
		Cursor cursor = dao.queryBySubtype(type, database);
		try {
			cursor.moveToNext();
			this.totalBytes += cursor.getLong(0);
			this.finishedBytes += 524288L * cursor.getLong(1);
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	@Override
	public void clearTotals() {
		super.clearTotals();
		// The old meter is reset and then replaced with a fresh one, so speeds start over from no
		// samples.
		this.counter.reset();
		this.counter = new TrafficMeter();
	}

	public long totalSize() {
		long total = 0L;
		// Sums each job's completed block size; an empty list gives 0.
		for (TransferJob block : this.blocks) {
			total = block.sumCompletedBlockSize() + total;
		}
		return total;
	}

	protected boolean containsId(long id) {
		boolean found = true;
		Iterator<TransferJob> iterator = this.blocks.iterator();
		// Stops at the first job whose id matches and returns true; returns false when the list
		// runs out.
		do {
			if (!iterator.hasNext()) {
				return false;
			}

		} while (id != iterator.next().id);
		return found;
	}
}
