/*
 * Keeps the allowed apps in one preferences file as one integer per package name. save replaces
 * the whole set, and loadInto copies it into a caller's map.
 */
package com.qihoo360.accounts.sso.cli.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo360.accounts.sso.cli.store.entry.AccountEntry;

import java.util.ArrayList;
import java.util.Map;

/** The apps the server allowed for single sign-on, kept in preferences (package -> version). */
public final class AccountStore {
    private static final String PREFS = "qihoo360_accounts_sso_packages";

    private AccountStore() {
    }

    public static void loadInto(Context context, Map<String, StoredPackage> out) {
        for (Map.Entry<String, ?> e : prefs(context).getAll().entrySet()) {
            if (e.getValue() instanceof Integer) {
                // Values that are not integers are skipped. A map entry with the same package is
                // overwritten, and other entries already in the map are kept.
                out.put(e.getKey(), new StoredPackage(e.getKey(), (Integer) e.getValue()));
            }
        }
    }

    public static void save(Context context, ArrayList<AccountEntry<AccountInfo>> entries) {
        // clear() runs first so packages absent from the new list disappear; a package listed
        // twice keeps its last version.
        SharedPreferences.Editor editor = prefs(context).edit().clear();
        for (AccountEntry<AccountInfo> entry : entries) {
            editor.putInt(entry.info.packageName, entry.info.versionCode);
        }
        editor.commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
