/*
 * Combines a group of upload and download statuses into one. Callers fill the uploads and
 * downloads lists and then call reset. reset picks a mode from which lists have entries and
 * rebuilds the session counters from every member.
 */
package com.qihoo.flexcloud.core.manager.transfer;

import java.util.ArrayList;

/**
 * 任务组执行状态，包括上传组与下载组
 * 
 */
public class GroupTransferStatus extends TransferStatus {
    public TransferStatus totalStatus;
    public TransferStatus currentStatus;
    public ArrayList<TransferStatus> uploads;
    public ArrayList<TransferStatus> downloads;
    public int mode;

    public GroupTransferStatus() {
        totalStatus = new TransferStatus();
        currentStatus = new TransferStatus();
        uploads = new ArrayList<>();
        downloads = new ArrayList<>();
    }

    /**
     * 根据上传组与下载组确定模式，并重新累加任务数据
     */
    public void reset() {
        // Mode 3 means both lists have entries, 1 means uploads only, 2 means downloads only, and
        // 0 means neither.
        if (uploads.size() != 0 && downloads.size() != 0) {
            mode = 3;
        } else if (uploads.size() != 0) {
            mode = 1;
        } else if (downloads.size() != 0) {
            mode = 2;
        } else {
            mode = 0;
        }
        // Zeroes the session counters first, so calling reset again does not count the members
        // twice.
        resetSession();
        for (TransferStatus u : uploads) {
            addSession(u);
        }
        for (TransferStatus d : downloads) {
            addSession(d);
        }
    }

}
