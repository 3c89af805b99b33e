/*
 * Contact progress callback that ignores the progress value, calls
 * ContactManager.updateSyncProgress(false, 1, 3) on each report and always returns true.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;

class ForcedSyncFilter implements ContactAccessor.ProgressCallback {
    final ContactManager owner;

    ForcedSyncFilter(ContactManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean onProgress(int progress) {
        owner.updateSyncProgress(false, 1, 3);
        return true;
    }
}
