/*
 * Presents several cursors as one, ordering their rows by a shared id column. loadEntries walks
 * every source cursor and records each row's id, cursor and position. Moving this cursor looks up
 * the entry at that position, points current at its cursor and moves that cursor there, and all
 * value getters read from current. Closing, deactivating, requery and observer registration pass
 * through to each non-null source, and an internal observer on the sources resets this cursor's
 * position when their data changes.
 */
package com.qihoo.flexcloud.core.module.media;

import android.annotation.SuppressLint;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MergedCursor extends AbstractCursor {

	/**
	 * The same fourteen columns as PROJECTION_BASIC, followed by width and height at indexes 14
	 * and 15.
	 */
	public static final String PROJECTION_FULL[] = { "_id", // 0
			"_data", // 1
			"mime_type", // 2
			"_display_name", // 3
			"title", // 4
			"_size", // 5
			"bucket_id", // 6
			"bucket_display_name", // 7
			"date_added", // 8
			"date_modified", // 9
			"datetaken", // 10
			"latitude", // 11
			"longitude", // 12
            "description",//13
			"width", // 14
			"height", // 15
	};

	public static final String PROJECTION_BASIC[] = { "_id", // 0
			"_data", // 1
			"mime_type", // 2
			"_display_name", // 3
			"title", // 4
			"_size", // 5
			"bucket_id", // 6
			"bucket_display_name", // 7
			"date_added", // 8
			"date_modified", // 9
			"datetaken", // 10
			"latitude", // 11
			"longitude", // 12
            "description",//13
			
	};

	/**
	 * Row order is computed here by reading every row, and it is rebuilt after requery.
	 */
	public MergedCursor(Cursor[] cursors, int idColumn) {
		this.cursors = cursors;
		this.idColumn = idColumn;
		for (int x = 0; x < this.cursors.length; x++) {
			if (this.cursors[x] != null) {
				// Registered so that any change in a source resets this cursor's position through
				// ObserverForwarder.
				this.cursors[x].registerDataSetObserver(observer);
			}
		}
		loadEntries();
	}

	@Override
	public boolean onMove(int oldPosition, int newPosition) {
		// Entries come from the last loadEntries, so a position past that snapshot fails even if
		// getCount, which asks the sources live, reports more rows.
		if (newPosition >= entries.size()) {
			return false;
		}
		MergedEntry entry = entries.get(newPosition);
		current = entry.cursor;
		current.moveToPosition(entry.position);
		return true;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int x = 0, size = this.cursors.length; x < size; x++) {
			if (cursors[x] != null) {
				count += cursors[x].getCount();
			}
		}
		return count;
	}

	@Override
	public String getString(int column) {
		return current.getString(column);
	}

	@Override
	public short getShort(int column) {
		return current.getShort(column);
	}

	@Override
	public int getInt(int column) {
		return current.getInt(column);
	}

	@Override
	public long getLong(int column) {
		return current.getLong(column);
	}

	@Override
	public float getFloat(int column) {
		return current.getFloat(column);
	}

	@Override
	public double getDouble(int column) {
		return current.getDouble(column);
	}

	@Override
	@SuppressLint("NewApi")
	public int getType(int column) {
		return current.getType(column);
	}

	@Override
	public boolean isNull(int column) {
		return current.isNull(column);
	}

	@Override
	public byte[] getBlob(int column) {
		return current.getBlob(column);
	}

	@Override
	public String[] getColumnNames() {
		// current stays null until a load finds at least one row, so an empty merge reports no
		// columns.
		return current != null ? current.getColumnNames() : new String[0];
	}

	@Override
	public void deactivate() {
		for (int x = 0, size = this.cursors.length; x < size; x++) {
			if (cursors[x] != null) {
				cursors[x].deactivate();
			}
		}
		super.deactivate();
	}

	@Override
	public void close() {
		for (int x = 0, size = this.cursors.length; x < size; x++) {
			if (cursors[x] != null) {
				cursors[x].close();
			}
		}
		super.close();
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		for (int x = 0, size = this.cursors.length; x < size; x++) {
			if (cursors[x] != null) {
				cursors[x].registerContentObserver(observer);
			}
		}
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		for (int x = 0, size = this.cursors.length; x < size; x++) {
			if (cursors[x] != null) {
				cursors[x].unregisterContentObserver(observer);
			}
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		for (int i = 0, size = this.cursors.length; i < size; i++) {
			if (cursors[i] != null) {
				cursors[i].registerDataSetObserver(observer);
			}
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		for (int i = 0, size = this.cursors.length; i < size; i++) {
			if (cursors[i] != null) {
				cursors[i].unregisterDataSetObserver(observer);
			}
		}
	}

	@Override
	public boolean requery() {
		for (int x = 0, size = this.cursors.length; x < size; x++) {
			if (cursors[x] != null) {
				boolean res = cursors[x].requery();
				// Stops at the first source whose requery fails, leaving the old entries in place;
				// later sources are not requeried.
				if (!res) {
					return false;
				}
			}
		}
		loadEntries();
		return true;
	}

	// Collects every row of all cursors and orders them by the id column, newest first
	private final void loadEntries() {
		// Capacity comes from getCount, the total row count of all sources.
		ArrayList<MergedEntry> entries = new ArrayList<MergedEntry>(getCount());
		for (int x = 0; x < cursors.length; x++) {
			Cursor cursor = cursors[x];
			if (cursor == null) {
				continue;
			}
			// Starting from -1 makes moveToNext visit row 0 first; resetting afterwards leaves
			// each source before its first row.
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				// idColumn is used as the index into every source, so all sources must hold the id
				// at the same column index.
				entries.add(new MergedEntry(cursor.getLong(idColumn), cursor,
						cursor.getPosition()));
			}
			cursor.moveToPosition(-1);
		}
		Collections.sort(entries, ENTRY_COMPARATOR);
		this.entries = entries;
		// Points current at the first row's cursor so column getters work before the first move;
		// with no rows, current keeps its earlier value.
		if (entries.size() > 0) {
			current = entries.get(0).cursor;
		}
	}

	private ArrayList<MergedEntry> entries;
	private final int idColumn;
	private final Cursor[] cursors;
	private Cursor current;
	/**
	 * Holds no state, so one instance serves every MergedCursor.
	 */
	private static Comparator<MergedEntry> ENTRY_COMPARATOR = new EntryComparator();

	/**
	 * One merged row: its id value, the source cursor holding it and its position in that cursor.
	 */
	static class MergedEntry {

		MergedEntry(long id, Cursor cursor, int position) {
			this.id = id;
			this.cursor = cursor;
			this.position = position;
		}

		final long id;
		final Cursor cursor;
		final int position;
	}

	static class ObserverForwarder extends DataSetObserver {
		final MergedCursor owner;

		ObserverForwarder(MergedCursor owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onChanged() {
			// mPos is AbstractCursor's position, so after a source changes, the merged cursor sits
			// before its first row until it is moved again.
			owner.mPos = -1;
		}

		@Override
		public void onInvalidated() {
			owner.mPos = -1;
		}

	}

	private final DataSetObserver observer = new ObserverForwarder(this);
}
