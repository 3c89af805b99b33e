/*
 * Passes every progress report, its stored mode and the constant 4 to
 * ContactManager.dealRestoreProgress, returning whatever that method decides.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;

class SyncModeFilterD implements ContactAccessor.ProgressCallback {
    final ContactManager owner;
    final int mode;

    SyncModeFilterD(ContactManager owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public boolean onProgress(int progress) {
        return owner.dealRestoreProgress(progress, mode, 4);
    }
}
