/*
 * Runnable that parses the value's text as an int, stores it under the light's table name in the
 * global table, then reports it as progress. Non-numeric text throws NumberFormatException before
 * anything is stored.
 */
package com.qihoo.flexcloud.core.module.light;

import com.qihoo.flexcloud.core.db.GlobalTable;
import com.qihoo.flexcloud.module.ProgressCallback;

class IdUpdater implements Runnable {

        final Light light;

        final Object value;

        final ProgressCallback callback;

        IdUpdater(final Light light1, final Object value, final ProgressCallback callback1) {
            this.light = light1;
            this.value = value;
            this.callback = callback1;
        }

        @Override
        public void run() {
            int id = Integer.parseInt(this.value.toString());
            GlobalTable.putValue(this.light.getTableName(), String.valueOf(id), this.light.manager2.dbHelper.getWritableDb());
            this.callback.onProgress(id);
        }
    }
