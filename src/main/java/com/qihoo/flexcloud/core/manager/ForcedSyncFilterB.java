/*
 * Contact progress callback that ignores the progress value, calls
 * ContactManager.updateRestoreProgress(false, 1, 4) on every report and always returns true.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;

class ForcedSyncFilterB implements ContactAccessor.ProgressCallback {
    final ContactManager owner;

    ForcedSyncFilterB(ContactManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean onProgress(int progress) {
        owner.updateRestoreProgress(false, 1, 4);
        return true;
    }
}
