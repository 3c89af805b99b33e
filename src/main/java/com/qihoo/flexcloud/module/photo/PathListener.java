/*
 * Callback handed the new path string; it extends ErrorCallback.
 */
package com.qihoo.flexcloud.module.photo;

import com.qihoo.flexcloud.module.ErrorCallback;

public interface PathListener extends ErrorCallback {
    void onPathChanged(String path);
}
