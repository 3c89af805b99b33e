/*
 * Lists stored accounts and turns a tap into a result for the caller. Accounts come from
 * getAccountList, or from the "accounts" parcelable array in the intent when that gives none. A
 * tap starts a token refresh through AuthClient. Without SSO the activity returns the tapped
 * account at once with result code 1. With SSO it shows a loading dialog and LoginCallback either
 * finishes with the refreshed account, shows an error toast, or drops an account whose tokens are
 * rejected, while loginInProgress keeps a second tap from starting another refresh.
 */
package com.qihoo360.accounts.ui.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.callback.AuthCallback;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.api.auth.model.AuthResult;
import com.qihoo360.accounts.ui.utils.AccountUiUtils;
import com.qihoo360.accounts.ui.view.LoadingDialog;

import java.util.ArrayList;

public abstract class SelectAccountActivity extends Activity {

    private Context context;
    private AuthClient authClient;
    private AuthConfig authParams;
    private boolean ssoEnabled = false;
    private int ssoLoginType;
    /**
     * Set and checked only in SSO mode, and cleared by the callbacks except on a success with a
     * null result.
     */
    private boolean loginInProgress;
    public LoadingDialog loadingDialog;
    private AccountAdapter accountAdapter;

    /**
     * Passed to AuthClient.setLoginType; readIntentArgs always overwrites it with "1" or "2".
     */
    private String loginType = "1";

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qihoo_accounts_select_account_activity);
        context = this;
        // Must run before any tap so that ssoEnabled, loginType and authParams are set when
        // startLogin reads them.
        readIntentArgs();

        loadAccounts();

        bindButtons();
    }

    private final void readIntentArgs() {
        // 读取传入的参数
        Bundle args = getExtraBundle();

        // Falls back to the intent extras only when the subclass bundle is null or empty. A null
        // result from both gives an empty bundle, so every key takes its default.
        if ((args == null || args.isEmpty()) && getIntent() != null) {
            args = getIntent().getExtras();
        }
        if (args == null) {
            args = new Bundle();
        }

        ssoLoginType = args.getInt("sso_login_type", 65280);

        // Only the high byte matters: the default 65280 (0xFF00) enables SSO with login type "2",
        // while 0x00FF gives 0 here and selects "1".
        if ((ssoLoginType & 0xff00) != 0) {
            ssoEnabled = true;
            loginType = "2";
        } else {
            ssoEnabled = false;
            loginType = "1";
        }

        // Missing keys give null strings, which go into AuthConfig as they are.
        String from = args.getString("client_auth_from");
        String signKey = args.getString("client_auth_sign_key");
        String cryptKey = args.getString("client_auth_crypt_key");
        authParams = new AuthConfig(from, signKey, cryptKey);

    }

    /**
     * ower使用Extra来传入参数.
     *
     * @return Bundle 来传入参数.
     * @declare
     * 实现用于读取自定义传入参数.
     */
    protected Bundle getExtraBundle() {
        // A null return makes readIntentArgs fall back to the intent extras.
        return null;
    }

    protected abstract void onInitData();


    private void loadAccounts() {
        ArrayList<QihooAccount> accounts = getAccountList();
        // The intent array is read only when the subclass returns null or an empty list; if the
        // array is also absent, accounts stays null and the adapter reports zero rows.
        if (accounts == null || accounts.isEmpty()) {
            Intent intent = getIntent();
            Parcelable[] parcelables = intent.getParcelableArrayExtra("accounts");
            if (parcelables != null) {
                accounts = new ArrayList<QihooAccount>();
                for (int i = 0; i < parcelables.length; i++) {
                    accounts.add((QihooAccount) parcelables[i]);
                }
            }
        }
        showAccountList(accounts);
    }

    /**
     * 初始化绑定相关的按钮
     * 两个按钮 登录另外帐号，  注册按钮
     */
    private void bindButtons() {
        Button loginOtherBt = (Button) findViewById(R.id.login_other_bt);
        loginOtherBt.setOnClickListener(new LoginOtherClickListener(this));

        Button registerBt = (Button) findViewById(R.id.register_bt);
        registerBt.setOnClickListener(new RegisterClickListener(this));
    }

    /**
     * 显示帐号列表
     *
     * @param userLists 用户列表
     */
    private void showAccountList(ArrayList<QihooAccount> userLists) {
        ListView accountLv = (ListView) findViewById(R.id.select_account_list);
        // With three or more accounts the list gets a layout weight of 1.0 and keeps its width and
        // height; shorter lists keep the parameters from the layout.
        if (userLists != null && userLists.size() >= 3) {
            ViewGroup.LayoutParams oldOne = accountLv.getLayoutParams();
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(oldOne.width, oldOne.height, 1.0f);
            accountLv.setLayoutParams(lp);
        }

        accountLv.setVisibility(View.VISIBLE);
        // The same adapter also handles item clicks, and it is kept in a field so LoginCallback
        // can count and remove entries.
        accountAdapter = new AccountAdapter(userLists);
        accountLv.setAdapter(accountAdapter);
        accountLv.setOnItemClickListener(accountAdapter);
    }

    /**
     * 读取用户列表的方法，需要返回一个ArrayList的列表，其中每个条目为QihooAccount.
     *
     * @return QihooAccount列表
     * 实现此方法以使用自定义列表数据来源.
     */
    protected ArrayList<QihooAccount> getAccountList() {
        return null;
    }

    /**
     * 默认的选择列表的数据Adapter实现.
     */
    private class AccountAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        public ArrayList<QihooAccount> accounts;

        public AccountAdapter(ArrayList<QihooAccount> accounts) {
            this.accounts = accounts;
        }

        public void removeAccount(QihooAccount account) {
            accounts.remove(account);
            notifyDataSetChanged();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows.
            return accounts != null ? accounts.size() : 0;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem(int pos) {
            return (accounts != null && pos < accounts.size()) ? accounts.get(pos) : null;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getView(int pos, View v, ViewGroup arg2) {
            AccountViewHolder dv;
            // A recycled row is reused only when it carries the holder stored as its tag;
            // otherwise a new row is inflated with the application context.
            if (v == null || v.getTag() == null) {
                v = View.inflate(getApplicationContext(), R.layout.qihoo_accounts_select_account_item, null);
                dv = new AccountViewHolder();
                dv.usernameView = (TextView) v.findViewById(R.id.select_item_username_textview);

                v.setTag(dv);
            } else {
                dv = (AccountViewHolder) v.getTag();
            }

            dv.usernameView.setText(accounts.get(pos).getAccount());
            return v;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
            QihooAccount account = accounts.get(pos);
            onAccountSelected(account);
        }
    }

    /**
     * 默认的ListView中的 ViewHolder.
     */
    private static final class AccountViewHolder {
        TextView usernameView;
    }

    /**
     * 选择了帐号之后调用.
     *
     * @param account:选择的帐号数据
     */
    private void onAccountSelected(QihooAccount account) {
        // The refresh starts in both modes; without SSO the activity finishes right after it, and
        // the callbacks do nothing because each one checks ssoEnabled.
        startLogin(account);
        if (!ssoEnabled) {
            onAccountPicked(account);
            Intent user = new Intent();
            user.putExtra("selected_account", account);
            setResult(1, user);
            finish();
        }
    }

    /**
     * 点击选择帐号时登录的处理
     *
     * @param account
     */
    private final void startLogin(QihooAccount account) {
        if (ssoEnabled) {
            // A tap while an SSO refresh is running is ignored, so only one refresh runs at a
            // time.
            if (loginInProgress) {
                return;
            }

            loginInProgress = true;
            loadingDialog = AccountUiUtils.showLoadingDialog(context, 1);
        }

        // A null account starts no refresh.
        if (account != null) {
            authClient = new AuthClient(context, authParams, getMainLooper(), new LoginCallback(account));
            authClient.setLoginType(loginType);
            authClient.refresh(account.accountName, account.q, account.t, null, null);
        }
    }

    /**
     * Keeps the tapped account so that onInvalidQT can remove that exact entry from the adapter.
     */
    private class LoginCallback implements AuthCallback {

        private QihooAccount account;

        public LoginCallback(QihooAccount account) {
            this.account = account;
        }

        @Override
        public void onRefreshSuccess(AuthResult result) {
            // Returns the account built from the refresh result, not the tapped one, using the
            // same extra key and result code as the non-SSO path.
            if (result != null && ssoEnabled) {
                loginInProgress = false;
                dismissLoading();
                onAccountPicked(result.toAccount());
                Intent user = new Intent();
                user.putExtra("selected_account", result.toAccount());
                setResult(1, user);
                finish();
            }
        }

        @Override
        public void onRefreshError(int errno, int subErrno, String errMsg) {
            if (ssoEnabled) {
                loginInProgress = false;
                dismissLoading();
                AccountUiUtils.showErrorToast(context, 1, errno,
                        subErrno, errMsg);
            }
        }

        @Override
        public void onInvalidQT(String info) {
            if (ssoEnabled) {
                loginInProgress = false;
                dismissLoading();
                Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
                // With one account or none left, onInitView is called instead of removing it; with
                // two or more, only the rejected account leaves the list.
                if (accountAdapter.getCount() <= 1) {
                    onInitView();
                } else {
                    accountAdapter.removeAccount(account);
                }

            }
        }
    }

    /**
     * 子类实现此方法初始化界面，最后一个帐号登录失败时也会调用.
     *
     * @declare
     */
    protected abstract void onInitView();


    /**
     * 关闭loading
     */
    public final void dismissLoading() {
        // 取消
        AccountUiUtils.dismissDialog(loadingDialog);
    }

    /**
     * 选中的帐号确定后的回调.
     *
     * @param account 选择的帐号信息
     */
    protected void onAccountPicked(QihooAccount account) {

    }
}
