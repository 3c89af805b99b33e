/*
 * Keeps an app's account client bound to an account service and relays account queries and edits
 * to it. Setup is a message chain on the main-looper ClientHandler: CLIENT_LOAD reads stored
 * entries, LoadAccountsTask verifies their packages in the background and posts CLIENT_BIND,
 * bindService picks a component and binds, BinderConnection delivers the binder as message 11, and
 * CLIENT_REBIND registers a callback. The service's answer becomes connected, disconnected or
 * error messages on CallbackHandler, which calls the ServiceListener on the caller's looper.
 * pendingAccounts and accountsByHash are filled on the worker thread before onPostExecute posts
 * CLIENT_BIND, which is why binding waits for that task. While service is unset, add and remove
 * return false, queries return null and updates do nothing.
 */
package com.qihoo360.accounts.sso.cli;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.qihoo360.accounts.AccountManagerRemote;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.AuthManager;
import com.qihoo360.accounts.api.auth.callback.AuthCallback;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.config.client.AuthClientRecord;
import com.qihoo360.accounts.api.auth.config.client.AuthClientResult;
import com.qihoo360.accounts.base.utils.PackageSignatureUtils;
import com.qihoo.utils.StringUtils;
import com.qihoo360.accounts.sso.cli.store.AccountInfo;
import com.qihoo360.accounts.sso.cli.store.AccountLoader;
import com.qihoo360.accounts.sso.cli.store.AccountStore;
import com.qihoo360.accounts.sso.cli.store.StoredPackage;
import com.qihoo360.accounts.sso.cli.store.entry.AccountEntry;
import com.qihoo360.accounts.sso.svc.AccountServiceHolder;
import com.qihoo360.accounts.sso.verify.SignatureVerifier;
import com.qihoo360.accounts.sso.verify.SsoTicket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 多帐号管理客户端：提供了有效帐号的维护、查询功能
 */
public class SsoClient {

    private static final String ACCOUNT_CLASS = "com.qihoo360.accounts.sso.svc.AccountService";

    final Context appContext;

    private final ServiceConnection serviceConnection = new BinderConnection(this);

    private final ServiceListener callbacks;

    /**
     * Packages already recorded in AccountStore, loaded once in the constructor; cacheAccounts
     * leaves these out of pendingAccounts.
     */
    private final Map<String, StoredPackage> packageServices = new HashMap<String, StoredPackage>();

    private final AccountLoader accountLoader;

    private final BroadcastRegistrar receiver;

    private final SsoProgressCallback listener = new ConnectionListener(this);

    final AuthManager.AuthRequestCallback authCallback = new ListCallback(this);

    /**
     * Set true as soon as bindService returns true, before the binder arrives, and cleared by
     * unbindService; while true, further bind attempts return early.
     */
    boolean connected;

    /**
     * Delivers ServiceListener calls on the Looper passed to the constructor, whereas
     * clientHandler drives binding on the main looper.
     */
    private final CallbackHandler callbackHandler;
    final ClientHandler clientHandler;
    private final BaseCallbackStub stubCallback = new ServiceCallbackStub(this);

    private final Intent bindIntent;

    final AuthConfig credentials;

    /**
     * Verified entries whose package is not yet in packageServices; these are the candidates
     * selectServiceComponent chooses from.
     */
    private List<AccountEntry<AccountInfo>> pendingAccounts;

    /**
     * Verified entries keyed by the hashCode of their component's package name; serialized for the
     * auth request and filtered again by ListCallback.
     */
    HashMap<Integer, AccountEntry<AccountInfo>> accountsByHash;
    /**
     * Remote interface, set in onServiceBound and cleared by unbindService.
     */
    private AccountManagerRemote service;
    
	/**
	 * Holds only the AuthClient most recently created by refreshAccounts.
	 */
	private AuthClient refresher;

