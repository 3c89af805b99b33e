/*
 * Adapts ContactAccessor's progress callback to ContactManager. Each progress value goes to
 * dealSyncProgress along with the stored index and the fixed value 4, and that call's boolean is
 * returned.
 */
package com.qihoo.flexcloud.core.manager;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;

class IntCheckAdapter implements ContactAccessor.ProgressCallback {
    final ContactManager controller;
    final int index;

    IntCheckAdapter(ContactManager manager, int i) {
        controller = manager;
        index = i;
    }

    @Override
    public boolean onProgress(int i) {
        return controller.dealSyncProgress(i, index, 4);
    }
}
