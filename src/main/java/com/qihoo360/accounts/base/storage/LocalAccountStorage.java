/*
 * Stores accounts in a private, multi-process SharedPreferences file, one entry per account keyed
 * by its id, with each value being the account's JSON encrypted by CipherUtils. Saving turns an
 * account into JSON, encrypts it and commits it. Loading decrypts each entry back into a
 * QihooAccount and drops any entry that fails. The cipher key is a static prefix that every
 * instance and prefs name share.
 */
package com.qihoo360.accounts.base.storage;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.base.utils.AppUtils;
import com.qihoo360.accounts.base.utils.CipherUtils;
import com.qihoo.utils.Md5Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LocalAccountStorage implements AccountStorage {

    /**
     * Changing this with setPrefsName points all later calls at another file; entries already
     * written stay in the old one.
     */
    private String prefsName = "qihoo360_accounts_local";
    /**
     * Static, so it is computed once per process and then reused as the cipher key by every
     * instance.
     */
    private static String cachePrefix;

    public LocalAccountStorage() {

    }

    public void setPrefsName(String prefsName) {
        this.prefsName = prefsName;
    }

    @Override
    public QihooAccount[] loadAccounts(Context context) {

        // The key must be set before decrypt below uses it.
        ensureCachePrefix(context);

        Map<String, ?> map = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).getAll();
        if (map == null)
            return null;

        Set<String> set = map.keySet();
        if (set == null)
            return null;

        List<QihooAccount> ret = new ArrayList<QihooAccount>();
        for (String key : set) {

            // Keys are account ids, and values are the encrypted strings that saveAccount wrote.
            String content = map.get(key).toString();
            if (TextUtils.isEmpty(content))
                continue;

            content = CipherUtils.decrypt(content, cachePrefix);
            if (TextUtils.isEmpty(content))
                continue;

            // An entry that fails to parse is skipped instead of failing the whole load.
            try {
                JSONObject root = new JSONObject(content);
                ret.add(new QihooAccount(root));
            } catch (Throwable e) {
            }
        }

        // An empty result is returned as null, not as a zero-length array.
        if (ret.size() <= 0)
            return null;

        QihooAccount[] accounts = new QihooAccount[ret.size()];
        ret.toArray(accounts);

        return accounts;
    }

    @Override
    public void saveAccount(Context context, QihooAccount account) {
        ensureCachePrefix(context);

        // The id is the preferences key, so an account without one cannot be stored, and saving
        // the same id again replaces the earlier entry.
        if (account == null || TextUtils.isEmpty(account.id)) {
            return;
        }

        JSONObject root = account.toJson();
        if (root == null) {
            return;
        }

        String content = root.toString();
        if (TextUtils.isEmpty(content)) {
            return;
        }

        content = CipherUtils.encrypt(content, cachePrefix);
        if (TextUtils.isEmpty(content)) {
            return;
        }

        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .edit().putString(account.id, content).commit();
    }

    @Override
    public void removeAccount(Context context, QihooAccount account) {
        if (account == null || TextUtils.isEmpty(account.id)) {
            return;
        }

        // Removal only needs the key, so no cipher key is set up here.
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS)
                .edit().remove(account.id).commit();
    }

    @Override
    public boolean hasAccount(Context context, QihooAccount account) {
        if (account == null) {
            return false;
        }

        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).contains(account.id);
    }

    /**
     * On first use, hashes the identity string with the uid appended (for uid 10050, "10050" is
     * appended) and keeps the first 8 chars, or uses the fixed literal if the hash is shorter.
     */
    private final static void ensureCachePrefix(Context context) {
        if (!TextUtils.isEmpty(cachePrefix)) {
            return;
        }

        String identity = AppUtils.getIdentity(context) + context.getApplicationInfo().uid;
        identity = Md5Utils.md5(identity);
        if (identity.length() >= 8) {
            cachePrefix = identity.substring(0, 8);
        } else {
            cachePrefix = "localkey";
        }
    }
}
