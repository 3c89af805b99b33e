/*
 * Extends the SMS message entry with extra per-message fields such as thread id, read, seen, lock,
 * status and hidden flags. Records sort by date in ascending order through the raw Comparable.
 * toString appends these fields after the Message2 text.
 */
package com.qihoo.flexcloud.module.sms;

/**
 * SMS边备份边同步
 * 
 */
public class SmsRecord extends SmsMessageItem implements Comparable {
    public long threadId = 0;
    public String person;
    public int protocol;
    /**
     * read and seen default to true and status to -1, so records not filled in otherwise start as
     * read and seen.
     */
    public boolean read = true;
    public int status = -1;
    public int type;
    public boolean replyPathPresent;
    public String subject = "";
    public String serviceCenter = "";
    public boolean locked;
    public int errorCode;
    public boolean seen = true;
    public String groupId;
    public boolean hidden; // 是否已删除

    @Override
    public int compareTo(Object another) {
        // Casts without a check, so comparing with anything other than a SmsRecord throws
        // ClassCastException; null throws NullPointerException.
        return compareDate((SmsRecord) another);
    }

    /**
     * Returns only -1, 0 or 1. For this date 1000 and another 5000 it returns -1, so earlier
     * records sort first.
     */
    public int compareDate(SmsRecord another) {
        // Compares the dates directly, so large gaps keep the correct sign.
        return date < another.date ? -1 : (date == another.date ? 0 : 1);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(",").append("threadId=").append(threadId).append(",");
        sb.append("person=").append(person).append(",");
        sb.append("protocol=").append(protocol).append(",");
        sb.append("read=").append(read).append(",");
        sb.append("status=").append(status).append(",");
        sb.append("type=").append(type).append(",");
        sb.append("reply_path_present=").append(replyPathPresent)
                .append(",");
        sb.append("subject=").append(subject).append(",");
        sb.append("serviceCenter=").append(serviceCenter).append(",");
        sb.append("locked=").append(locked).append(",");
        sb.append("errorCode=").append(errorCode).append(",");
        sb.append("seen=").append(seen).append(",");
        sb.append("gid=").append(groupId).append(",");
        sb.append("hidden=").append(hidden);
        return sb.toString();
    }
}
