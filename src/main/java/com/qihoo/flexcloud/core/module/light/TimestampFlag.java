/*
 * Mutable pair of a timestamp and a boolean flag, both held in public fields.
 */
package com.qihoo.flexcloud.core.module.light;

public class TimestampFlag {
    public long timestamp;
    public boolean flag;

    public TimestampFlag(long timestamp, boolean flag) {
        this.timestamp = timestamp;
        this.flag = flag;
    }
}
