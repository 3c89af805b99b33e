/*
 * Sorts AddressBookDevice objects by descending float rank through compareRank. A failed cast in
 * compare is not caught and reaches the caller.
 */
package com.qihoo.flexcloud.core.contact;

import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;

import java.util.Comparator;

/**
 * 按排名降序排序。
 */
public class RankComparator implements Comparator
{
	@Override
	public int compare(Object a, Object b)
    {
        return compareRank((AddressBookDevice) a, (AddressBookDevice) b);
    }
    
    /**
     * Higher rank comes first: returns -1 when a ranks strictly above b, 1 when strictly below, otherwise 0.
     */
    public int compareRank(AddressBookDevice a, AddressBookDevice b)
    {
    	int cp = 0;
        // A null device or a failing getRank is printed and counts as equal. A NaN rank also gives
        // 0, because both comparisons are false.
        try
        {
            float rankA = a.getRank();
            float rankB = b.getRank();
            if (rankA > rankB)
            {
                cp = -1;
            }
            else if (rankA < rankB)
            {
                cp = 1;
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return cp;
    }
}
