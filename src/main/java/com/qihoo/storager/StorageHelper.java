/*
 * Passes name and mode straight to the context's shared-preferences lookup, adding nothing.
 */
package com.qihoo.storager;

import android.content.Context;
import android.content.SharedPreferences;

public class StorageHelper {

    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
