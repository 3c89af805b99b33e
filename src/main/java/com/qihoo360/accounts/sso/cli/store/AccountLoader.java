/*
 * Lists the installed services that answer the START_SERVICE action. Each one becomes an
 * AccountEntry pairing its component with an AccountInfo of package, version code and the three
 * order values read from its meta-data. A service whose package cannot be looked up is left out,
 * so the list can be shorter than the query result.
 */
package com.qihoo360.accounts.sso.cli.store;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.qihoo360.accounts.sso.cli.store.entry.AccountEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the installed account services (action com.qihoo360.accounts.action.START_SERVICE); their
 * meta-data "primary_order", "secondary_order", "fallback_order" rank them.
 */
public class AccountLoader {
    private final Context context;

    public AccountLoader(Context context) {
        this.context = context;
    }

    public List<AccountEntry<AccountInfo>> loadEntries() {
        List<AccountEntry<AccountInfo>> list = new ArrayList<AccountEntry<AccountInfo>>();
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA is needed for serviceInfo.metaData to be filled; without it every order
        // would stay 0.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent("com.qihoo360.accounts.action.START_SERVICE"), PackageManager.GET_META_DATA);
        if (services == null) {
            return list;
        }
        for (ResolveInfo ri : services) {
            AccountInfo info = new AccountInfo();
            info.packageName = ri.serviceInfo.packageName;
            try {
                info.versionCode = pm.getPackageInfo(info.packageName, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // A package the manager cannot find is skipped rather than added with version 0.
                continue;
            }
            Bundle meta = ri.serviceInfo.metaData;
            if (meta != null) {
                // Bundle.getInt gives 0 for a missing key, which matches the 0 = none rule of
                // AccountInfo.
                info.primaryOrder = meta.getInt("primary_order");
                info.secondaryOrder = meta.getInt("secondary_order");
                info.fallbackOrder = meta.getInt("fallback_order");
            }
            list.add(new AccountEntry<AccountInfo>(new ComponentName(info.packageName, ri.serviceInfo.name), info));
        }
        return list;
    }
}
