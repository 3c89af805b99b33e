/*
 * Progress callback that forwards each progress value with its fixed mode and the constant 3 to
 * ContactManager.dealSyncProgress and returns that answer unchanged.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;

class SyncModeFilterA implements ContactAccessor.ProgressCallback {
    final ContactManager owner;
    final int mode;

    SyncModeFilterA(ContactManager owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public boolean onProgress(int progress) {
        return owner.dealSyncProgress(progress, mode, 3);
    }
}
