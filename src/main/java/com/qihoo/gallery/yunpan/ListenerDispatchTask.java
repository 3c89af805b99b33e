/*
 * Runnable that dispatchItemChanged posts to the main looper. It carries the event's arguments and
 * calls onItemChanged on every registered listener while holding the listener list's lock, so
 * addListener and removeListener on other threads wait until it finishes.
 */
package com.qihoo.gallery.yunpan;

import com.qihoo.gallery.data.Model.BaseMode;

class ListenerDispatchTask implements Runnable {
    final BackupAndRestoreManager manager;
    final BaseMode baseMode;
    final String nid;
    final int flag;
    final int what;

    ListenerDispatchTask(BackupAndRestoreManager backupAndRestoreManager, BaseMode baseMode, String nid, int flag, int what) {
        this.manager = backupAndRestoreManager;
        this.baseMode = baseMode;
        this.nid = nid;
        this.flag = flag;
        this.what = what;
    }

    @Override
    public void run() {
        synchronized (manager.listeners) {
            for (BackupAndRestoreManager.BackupListener listener : manager.listeners) {
                listener.onItemChanged(baseMode, nid,flag,what);
            }
        }
    }
}
