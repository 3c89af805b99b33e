/*
 * Orders merged cursor rows by id from largest to smallest: ids 5 and 9 give -(5-9)=4, so 9 sorts
 * first.
 */
package com.qihoo.flexcloud.core.module.media;

import java.util.Comparator;

final class EntryComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return compareEntries((MergedCursor.MergedEntry) o1, (MergedCursor.MergedEntry) o2);
	}

	public int compareEntries(MergedCursor.MergedEntry entry1, MergedCursor.MergedEntry entry2) {
		return -(int) (entry1.id - entry2.id);
	}
}
