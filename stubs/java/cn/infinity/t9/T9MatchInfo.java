/*
 * Stand-in for the T9 search library's cn.infinity.t9.T9MatchInfo (not served by any registry here): where
 * a T9 query matched a text, as a chain of segments (start and length in the text's characters).
 */
package cn.infinity.t9;

public class T9MatchInfo {
    private final boolean mMatched;
    private final int mStart;
    private final int mLength;
    private T9MatchInfo mNext;

    T9MatchInfo(boolean matched, int start, int length) {
        mMatched = matched;
        mStart = start;
        mLength = length;
    }

    static T9MatchInfo noMatch() {
        return new T9MatchInfo(false, 0, 0);
    }

    public boolean isMatched() {
        return mMatched;
    }

    public int getStart() {
        return mStart;
    }

    public int getLength() {
        return mLength;
    }

    public T9MatchInfo getNext() {
        return mNext;
    }
}
