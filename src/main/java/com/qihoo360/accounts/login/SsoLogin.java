/*
 * Drives the single-sign-on login flow. start3 stores the context and loads accounts on a worker
 * thread, and the results come back through handler as message 2. SsoMessageHandler then calls
 * showAccountChooser, and a tapped row makes AccountClickListener call loginWithAccount. That
 * method sends a token refresh whose outcome VerifyCallback handles, closing the progress dialog
 * through dismissProgress. The context, selected account and progress dialog are fields shared
 * with these helper classes.
 */
package com.qihoo360.accounts.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.Toast;

import com.norretro.dialog.ChameleonDialog;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.R;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.config.AuthConfig;
import com.qihoo360.accounts.session.AccountSessionManager;

/**
 * 免登陆逻辑类
 *
 */
public class SsoLogin {

    Context context;
    QihooAccount selectedAccount;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this object, so SsoLogin
     * must be created on a thread with a Looper, and the chooser is then built on that thread.
     */
    Handler handler = new Handler(new SsoMessageHandler(this));
    ProgressDialog progressDialog;

    public void start3(Context ctx) {
        this.context = ctx;
        new Thread(new AccountLoadTask(this)).start();
    }

    void showAccountChooser(final QihooAccount[] accounts) {
        if (accounts == null || accounts.length == 0) {
            return;
        }
        ListView lv_account_list = (ListView) LayoutInflater.from(context).inflate(R.layout.qihoo_accounts_sso_select_account_listview,null);
        ChameleonDialog.Builder builder=new ChameleonDialog.Builder(context);
        builder.setCircleRes(R.drawable.common_dialog_tip_question);
        builder.setTitle(context.getString(R.string.qihoo_account_select_account_title));
        builder.hideButtons();
        builder.setCustomView(lv_account_list);
        ChameleonDialog d=builder.create();
        if(d!=null){
            d.show();
        }
        lv_account_list.setAdapter(new AccountAdapter(this, accounts));
        // The chooser's click listener closes the ChameleonDialog shown above.
        lv_account_list.setOnItemClickListener(new AccountClickListener(this, d, accounts));
    }

    void loginWithAccount(final QihooAccount account) {
        if (account != null) {
            String username = account.getAccount();
            if (TextUtils.isEmpty(username)) {
                // When the display name is empty the login name is used instead. The refresh needs
                // a name plus non-empty q and t values; otherwise only the failure toast is shown.
                username = account.getLoginName();
            }
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(account.q) || TextUtils.isEmpty(account.t)) {
                Toast.makeText(context, R.string.personnal_user_login_auto_login_failed, Toast.LENGTH_LONG).show();
            } else {
                progressDialog = ProgressDialog.show(context, context.getString(R.string.tip), context.getString(R.string.loging_wait));
                progressDialog.setCancelable(true);

                UserLoginManager.getInstance().getAccountManager();
                AuthConfig authConfig = AccountSessionManager.buildAuthConfig();
                AuthClient authClient = new AuthClient(context, authConfig, Looper.myLooper(),
                        new VerifyCallback(this, account));
                // The selected account's q and t go to refresh, and the outcome reaches
                // VerifyCallback, which holds this same account.
                authClient.refresh(username, account.q, account.t, null, "q");
            }
        }
    }

    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
