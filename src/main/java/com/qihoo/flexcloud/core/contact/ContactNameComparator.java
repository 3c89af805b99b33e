/*
 * Sorts contact cards by initial, with "#" placed after higher-ordered initials such as letters.
 * Cards with equal initials are then ordered by display name using a Chinese-locale collator.
 */
package com.qihoo.flexcloud.core.contact;

import com.qihoo.flexcloud.module.contacts.ContactCard;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

/**
 * 联系人名称排序。
 */
public class ContactNameComparator implements Comparator
{
    @Override
    public int compare(Object a, Object b)
    {
        return compareEntries((ContactCard) a, (ContactCard) b);
    }
    
    public int compareEntries(ContactCard a, ContactCard b)
    {
        int cp = 0;
        try
        {
            String keyA = a.initial;
        	String keyB = b.initial;
            // If either initial is "#", the comparison is reversed: "#" against "A" is positive
            // rather than negative. Two "#" initials give 0 and fall through to the name
            // comparison.
            if (keyA.equals("#") || keyB.equals("#"))
            {
                cp = keyB.compareTo(keyA);
            }
            else
            {
                cp = keyA.compareTo(keyB);
            }
            
            if (cp == 0)
            {
            	Collator comparator = Collator.getInstance(Locale.CHINA);
                cp = comparator.compare(a.getName().getDisplayName(), b.getName().getDisplayName());
            }
        }
        catch (Throwable t)
        {
            // On any failure, such as a null card, initial or name, the error is printed and cp is
            // returned as it stands.
            t.printStackTrace();
        }
        return cp;
    }
}
