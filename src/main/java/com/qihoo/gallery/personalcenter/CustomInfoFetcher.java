/*
 * Loads the user's custom account fields, sex and birthday, through the account SDK's user info
 * loader and writes them into the edit activity's fields and rows.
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

class CustomInfoFetcher extends UserInfoLoader {
   final UserinfoEditActivity activity;

   CustomInfoFetcher(UserinfoEditActivity activity, Context context) {
      super(context);
      this.activity = activity;
   }

   /**
    * A missing sex defaults to 0, which sexLabel shows as not set, and a missing birthday becomes
    * an empty string, which valueOrDefault replaces with the not-set text. A null JSON body leaves
    * the screen unchanged.
    */
   public void onInfoLoaded(UserDetailResult obj) {
      JSONObject root = obj.getJsonObject();
      if(root != null) {
         this.activity.sex = root.optInt("sex", 0);
         this.activity.birthday = root.optString("birthday");
         this.activity.sexValue.setText(this.activity.sexLabel(this.activity.sex));
         this.activity.birthdayValue.setText(this.activity.valueOrDefault(this.activity.birthday));
      }

   }

   /**
    * Requests CommonAccount.getUserCustomInfo with the caller's parameters (the activity passes
    * fields=sex,birthday) and headers, and asks for a JSON object response.
    */
   public void loadInfo(AuthClient mobileAuth, ArrayList<NameValuePair> param, Map<String, String> params) {
      mobileAuth.request("CommonAccount.getUserCustomInfo", param, params, CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
   }
}