    /**
     * 创建一个客户端实例，并启动建立服务连接
     * @param context Context
     * @param callback 客户端连接回调
     * @param loop 回调所在线程的 Looper
     * @param appId 客户端 appID
     * @param appKey 客户端 appKey
     * @param appSecret 客户端密钥
     */
    public SsoClient(Context context, ServiceListener callback, Looper loop,
                     String appId, String appKey, String appSecret) {
        appContext = context.getApplicationContext();
        context.getApplicationContext();
        this.callbacks = callback;
        this.credentials = new AuthConfig(appId, appKey, appSecret);
        this.accountLoader = new AccountLoader(appContext);
        this.receiver = new BroadcastRegistrar(appContext, listener);
        this.bindIntent = new Intent("com.qihoo360.accounts.action.START_SERVICE");
        this.bindIntent.putExtra("sdk_version", 1);
        this.callbackHandler = new CallbackHandler(loop);
        this.clientHandler = new ClientHandler(appContext.getMainLooper());
        // isCacheEnabled is fixed at true, so construction always posts CLIENT_LOAD and binding
        // starts from loadAccounts.
        boolean load = isCacheEnabled();
        // Runs synchronously here, before the queued load message is handled, so cacheAccounts
        // sees the stored packages.
        AccountStore.loadInto(appContext, packageServices);
        if (load) {
            clientHandler.obtainMessage(ClientHandler.CLIENT_LOAD).sendToTarget();
        } else {
            clientHandler.obtainMessage(ClientHandler.CLIENT_BIND).sendToTarget();
        }
    }

    /**
     * 重新尝试绑定帐号服务
     */
    public final void reload() {
        // Drops any CLIENT_BIND still queued so only one bind attempt runs; bindService returns
        // early while connected, so reload takes effect only after a disconnect or a failed bind.
        clientHandler.removeMessages(ClientHandler.CLIENT_BIND);
        clientHandler.obtainMessage(ClientHandler.CLIENT_BIND).sendToTarget();
    }

    /**
     * 获得客户端所已添加的有效帐号列表
     * @return 帐号列表
     */
    public QihooAccount[] getAccounts() {
        // Returns the service's deduplicated list and also starts a token refresh for each
        // account; returns null when not bound.
        return queryAccounts(true);
    }

