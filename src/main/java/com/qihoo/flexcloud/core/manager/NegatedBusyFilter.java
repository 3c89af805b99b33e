/*
 * Contact progress callback that returns the negation of ContactManager.isPaused(): false while
 * paused, true otherwise, ignoring the progress value.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;

class NegatedBusyFilter implements ContactAccessor.ProgressCallback {
    final ContactManager owner;

    NegatedBusyFilter(ContactManager owner) {
        this.owner = owner;
    }

    @Override
    public boolean onProgress(int progress) {
        return !owner.isPaused();
    }
}
