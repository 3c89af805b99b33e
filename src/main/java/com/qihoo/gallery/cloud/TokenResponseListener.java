/*
 * Handles the JSON reply to the qid login request and, on success, passes the token and the stored
 * qid to CloudLoginHelper.loginByToken.
 */
package com.qihoo.gallery.cloud;

import com.android.volley.Response;
import com.qihoo.utils.Logger;
import com.qihoo360.accounts.login.UserLoginInfo;

import org.json.JSONObject;

final class TokenResponseListener implements Response.Listener<JSONObject> {
    final UserLoginInfo loginInfo;

    TokenResponseListener(UserLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    @Override
    public void onResponse(JSONObject jResponse) {
        boolean bRet = false;
        try {
            // optInt yields 0 when errno is absent, so a reply without an errno counts as success.
            int errno = jResponse.optInt("errno");
            if (errno == 0 ) {
                bRet = true;
            }
            if (bRet) {
                JSONObject data = jResponse.optJSONObject("data");
                // With no data object, no login follows; a missing token field is passed on as an
                // empty string.
                if (data != null) {
                    String strToken = data.optString("token");
                    Logger.debug(CloudLoginHelper.TAG, "changeQid2Yun get token");
                    CloudLoginHelper.loginByToken(strToken, loginInfo.qid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