    /**
     * Returns the input unchanged when it is null or empty; otherwise returns a new array without
     * the entries whose isInvalid is true, so the result can be empty.
     */
    public static QihooAccount[] filterValid(QihooAccount[] accounts){
        if (accounts != null && accounts.length > 0) {
            ArrayList<QihooAccount> temp = new ArrayList<QihooAccount>();
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].isInvalid()) {
                    continue;
                } else {
                    temp.add(accounts[i]);
                }
            }
            accounts = temp.toArray(new QihooAccount[temp.size()]);
        }
        return accounts;
    }

    /**
     * 向管理帐号添加一个新的有效帐号
     * @param account 帐号信息
     * @return 是否添加成功
     */
    public boolean addAccount(QihooAccount account) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        // The local cache is updated before the binding is checked, so the account is saved
        // locally even when this method returns false.
        if (AccountServiceHolder.accountCache != null) {
            AccountServiceHolder.accountCache.saveAccount(appContext, account);
        }
        if (service == null) {
            return false;
        }
        try {
            return service.validateAccount(account, appContext.getPackageName(), null);
        }
        catch (RemoteException e) {
            // A RemoteException is rethrown unchecked, so callers see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    /**
     * 从管理帐号中删除一个有效帐号
     * @param account 帐号信息
     * @return 是否删除成功
     */
    public boolean removeAccount(QihooAccount account) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        // As in addAccount, the cache entry is removed even when the service is not bound.
        if (AccountServiceHolder.accountCache != null) {
            AccountServiceHolder.accountCache.removeAccount(appContext, account);
        }
        if (service == null) {
            return false;
        }
        try {
            return service.unbindAccount(account, appContext.getPackageName(), null);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 更新管理帐号中保存的帐号信息
     * @param account 帐号信息
     */
    public final void updateAccount(QihooAccount account) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        // Unlike add and remove, this touches no local cache and reports no status; while unbound
        // it returns silently.
        if (service == null) {
            return;
        }
        try {
            service.saveAccount(account, appContext.getPackageName(), null);
        }
        catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null while unbound. Otherwise it returns the service's accounts for this package
     * with duplicate names removed, and when refresh is true it starts an asynchronous token
     * refresh for each account, whose results arrive later through AccountCallback.
     */
    QihooAccount[] queryAccounts(boolean refresh){
        QihooAccount[] accounts = null;
        if (service != null) {
            try {
                accounts = service.getAccounts(appContext.getPackageName(), null);
                accounts = dedupeAccounts(accounts);
                if (refresh) {
                    refreshAccounts(accounts);
                }
            }
            catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }
        return accounts;
    }

    /**
     * Keeps the last account for each accountName and pushes every earlier duplicate back to the
     * service through updateAccount. For each index i it scans the later entries: running past the
     * end means there is no later match, so i is kept, while a match drops i. Example: names [a,
     * b, a] give i=0 matching j=2 (dropped and updated), i=1 kept, i=2 kept, so the result is [b,
     * a].
     */
    private QihooAccount[] dedupeAccounts(QihooAccount[] accounts) {
        if (accounts != null && accounts.length > 0) {
            ArrayList<QihooAccount> temp = new ArrayList<QihooAccount>();
            for (int i = 0; i < accounts.length; i++) {
                    for (int j = i + 1; j <= accounts.length; j++) {
                        if (j > (accounts.length - 1)) {
                            temp.add(accounts[i]);
                            break;
                        } else if (accounts[j].accountName.equals(accounts[i].accountName)) {
                            updateAccount(accounts[i]);
                            break;
                        }
                    }
            }
            accounts = temp.toArray(new QihooAccount[temp.size()]);
        }
        return accounts;
    }

    /**
     * 是否使用本地缓存的帐号信息
     * @return 是否使用本地缓存
     */
    private static boolean isCacheEnabled() {
        return true;
    }

    /**
     * 服务连接建立后是否需要向服务注册回调
     * @return 是否需要注册回调
     */
    private static boolean shouldRebind() {
        return true;
    }

    /**
     * Runs every binding step on the main looper, one message at a time. Message 1 binds, 21 loads
     * stored entries, 22 registers the callback, 24 and 23 carry the service's answer, and 11 and
     * 12 come from BinderConnection.
     */
    @SuppressLint("HandlerLeak")
    class ClientHandler extends Handler {

        ClientHandler(Looper loop) {
            super(loop);
        }

        public final static int CLIENT_LOAD = 21;
        public final static int CLIENT_REBIND = 22;
        public final static int CLIENT_BIND = 1;
        public final static int CLIENT_LOAD_FINISHED = 24;
        public final static int CALLBACK_LOAD_ERROR = 23;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CLIENT_BIND:
                    tryBind();
                    break;

                case CLIENT_LOAD:
                    loadAccounts();
                    break;

                case CLIENT_REBIND:
                    registerCallback();
                    break;

                case CLIENT_LOAD_FINISHED:
                    onLoadFinished();
                    break;

                case CALLBACK_LOAD_ERROR:
                    onBindFailed();
                    break;

                case 12:
                    onServiceDisconnected();
                    break;

                case 11:
                    onServiceBound((IBinder) msg.obj);
                    break;
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Maps message 1 to onConnected, 2 to onDisconnected and 3 to onError with the code taken from
     * arg1.
     */
    @SuppressLint("HandlerLeak")
    private class CallbackHandler extends Handler {

        CallbackHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    callbacks.onConnected();
                    break;

                case 2:
                    callbacks.onDisconnected();
                    break;

                case 3:
                    callbacks.onError(msg.arg1);
                    break;

            }
            super.handleMessage(msg);
        }
    }


    /**
     * Reads stored entries on the handler thread. When there are any, LoadAccountsTask verifies
     * them and posts CLIENT_BIND itself; otherwise the bind is posted here, so one bind follows
     * either way.
     */
    private final void loadAccounts() {
        List<AccountEntry<AccountInfo>> data = accountLoader.loadEntries();
        if (data != null && data.size() > 0) {
            new LoadAccountsTask(this, data).execute();
        } else {
            clientHandler.obtainMessage(ClientHandler.CLIENT_BIND).sendToTarget();
        }
    }

    /**
     * Runs on the AsyncTask worker thread and rebuilds both collections from scratch. An entry is
     * kept only when its package passes SignatureVerifier.verify and its ticket has flag one. A
     * kept entry goes into accountsByHash under its package name's hashCode, where a later entry
     * for the same package replaces an earlier one. It also goes into pendingAccounts when its
     * package is not in packageServices.
     */
    final void cacheAccounts(List<AccountEntry<AccountInfo>> data) {
        pendingAccounts = new ArrayList<AccountEntry<AccountInfo>>();
        accountsByHash = new HashMap<Integer, AccountEntry<AccountInfo>>();
        for (int i = 0; i < data.size(); i++) {
            AccountEntry<AccountInfo> entry = data.get(i);
            String packageName = entry.component.getPackageName();
            SignatureVerifier ticketVerifier = new SignatureVerifier(packageName);
            if (ticketVerifier.verify(appContext)) {
                if (ticketVerifier.getTicket().hasFlagOne()) {
                    accountsByHash.put(packageName.hashCode(), entry);
                    if (!packageServices.containsKey(packageName)) {
                        pendingAccounts.add(entry);
                    }
                }
            }
        }
    }

    /**
     * Picks a component from pendingAccounts and binds with BIND_AUTO_CREATE, falling back to
     * AccountService inside this app when no candidate exists. A thrown exception counts as a
     * failed bind and is reported as onError 20013. On success, connected is set at once, so a
     * second call returns early even before the binder arrives.
     */
    private final void bindService() {
        if (connected) {
            return;
        }
        ComponentName component = selectServiceComponent();
        if (component == null) {
            component =
                new ComponentName(appContext.getPackageName(), ACCOUNT_CLASS);
        }
        bindIntent.setComponent(component);
        boolean rebind = false;
        try {
            rebind = appContext.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception e) {
        }
        if (!rebind) {
            callbackHandler.obtainMessage(3, 20013, 0).sendToTarget();
        } else {
            connected = true;
        }
    }

    /**
     * Clears service and connected before unbinding, so a later bindService call is not blocked;
     * errors from unbindService are ignored.
     */
    private final void unbindService() {
        if (connected) {
            service = null;
            connected = false;
            try {
                appContext.unbindService(serviceConnection);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Wraps bindService so that no exception reaches the handler's looper.
     */
    private final void tryBind() {
        try {
            bindService();
        }
        catch (Exception e) {
        }
    }

    /**
     * Converts the binder to the remote interface. A failure or a null result is reported as
     * onError 20014, and connected stays true in that case.
     */
    private final void onServiceBound(IBinder binder) {
        try {
            service = AccountManagerRemote.AccountManagerStub.asInterface(binder);
        } catch (Throwable e) {}
        if (service == null) {
            callbackHandler.obtainMessage(3, 20014, 0).sendToTarget();
            return;
        }
        // onConnected is not sent here; it follows once the service answers the registration
        // through stubCallback.
        if (shouldRebind()) {
            clientHandler.obtainMessage(ClientHandler.CLIENT_REBIND).sendToTarget();
        } else {
            callbackHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Runs on message 12: it clears the binding state, then tells the listener onDisconnected.
     */
    private final void onServiceDisconnected() {
        unbindService();
        callbackHandler.obtainMessage(2).sendToTarget();
    }

    /**
     * Registers stubCallback under this app's package name, and the service's answer arrives in
     * ServiceCallbackStub. A RemoteException becomes onError 20022, and a missing service makes
     * the call a no-op.
     */
    private final void registerCallback() {
        if (service == null) {
            return;
        }
        try {
            String packageName = appContext.getApplicationInfo().packageName;
            service.registerCallback(packageName, stubCallback);
        }
        catch (RemoteException e) {
            callbackHandler.obtainMessage(3, 20022, 0).sendToTarget();
        }
    }

    private final void onLoadFinished() {
        callbackHandler.obtainMessage(1).sendToTarget();
    }

    private final void onBindFailed() {
        callbackHandler.obtainMessage(3, 20013, 0).sendToTarget();
    }

    /**
     * Scans the candidates for three orderings at once, treating 0 as unset, and for each ordering
     * keeps the entry with the smallest nonzero value, starting from the first entry. The primary
     * winner is used if its primaryOrder is nonzero; otherwise the secondary winner is used if its
     * secondaryOrder is nonzero; otherwise the fallback winner, which is the first entry when
     * every fallbackOrder is 0. Example: primaryOrder values 0, 5, 3 pick the third entry. Returns
     * null when there are no candidates.
     */
    private final ComponentName selectServiceComponent() {
        List<AccountEntry<AccountInfo>> accounts;
        if (isCacheEnabled()) {
            accounts = pendingAccounts;
        } else {
            accounts = accountLoader.loadEntries();
        }
        ComponentName component = null;
        if (accounts != null && accounts.size() != 0) {
            AccountEntry<AccountInfo> accountE = null;
            AccountEntry<AccountInfo> accountDF = null;
            AccountEntry<AccountInfo> accountNormal = null;
            for (AccountEntry<AccountInfo> entry : accounts) {
                if (accountE == null) {
                    accountE = entry;
                } else if (entry.info.primaryOrder != 0 && (entry.info.primaryOrder < accountE.info.primaryOrder || accountE.info.primaryOrder == 0)) {
                    accountE = entry;
                }
                if (accountDF == null) {
                    accountDF = entry;
                } else if (entry.info.secondaryOrder != 0 && (entry.info.secondaryOrder < accountDF.info.secondaryOrder || accountDF.info.secondaryOrder == 0)) {
                    accountDF = entry;
                }
                if (accountNormal == null) {
                    accountNormal = entry;
                } else if (entry.info.fallbackOrder != 0 && (entry.info.fallbackOrder < accountNormal.info.fallbackOrder || accountNormal.info.fallbackOrder == 0)) {
                    accountNormal = entry;
                }
            }
            if (accountE.info.primaryOrder != 0) {
                component = accountE.component;
            } else if (accountDF.info.secondaryOrder != 0) {
                component = accountDF.component;
            } else {
                component = accountNormal.component;
            }
        }
        return component;
    }

    /**
     * Builds one AuthClientRecord for each map entry whose package has at least one signature,
     * using the first signature, the map key as id and the version code as a string. Packages with
     * no signatures are left out of the request.
     */
    String serializeAccounts(HashMap<Integer, AccountEntry<AccountInfo>> accountsByHash) {
        Iterator<Integer> iterator = accountsByHash.keySet().iterator();
        List<AuthClientRecord> list = new ArrayList<AuthClientRecord>();
        while (iterator.hasNext()) {
            int k = iterator.next();
            AccountEntry<AccountInfo> sso = accountsByHash.get(k);
            AuthClientRecord client = new AuthClientRecord();
            String[] signatures =
                PackageSignatureUtils.getSignatures(appContext, sso.info.packageName);
            if (signatures != null && signatures.length > 0) {
                client.signature = signatures[0];
                client.id = k;
                client.packageName = sso.info.packageName;
                client.versionCode = Integer.toString(sso.info.versionCode);
                list.add(client);
            }
        }
        return AuthClientRecord.serialize(list);
    }

    /**
     * Returns, in the map's key order, every entry for which isExcluded is false; this list is
     * what ListCallback saves.
     */
    ArrayList<AccountEntry<AccountInfo>> excludeAccounts(HashMap<Integer, AccountEntry<AccountInfo>> accountsByHash,
        List<AuthClientResult> results) {
        Iterator<Integer> iter = accountsByHash.keySet().iterator();
        ArrayList<AccountEntry<AccountInfo>> list = new ArrayList<AccountEntry<AccountInfo>>();
        while (iter.hasNext()) {
            int newHash = iter.next();
            AccountEntry<AccountInfo> a = accountsByHash.get(newHash);
            if (!isExcluded(a, results)) {
                list.add(a);
            }
        }
        return list;
    }

    /**
     * Finds the first result whose id equals the hashCode of the entry's info.packageName and
     * returns true only when that result carries flag one. An entry with no matching result gives
     * false, so it is kept.
     */
    private boolean isExcluded(AccountEntry<AccountInfo> a,
        List<AuthClientResult> results) {
        boolean verified = false;
        int hash = a.info.packageName.hashCode();
        for (int i = 0; i < results.size(); i++) {
            AuthClientResult authClientResult = results.get(i);
            if (hash == authClientResult.id) {
                if (SsoTicket.testFlagOne(authClientResult.flags)) {
                    verified = true;
                }
                break;
            }
        }
        return verified;
    }

	/**
	 * Starts one AuthClient refresh per account, passing its name and its q and t values. Each
	 * reply arrives on the main looper in a separate AccountCallback bound to that account.
	 */
	private final void refreshAccounts(QihooAccount[] accounts) {
		if (accounts != null && accounts.length > 0) {
					for (int i = 0; i < accounts.length; i++) {
						refresher =
										new AuthClient(appContext, credentials, appContext.getMainLooper(),
											new AccountCallback(accounts[i]));
						refresher.refresh(accounts[i].accountName, accounts[i].q,
							accounts[i].t, null, null);
			}
		}
	}

    /**
     * Handles one account's refresh. A successful result becomes a new account, and when that
     * account differs from the stored one it replaces it through removeAccount and then
     * addAccount. An invalid-QT notice pushes the stored account to the service with
     * updateAccount, and refresh errors are ignored.
     */
    private class AccountCallback implements AuthCallback {

        private QihooAccount account;

        private final void handleResult(AuthResult result) {
            if (result != null) {
                // A result without a username takes the stored one before conversion, so toAccount
                // always has a name to use.
                if (StringUtils.isEmpty(result.username)) {
                    result.username = account.getUsername();
                }
                selectUsername(result);
                QihooAccount newAccount = result.toAccount();
                if (account.differsFrom(newAccount)) {
                    // A RuntimeException from either remote call is caught here, so it never
                    // leaves the callback.
                    try {
                        removeAccount(account);
                        addAccount(newAccount);
                    } catch (RuntimeException e) {
                    }
                }
            }
        }

        /**
         * Sets result.account from the field that matches the stored login type (2 uses phone, 1
         * username, 3 email), and only when that field is nonempty and differs from the stored
         * accountName. Example: type 2 with accountName old and phone new sets account to new; an
         * empty phone leaves account unchanged.
         */
        private void selectUsername(AuthResult result) {
            if (account.getLoginType() == 2
                && !account.accountName.equals(result.phone)) {
                if (!StringUtils.isEmpty(result.phone)) {
                    result.account = result.phone;
                }
            } else if (account.getLoginType() == 1
                && !account.accountName.equals(result.username)) {
                if (!StringUtils.isEmpty(result.username)) {
                    result.account = result.username;
                }
            } else if (account.getLoginType() == 3
                && !account.accountName.equals(result.email) && !StringUtils.isEmpty(result.email)){
                    result.account = result.email;
            }
        }

        public AccountCallback(QihooAccount account) {
            this.account = account;
        }

        @Override
        public void onRefreshSuccess(AuthResult result) {
            handleResult(result);
        }

        @Override
        public void onRefreshError(int httpCode, int error, String data) {
        }

        @Override
        public void onInvalidQT(String uid) {
             // Exceptions from updateAccount, including a wrapped RemoteException, are ignored.
             try {
                updateAccount(account);
            } catch (RuntimeException e) {
            }
        }
    }

}
