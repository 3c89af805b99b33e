/*
 * Base for fetching the current user's detail info. loadUserInfo looks up the local account and
 * acts only when one exists and the network is connected. It then builds the request parameters
 * and the Q and T cookies, creates an AuthClient wired to a UserInfoCallback, and passes all three
 * to the subclass's loadInfo. A successful non-null result comes back through onInfoLoaded.
 */
package com.qihoo360.accounts.login;

import android.content.Context;

import com.qihoo.utils.net.NetUtils;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class UserInfoLoader {

    private Context context;


    public UserInfoLoader(Context context) {
        this.context = context;
    }

    /**
     * 手动加载用户信息
     */
    public void loadUserInfo(ArrayList<NameValuePair> params) {
        QihooAccount curAccount = UserLoginManager.getInstance().getAccountManager().getLocalAccount(context.getApplicationContext());
        if (curAccount!=null && NetUtils.isNetworkConnected()) {
            ArrayList<NameValuePair> userinfoParams = new ArrayList<NameValuePair>();
            // The qid parameter goes first and the caller's parameters follow, so params must not
            // be null.
            userinfoParams.add(new BasicNameValuePair("qid", curAccount.qid));
            userinfoParams.addAll(params);
            Map<String, String> cookies = new HashMap<String, String>();
            cookies.put("Q", curAccount.q);
            cookies.put("T", curAccount.t);

            loadInfo(UserLoginManager.getInstance().getAccountManager().createAuthClient(context.getApplicationContext(),
                    new UserInfoCallback(this)), userinfoParams, cookies);
        }
    }

    public abstract void onInfoLoaded(UserDetailResult result);

    public abstract void loadInfo(AuthClient authClient, ArrayList<NameValuePair> userinfoParams, Map<String, String> cookies);

}
