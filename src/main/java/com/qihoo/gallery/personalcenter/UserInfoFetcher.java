/*
 * Reloads the user's basic account info, the nickname, through the account SDK's info loader and
 * shows it in the name row.
 */
package com.qihoo.gallery.personalcenter;

import android.content.Context;

import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.api.auth.rpc.result.UserDetailResult;
import com.qihoo360.accounts.login.UserInfoLoader;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

class UserInfoFetcher extends UserInfoLoader {
   final UserinfoEditActivity activity;

   UserInfoFetcher(final UserinfoEditActivity activitycontext, Context context) {
      super(context);
      this.activity = activitycontext;
   }

   /**
    * A missing nickname becomes an empty string, so the row falls back to the not-set text; a null
    * JSON body changes nothing.
    */
   public void onInfoLoaded(UserDetailResult obj) {
      JSONObject root = obj.getJsonObject();
      if(root != null) {
         this.activity.nickname = root.optString("nickname");
         this.activity.nameValue.setText(this.activity.valueOrDefault(this.activity.nickname));
      }

   }

   /**
    * Requests CommonAccount.getUserInfo with the given parameters and headers and asks for a JSON
    * object response.
    */
   public void loadInfo(AuthClient authMobile, ArrayList<NameValuePair> params, Map<String, String> header) {
      authMobile.request("CommonAccount.getUserInfo", params, header, CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
   }
}
