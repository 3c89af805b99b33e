/*
 * Stores the shared accounts in one preferences file under three key families per qid: acc_ holds
 * the account as JSON, bind_ the comma-joined bound package names, and data_<qid>_<key> single
 * values. validateAccount writes the account and adds a binding. unbindAccount drops a binding
 * and, once none remain, removes all three families.
 */
package com.qihoo360.accounts.sso.svc.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qihoo360.accounts.QihooAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The accounts the service shares: each account (by qid) with the packages bound to it and its
 * key/value data. An account is dropped when its last package unbinds.
 */
public class AccountStore {
    private static final String PREFS = "qihoo360_accounts_sso_store";
    private final Context context;

    public AccountStore(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public QihooAccount[] getAccounts(String packageName) {
        List<QihooAccount> list = new ArrayList<QihooAccount>();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (e.getKey().startsWith("acc_")) {
                try {
                    // A JSONException while building the account skips that entry, so the array
                    // can be shorter than the number of acc_ keys.
                    list.add(new QihooAccount(new JSONObject((String) e.getValue())));
                } catch (JSONException ignored) {
                    // a damaged entry is skipped
                }
            }
        }
        return list.toArray(new QihooAccount[list.size()]);
    }

    public void saveAccount(QihooAccount account) {
        prefs().edit().putString("acc_" + account.qid, account.toJson().toString()).commit();
    }

    public boolean validateAccount(QihooAccount account, String packageName) {
        // The account is rewritten first, so a repeated call with the same qid refreshes its
        // stored fields; the method returns true in every case.
        saveAccount(account);
        List<String> pkgs = bindings(account);
        if (!pkgs.contains(packageName)) {
            pkgs.add(packageName);
        }
        prefs().edit().putString("bind_" + account.qid, TextUtils.join(",", pkgs)).commit();
        return true;
    }

    public boolean unbindAccount(QihooAccount account, String packageName) {
        List<String> pkgs = bindings(account);
        // An unknown package leaves the list unchanged; if that list was already empty, the
        // account is still deleted below.
        pkgs.remove(packageName);
        SharedPreferences.Editor editor = prefs().edit();
        if (pkgs.isEmpty()) {
            // When the last binding is gone, the account, its bindings and every data_<qid>_ key
            // are removed in one commit; the trailing underscore keeps qid 12 from matching
            // data_123_ keys.
            editor.remove("acc_" + account.qid).remove("bind_" + account.qid);
            for (String key : prefs().getAll().keySet()) {
                if (key.startsWith("data_" + account.qid + "_")) {
                    editor.remove(key);
                }
            }
        } else {
            editor.putString("bind_" + account.qid, TextUtils.join(",", pkgs));
        }
        return editor.commit();
    }

    private List<String> bindings(QihooAccount account) {
        String s = prefs().getString("bind_" + account.qid, "");
        // split on an empty string would give one empty name, so that case is handled apart.
        // Copying into an ArrayList lets add and remove work on the result.
        return s.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split(",")));
    }

    public String getAccountData(QihooAccount account, String key) {
        return prefs().getString("data_" + account.qid + "_" + key, null);
    }

    public void setAccountData(QihooAccount account, String key, String value) {
        prefs().edit().putString("data_" + account.qid + "_" + key, value).commit();
    }
}
