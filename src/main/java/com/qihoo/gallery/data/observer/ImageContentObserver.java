/*
 * Merges bursts of content-change callbacks into one delayed message 1 on the given Handler.
 * Changes within 1000 ms of the time passed to setStartTime are ignored. Each other change
 * schedules the message 400 ms ahead. A change under 400 ms after the previous one first cancels
 * the pending message, so a steady stream postpones delivery until it stops.
 */
package com.qihoo.gallery.data.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.qihoo.utils.Logger;

public class ImageContentObserver extends ContentObserver {

    public ImageContentObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    private Handler handler;

    private long lastChangeTime =0;

    private long startTime =0;

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Logger.d("ImageContentObserver", "onchange");
        if(System.currentTimeMillis() -startTime < 1000)
        {
            Logger.d("ImageContentObserver", "onchange 时间窗口以内，不响应");
            return;
        }
        Logger.d("ImageContentObserver", "onchange go on");
        if(System.currentTimeMillis() -lastChangeTime < 400) {
            handler.removeMessages(1);
            handler.sendEmptyMessageDelayed(1, 400);
        }
        else
        {
            handler.sendEmptyMessageDelayed(1, 400);
        }
        lastChangeTime = System.currentTimeMillis();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.d("ImageContentObserver", "onchange  selfChange=" + selfChange + " uri=" + uri);
        // The base implementation forwards to onChange(boolean), where the debouncing happens.
        super.onChange(selfChange, uri);
    }

}
