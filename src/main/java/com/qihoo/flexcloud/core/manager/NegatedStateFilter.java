/*
 * Contact progress callback that returns the negation of ContactManager.isSyncCancelled(),
 * ignoring the progress value, so reporting continues only while not cancelled.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;

class NegatedStateFilter implements ContactAccessor.ProgressCallback {
    final ContactManager owner;

    NegatedStateFilter(ContactManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean onProgress(int progress) {
        return !owner.isSyncCancelled();
    }
}
