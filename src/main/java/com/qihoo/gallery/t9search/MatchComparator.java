/*
 * Orders filtered contacts for display. Contacts with a name match come first, ranked by earliest
 * match start, then by how much of the name the match covers, then alphabetically. Contacts
 * matched only by number follow, ranked by match start and then by number text. Contacts with
 * neither match tie with each other at the end. Both contacts must carry nameMatch and
 * numberMatch, as filterContacts sets them.
 */
package com.qihoo.gallery.t9search;

import cn.infinity.t9.T9MatchInfo;

import java.util.Comparator;

final class MatchComparator implements Comparator<Contact> {

    @Override
    public int compare(Contact lhs, Contact rhs) {
        return compareContacts(lhs, rhs);
    }

    public int compareContacts(Contact lhs, Contact rhs) {
        // -1 is the result for the cases that assign nothing: lhs has a name match and rhs does
        // not, or lhs has a number match and rhs does not.
        int result = -1;
        T9MatchInfo nameMatch1 = lhs.nameMatch;
        T9MatchInfo nameMatch2 = rhs.nameMatch;
        if (nameMatch1.isMatched()) {
            if (nameMatch2.isMatched()) {
                int startPos1 = nameMatch1.getStart();
                int startPos2 = nameMatch2.getStart();
                if (startPos1 < startPos2) {
                    result = -1;
                } else if (startPos1 > startPos2) {
                    result = 1;
                } else {
                    int len1 = sumMatchLength(nameMatch1);
                    int len2 = sumMatchLength(nameMatch2);
                    // At the same start, compares unmatched character counts (name length minus
                    // total match length). If the counts differ, the longer total match wins, and
                    // with equal totals the shorter name wins. For example, "ab" and "abc" both
                    // matching 2 characters from position 0 give 0 - 1 = -1, so "ab" sorts first.
                    result = lhs.name.length() - len1 - (rhs.name.length() - len2);
                    if (result != 0) {
                        if (len1 < len2) {
                            result = 1;
                        } else if (len1 > len2) {
                            result = -1;
                        }
                    } else {
                        if (len1 != len2) {
                            // Equal unmatched counts with different match lengths: the longer
                            // total match ranks first.
                            if (len1 < len2) {
                                return 1;
                            }
                            if (len1 > len2) {
                                return -1;
                            }
                        }
                        result = lhs.name.compareToIgnoreCase(rhs.name);
                    }
                }
            }
        } else if (nameMatch2.isMatched()) {
            result = 1;
        } else {
            T9MatchInfo numberMatch1 = lhs.numberMatch;
            T9MatchInfo numberMatch2 = rhs.numberMatch;
            if (numberMatch1.isMatched()) {
                if (numberMatch2.isMatched()) {
                    int startPos1 = numberMatch1.getStart();
                    int startPos2 = numberMatch2.getStart();
                    if (startPos1 < startPos2) {
                        result = -1;
                    } else if (startPos1 > startPos2) {
                        result = 1;
                    } else {
                        // Number matches at the same start fall back to comparing the number
                        // strings.
                        result = lhs.number.compareToIgnoreCase(rhs.number);
                    }
                }
            } else {
                if (numberMatch2.isMatched()) {
                    result = 1;
                } else {
                    result = 0;
                }
            }
        }

        return result;
    }

    /**
     * Adds the length of every node in the chain, whether matched or not.
     */
    private int sumMatchLength(T9MatchInfo info) {
        int len = 0;
        while (info != null) {
            len += info.getLength();
            info = info.getNext();
        }
        return len;
    }
}
