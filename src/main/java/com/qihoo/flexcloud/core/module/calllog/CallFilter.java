/*
 * Holds a call's date, type and duration as a value key, so a set of these can show whether a call
 * with the same three values already exists; the phone number takes no part in the match.
 */
package com.qihoo.flexcloud.core.module.calllog;

import com.qihoo.flexcloud.module.calllog.CallLogEntry;

public class CallFilter {
    public long date;
    public int type;
    public long duration;
    
    public CallFilter(){};
    
    public CallFilter(CallLogEntry info){
        date = info.date;
        type = info.type;
        duration = info.duration;
    }
    
    @Override
    public boolean equals(Object o) {
        CallFilter another = (CallFilter)o;
        return date == another.date && type == another.type && duration == another.duration;
    }
    
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
    
    public void setType(int t) {
        type = t;
        switch (t) {
        case 1:
        case 2:
        case 3:
        default:
            break;
        case 4:
            
            break;
        }
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("CallFilter").append(" [");
        sb.append("type=").append(type).append(", ");
        sb.append("duration=").append(duration).append(", ");
        sb.append("date=").append(date).append("]");
        return sb.toString();
    }
}
