/*
 * Implements the binder side of an account-sharing service: callers register by package name, and
 * the data calls getAccounts, saveAccount, validateAccount, unbindAccount, getToken and
 * setAccountData first check a disable flag file and then a per-package SsoTicket before handing
 * work to AccountStore. Tickets live in the authorizedClients map, which is loaded from a JSON
 * blacklist file at construction and rewritten by saveBlacklist or by AuthCallback.
 * registerCallback checks the caller's signature through SignatureVerifier, records a ticket and
 * posts message 1 to the handler. authorizeClient sends the package's first signature to
 * AuthManager, and the callback stores either the returned ticket or a name-only fallback.
 */
package com.qihoo360.accounts.sso.svc.clientauth;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;

import com.qihoo360.accounts.AccountManagerRemote;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.ResponseCallback;
import com.qihoo360.accounts.api.auth.AuthManager;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.config.client.AuthClientRecord;
import com.qihoo360.accounts.api.auth.config.client.AuthClientResult;
import com.qihoo360.accounts.base.utils.IoUtils2;
import com.qihoo360.accounts.base.utils.PackageInfoUtils;
import com.qihoo360.accounts.base.utils.PackageSignatureUtils;
import com.qihoo360.accounts.base.utils.PathUtils;
import com.qihoo.utils.StringUtils;
import com.qihoo360.accounts.sso.svc.AccountServiceHolder;
import com.qihoo360.accounts.sso.svc.storage.AccountStore;
import com.qihoo360.accounts.sso.verify.SignatureVerifier;
import com.qihoo360.accounts.sso.verify.SsoTicket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoServiceImpl extends AccountManagerRemote.AccountManagerStub {

    /**
     * Target of message 1, which carries the package name and is posted at the end of
     * registerCallback once signature and flag-two checks pass.
     */
    private final Handler handler = new ClientHandler(this);

    private final Context context;

    /**
     * Backend for every data call below; it is reached only after checkServiceEnabled and
     * checkPermission return without throwing.
     */
    AccountStore accountStore;

    private final PackageManager packageManager;

    /**
     * 授权给当前Service的Client列表
     */
    private final Map<String, SsoTicket> authorizedClients;

    /**
     * 禁用Service的标记文件
     */
    private final File disableFile;

    /**
     * The blacklist is read from disk once here, so later edits to the file are not seen. The
     * disable file's path is fixed here, but whether it exists is checked on every call.
     */
    public SsoServiceImpl(Context context, AccountStore accountStore) {
        this.context = context;
        this.accountStore = accountStore;
        this.packageManager = context.getPackageManager();
        this.authorizedClients = loadBlacklist(this.context);
        this.disableFile = PathUtils.getDisableFlagFile(this.context);

    }

    /**
     * Writes the whole map. Tickets that registerCallback or authorizeClient put in the map stay
     * in memory only until this method or an AuthCallback result writes them out.
     */
    public final void saveBlacklist() {
        // 覆写到授权文件中
        writeBlacklist(context, authorizedClients);
    }

    //------------------------------------- Service's APIs --------------------------------------------------------------//
    /**
     * 注册关联权限的客户端包名称
     * @param packageName 客户端包名称
     */
    @Override
    public void registerCallback(String packageName, ResponseCallback callback) throws RemoteException {
        // The UID is read inside the binder call. A call from this service's own process is
        // accepted before any package-name or signature check.
        final int callingUid = Binder.getCallingUid();
        if (Process.myUid() == callingUid) {
            // 同一个UID，放行
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // Confirms that the claimed name belongs to the calling UID, so the ticket handled below
        // is keyed by the caller's real package.
        if (!isCallingPackage(packageName)) {
            //  PackageName 不可靠
            if (callback != null) {
                callback.onError(10002, 20008, null);
            }
            return;
        }

        if (context.getPackageName().equals(packageName)) {
            // 当前Account服务app的调用，不需要验证授权，直接返回ok
            if (callback != null) {
                callback.onSuccess(null);
            }
            return;
        }

        // A failed verification still leaves an entry: a name-only ticket from SsoTicket.fromName,
        // reported as 20019. checkPermission later finds this ticket instead of null.
        SignatureVerifier verifier = new SignatureVerifier(packageName);
        if (!verifier.verify(context)) {
            SsoTicket ticket = SsoTicket.fromName(packageName);
            authorizedClients.put(packageName, ticket);	// 授权记录写入黑名单
            if (callback != null) {
                callback.onError(10002, 20008, Integer.toString(20019));
            }
            return;
        }

        SsoTicket ticket = verifier.getTicket();
        // The signature matched but the ticket lacks flag two, so a name-only ticket replaces it
        // and 20020 is reported.
        if (!ticket.hasFlagTwo()) {
            ticket = SsoTicket.fromName(packageName);	// 重新构造无权限Ticket
            authorizedClients.put(packageName, ticket);
            if (callback != null) {
                callback.onError(10002, 20008, Integer.toString(20020));
            }
            return;
        }

        // 检查已有的Ticket状态
        final SsoTicket onlyPkgState = authorizedClients.get(packageName);
        // Only an absent entry, or one that already has flag two, is overwritten with the verified
        // ticket. An earlier entry without flag two blocks the update and yields 20021.
        if (onlyPkgState == null || onlyPkgState.hasFlagTwo()) {
            // 准备更新授权访问信息
            authorizedClients.put(packageName, verifier.getTicket());
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError(10002, 20008, Integer.toString(20021));
            }
        }
        // Reached from both branches above, but never after the earlier returns, so only callers
        // whose verified ticket has flag two trigger this message.
        handler.obtainMessage(1, packageName).sendToTarget();
    }

    //----------------------------------- Data Manage APIs --------------------------------------------------------------//

    @Override
    public QihooAccount[] getAccounts(String packageName, ResponseCallback callback) throws RemoteException {
        // Order matters: a disabled service throws IllegalStateException before any permission
        // work. checkPermission reports through the callback and then throws SecurityException, so
        // the store is never reached on denial. Mask 4 asks for the read flag.
        checkServiceEnabled();
        checkPermission(packageName, Binder.getCallingUid(),
                        4, callback);

        return accountStore.getAccounts(packageName);
    }

    @Override
    public void addAccount(final Bundle options, String packageName, ResponseCallback callback) throws RemoteException {
        // Always throws, whatever the arguments; no permission check runs first.
        throw new RuntimeException("The interface:addAccount without implementation, not available!");
    }

    @Override
    public void saveAccount(QihooAccount account, String packageName, ResponseCallback callback) throws RemoteException {
        checkServiceEnabled();
        // Mask 8 asks for the write flag (hasFlagEight) in checkPermission.
        checkPermission(packageName, Binder.getCallingUid(),
                        8, callback);

        accountStore.saveAccount(account);
    }

    @Override
    public boolean validateAccount(QihooAccount account, String packageName, ResponseCallback callback) throws RemoteException {
        checkServiceEnabled();
        checkPermission(packageName, Binder.getCallingUid(),
                        8, callback);

        return accountStore.validateAccount(account, packageName);
    }

    @Override
    public boolean unbindAccount(QihooAccount account, String packageName, ResponseCallback callback) throws RemoteException {
        checkServiceEnabled();
        checkPermission(packageName, Binder.getCallingUid(),
                        8, callback);

        return accountStore.unbindAccount(account, packageName);
    }

    @Override
    public String getToken(QihooAccount account, String tokenType, String packageName, ResponseCallback callback) throws RemoteException {
        String name = null;
        checkServiceEnabled();
        checkPermission(packageName, Binder.getCallingUid(),
                        4, callback);

        // tokenType is used as the data key. When it is empty and a callback exists, 20015 is
        // reported and null returned; with no callback the method throws instead.
        if (!TextUtils.isEmpty(tokenType)) {
            name = accountStore.getAccountData(account, tokenType);
        } else {
            if (null == callback) {
                throw new IllegalArgumentException("[getUserData] key is empty");
            }
            safeCallback(callback, 10002, 20015, null);
        }

        return name;
    }

    @Override
    public void setAccountData(QihooAccount account, String key, String value, String packageName, ResponseCallback callback) throws RemoteException {
        checkServiceEnabled();
        checkPermission(packageName, Binder.getCallingUid(),
                        8, callback);

        if (TextUtils.isEmpty(key)) {
            if (null == callback) {
                throw new IllegalArgumentException("key is null!");
            }
            safeCallback(callback, 10002, 20015, null);
        } else {
            // A null value or one of at most 128 characters is stored. A 129-character value
            // reports 20018 and stores nothing, and with no callback it is dropped without any
            // signal.
            if (!(value == null || value.length() <= 128)) {
                // 如果用户数据超过了长度上限
                if (callback != null) {
                    safeCallback(callback, 10002, 20018, null);
                }
            } else {
                // A null value is passed through to the store unchanged.
                accountStore.setAccountData(account, key, value);
            }
        }

    }
    //----------------------------------- Data Manage... --------------------------------------------------------------//

    private final void checkServiceEnabled() {
        // 如果DataManage被禁用
        if (null != disableFile && disableFile.exists()) {
            // 抛出一个异常
            throw new IllegalStateException("disabled service do nothing");
        }
    }

    /**
     * 检查PackageName是否为当前的调用者（UID）
     * @param packageName 客户端的包名称
     * @return 返回与否
     */
    private final boolean isCallingPackage(String packageName) {
        // Returns false for an empty name or a UID with no packages. A shared UID can own several
        // packages, and any match is enough: packages {"a","b"} with name "b" returns true.
        boolean matched = false;
        if (!TextUtils.isEmpty(packageName)) {
            final int callerUid = Binder.getCallingUid();
            final String[] packages = packageManager.getPackagesForUid(callerUid);
            if (null != packages && packages.length > 0) {
                for (int i = 0; i < packages.length; i++) {
                    if (packageName.equals(packages[i])) {
                        matched = true;
                        break;
                    }
                }
            }
        }
        return matched;
    }

    /**
     * 验证当前的包是否可以继续调用
     * @param packageName 客户端调用Sso服务的包名称
     * @param uid 客户端的调用UID
     * @param permission 具体的权限辍值
     * @throws RemoteException 远程调用异常
     */
    private final void checkPermission(String packageName, int uid, int permission, ResponseCallback callback) throws RemoteException {
        // Checks run in a fixed order: own UID, real caller package, this app's own package,
        // ticket presence, isActive, flag two, then the requested read and write bits. The first
        // failing check reports its code and throws.
        if (Process.myUid() == uid) {
            // 同一个UID，放行
            return;
        }
        if (!isCallingPackage(packageName)) {
            //  PackageName 不可靠
            if (callback != null) {
                safeCallback(callback, 10002, 20008, null);
            }
            throw new SecurityException("Invalid package");
        }
        if (context.getPackageName().equals(packageName)) {
            // 当前Account服务app的调用，不需要验证授权
            return;
        }
        // A package with no entry, meaning registerCallback was never called and the blacklist
        // file has none, gets 20007.
        final SsoTicket ticket = authorizedClients.get(packageName);
        if (null == ticket) {
            if (callback != null) {
                safeCallback(callback, 10002, 20007, null);
            }
            throw new SecurityException("Need auth client");
        } else {
            // A ticket whose isActive() is true is denied with 20008. Only tickets where it is
            // false go on to the flag checks.
            if (ticket.isActive()) {
                if (callback != null) {
                    safeCallback(callback, 10002, 20008, null);
                }
                throw new SecurityException("Permission Deny: Invalid client app");	// 客户端的Ticket已经失效
            } else if (!ticket.hasFlagTwo()) {
                if (callback != null) {
                    safeCallback(callback, 10002, 20009, null);
                }
                throw new SecurityException("Permission Deny: Need client permission");	// 拒绝访问
            } else {
                // Each requested bit is tested on its own. Mask 4 checks only hasFlagFour, mask 8
                // only hasFlagEight, and a mask of 12 would check both, with read tested first.
                if ((permission & 4) != 0) {
                    // 读权限
                    if (!ticket.hasFlagFour()) {
                        if (callback != null) {
                            safeCallback(callback, 10002, 20010, null);
                        }
                        throw new SecurityException("Permission Deny: Need read permission");
                    }
                }
                if ((permission & 8) != 0) {
                    // 写权限
                    if (!ticket.hasFlagEight()) {
                        if (callback != null) {
                            safeCallback(callback, 10002, 20011, null);
                        }
                        throw new SecurityException("Permission Deny: Need write permission");
                    }
                }
            }
        }
    }

    /**
     * Always reports an error, never success. The callback must be non-null. A RemoteException
     * from a gone client is swallowed so the caller's following throw still happens.
     */
    private final void safeCallback(ResponseCallback callback, int code, int subCode, String extend) {
        try {
            callback.onError(code, subCode, extend);
        } catch (RemoteException ex) {
            // SUPPRESS
        }
    }

    /**
     * Does nothing for an empty name. All three keys from AccountServiceHolder must be non-empty,
     * or it throws before any signature or network work.
     */
    final void authorizeClient(String packageName) {
        if (!StringUtils.isEmpty(packageName)) {
            final String appId = AccountServiceHolder.getAppId();
            final String appKey = AccountServiceHolder.getAppKey();
            final String appSecret = AccountServiceHolder.getAppSecret();
            if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(appKey) || StringUtils.isEmpty(appSecret)) {
                throw new IllegalArgumentException("Empty auth keys");
            }

            AuthConfig authConfig = new AuthConfig(appId, appKey, appSecret);
            List<AuthClientRecord> clients = new ArrayList<>();
            AuthClientRecord clientRecord = new AuthClientRecord();
            String[] signatures = PackageSignatureUtils.getSignatures(context, packageName);
            if (null != signatures && signatures.length > 0) {
                // Only the first signature is sent, even when the package has several.
                clientRecord.signature = signatures[0];
                // The hash of the name serves as the request id. AuthCallback.onSuccess compares
                // it with the returned id to match the answer to this record.
                clientRecord.id = packageName.hashCode();
                clientRecord.packageName = packageName;
                try {
                    // If the package cannot be found, versionCode stays unset and the record is
                    // still sent.
                    PackageInfo info = PackageInfoUtils.getPackageInfo(context.getPackageManager(), packageName, 0);
                    clientRecord.versionCode = Integer.toString(info.versionCode);
                } catch (PackageManager.NameNotFoundException ex) {
                    // SUPPRESS
                }
                clients.add(clientRecord);
                AuthCallback authCallback = new AuthCallback(clientRecord);
                AuthManager authManager = new AuthManager(context, authConfig, authCallback);
                // The outcome is delivered through authCallback, which updates the map and the
                // file. onError leaves both unchanged.
                authManager.request(AuthClientRecord.serialize(clients));
            } else {
                // 签名获取失败，自行创建授权记录
                SsoTicket ticket = SsoTicket.fromName(packageName);
                authorizedClients.put(packageName, ticket);
            }
        }
    }

    @SuppressWarnings("resource")
    private final HashMap<String, SsoTicket> loadBlacklist(final Context context) {
        HashMap<String, SsoTicket> out = new HashMap<String, SsoTicket>();
        // writeBlacklist uses the same path, so the two must stay in sync.
        File ssoLocalAuthFile = new File(PathUtils.getFilesDirPath(context) + "/qihoo360_accounts_client_blacklist.dat");
        if (ssoLocalAuthFile.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(ssoLocalAuthFile);
                // The whole file is read into one buffer sized by available() and decoded with the
                // platform default charset.
                int availableBytes = fis.available();
                byte[] readBuffer = new byte[availableBytes];
                fis.read(readBuffer);
                String blackList = new String(readBuffer);
                JSONArray list = new JSONArray(blackList);
                BlacklistEntry entry;
                // Entries are added one by one, so a JSON error partway through keeps the entries
                // parsed before it. The map maps the entry's package name to a ticket built in the
                // order id, flag, values, body.
                for (int i = 0; i < list.length(); i++) {
                    entry = BlacklistEntry.fromJson(list.getJSONObject(i));
                    SsoTicket ticket = new SsoTicket(entry.id, entry.flag, entry.values, entry.body);
                    out.put(entry.packageName, ticket);
                }
            } catch (IOException ex) {
                // SUPPRESS
            } catch (JSONException jsonEx) {
                // SUPPRESS
            } finally {
                IoUtils2.closeSilently(fis);
            }
        }
        // A missing or unreadable file gives an empty map, which makes every other package fail
        // checkPermission with 20007.
        return out;
    }

    @SuppressWarnings("resource")
    private final void writeBlacklist(final Context context, final Map<String, SsoTicket> clients) {
        // Each ticket is flattened as id from getId, flag from getFlags, values from getVersion
        // and body from getName, the same order loadBlacklist passes back to the SsoTicket
        // constructor.
        Iterator<String> iterator = clients.keySet().iterator();
        String packageName;
        SsoTicket ticket;
        List<BlacklistEntry> entries = new ArrayList<BlacklistEntry>();
        while (iterator.hasNext()) {
            packageName = iterator.next();
            ticket = clients.get(packageName);
            BlacklistEntry entry = new BlacklistEntry();
            entry.packageName = packageName;
            entry.id = ticket.getId();
            entry.flag = ticket.getFlags();
            entry.values = ticket.getVersion();
            entry.body = ticket.getName();
            entries.add(entry);
        }

        JSONArray entryList = new JSONArray();
        for (BlacklistEntry entry : entries) {
            entryList.put(entry.toJson());
        }

        String blackList = entryList.toString();
        File ssoLocalAuthFile = new File(PathUtils.getFilesDirPath(context) + "/qihoo360_accounts_client_blacklist.dat");
        FileOutputStream out = null;
        try {
            // Opening the stream truncates the file, so each call replaces the whole stored list.
            // Write errors are ignored and leave the in-memory map as the only copy.
            out = new FileOutputStream(ssoLocalAuthFile);
            out.write(blackList.getBytes());
            out.flush();
        } catch (IOException e) {
            // SUPPRESS
        } finally {
            IoUtils2.closeSilently(out);
        }
    }

    //---------------------------------- 实现黑名单读取与存储 --------------------------------------//

    private static final class BlacklistEntry {
        public String packageName;
        public int id;
        public int flag;
        public int values;
        public String body;
        BlacklistEntry() { }
        /**
         * Keys pkg, id, flag, values and body must match those read by fromJson.
         */
        public JSONObject toJson() {
            JSONObject object = new JSONObject();
            try {
                object.put("pkg", packageName);
                object.put("id", id);
                object.put("flag", flag);
                object.put("values", values);
                object.put("body", body);
            } catch (JSONException ex) {
                // SUPPRESS
            }
            return object;
        }
        /**
         * A missing key leaves the default of 0 or null. An entry without pkg is stored under a
         * null key in the loaded HashMap.
         */
        public static BlacklistEntry fromJson(JSONObject obj) throws JSONException {
            final BlacklistEntry entry = new BlacklistEntry();
            if (obj.has("id")) {
                entry.id = obj.getInt("id");
            }
            if (obj.has("pkg")) {
                entry.packageName = obj.getString("pkg");
            }
            if (obj.has("flag")) {
                entry.flag = obj.getInt("flag");
            }
            if (obj.has("values")) {
                entry.values = obj.getInt("values");
            }
            if (obj.has("body")) {
                entry.body = obj.getString("body");
            }
            return entry;
        }
    }

    //---------------------------------- AuthCallback Authorization --------------------------------//

    private class AuthCallback implements AuthManager.AuthRequestCallback {

        /**
         * The record that was sent; its id and packageName tie the server answer to the map entry.
         */
        private AuthClientRecord clientInfo = null;

        public AuthCallback(AuthClientRecord info) {
            clientInfo = info;
        }

        @Override
        public void onSuccess(List<AuthClientResult> pkgList) {
            // Only the first result is examined. A null or empty list, or an id that differs from
            // the request, falls back to a name-only ticket.
            if (null != pkgList && pkgList.size() > 0) {
                AuthClientResult resultItem = pkgList.get(0);
                if (clientInfo.id != resultItem.id) {
                    // 返回的记录与请求不符，写入默认的黑名单
                    this.fallbackToDefault();
                } else {
                    // The server's id, flags, version and name become the ticket, and the whole
                    // map is written to disk at once.
                    SsoTicket ticket = new SsoTicket(resultItem.id, resultItem.flags, resultItem.version, resultItem.name);
                    authorizedClients.put(clientInfo.packageName, ticket);
                    writeBlacklist(context, authorizedClients);
                }
            } else {
                this.fallbackToDefault();
            }
        }

        /**
         * A failed request changes nothing, so any earlier entry for the package, or none, stays
         * in effect.
         */
        @Override
        public void onError(int id, int code, String extras) {
            // 授权请求失败时不做处理
        }

        /**
         * Unlike authorizeClient's no-signature branch, this fallback also writes the map to the
         * blacklist file.
         */
        private void fallbackToDefault() {
            SsoTicket ticket = SsoTicket.fromName(clientInfo.packageName);
            authorizedClients.put(clientInfo.packageName, ticket);
            writeBlacklist(context, authorizedClients);
        }
    }

}
