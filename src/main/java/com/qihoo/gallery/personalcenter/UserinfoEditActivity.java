/*
 * Shows and edits the logged-in user's profile: avatar, account name, nickname, sex and birthday,
 * plus a capacity note and a logout link. onCreate binds the rows, fills them from the local login
 * info, and asks the server for sex and birthday. Sex and birthday edits go through
 * modifyUserInfo, whose ModifyDetailCallback runs a per-field ModifyCallback only after the server
 * accepts the change. The screen finishes itself on resume once the user is logged out.
 */
package com.qihoo.gallery.personalcenter;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norretro.dialog.ChameleonDialog;
import com.qihoo.gallery.R;
import com.qihoo.gallery.base.BaseAppCompatActivity;
import com.qihoo.gallery.personalcenter.dlg.BirthdayPickerDialog;
import com.qihoo.gallery.personalcenter.dlg.ModifyAvatarPannel;
import com.qihoo.gallery.personalcenter.dlg.NicknameAndModelDlg;
import com.qihoo.gallery.personalcenter.dlg.UserSexDialog;
import com.qihoo.gallery.ui.SecondaryToolbar;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.PreferenceUtils;
import com.qihoo.utils.StringUtils;
import com.qihoo.utils.net.NetUtils;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.api.CoreConstant;
import com.qihoo360.accounts.api.auth.AuthClient;
import com.qihoo360.accounts.login.UserInfoLoader;
import com.qihoo360.accounts.login.UserLoginInfo;
import com.qihoo360.accounts.login.UserLoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class UserinfoEditActivity extends BaseAppCompatActivity implements View.OnClickListener, UserLoginManager.LoginStateListener {
   private TextView capacityText;
   private TextView avatarLabel;
   private String accountName;
   /**
    * These fields are package-visible so that the fetchers and callbacks in this package can write
    * into them.
    */
   TextView nameValue;
   String nickname;
   TextView sexValue;
   TextView birthdayValue;
   /**
    * 0 shows the not-set text; sexLabel maps 1 and 2 to the two sex labels.
    */
   int sex;
   String birthday;
   private ModifyAvatarPannel avatarPanel;
   private View nameItem;
   private View sexItem;
   private View birthdayItem;
   private ProgressDialog progressDialog;
   /**
    * Set before launching a child screen; onResume reloads user info when it is 111 or 112 and
    * then resets it to 0.
    */
   private int pendingRequest;
   private String userId;
   private String extraInfo;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      try {
         this.setContentView(R.layout.userinfo_edit_layout);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.avatarPanel = (ModifyAvatarPannel)this.findViewById(R.id.userinfo_item_usericon);
      this.nameItem = this.findViewById(R.id.userinfo_item_username);
      this.sexItem = this.findViewById(R.id.userinfo_item_sex);
      this.birthdayItem = this.findViewById(R.id.userinfo_item_birthday);
      // All three clickable areas share this activity as listener, and onClick tells them apart by
      // their parent view.
      this.nameItem.findViewById(R.id.userinfo_item_area).setOnClickListener(this);
      this.sexItem.findViewById(R.id.userinfo_item_area).setOnClickListener(this);
      this.birthdayItem.findViewById(R.id.userinfo_item_area).setOnClickListener(this);
      // Removed again in onDestroy, so login changes refresh this screen only while it exists.
      UserLoginManager.getInstance().addListener(this);
      // initViews must run first, because refreshUserInfo writes into the TextViews it looks up.
      this.initViews();
      this.refreshUserInfo();
      this.fetchCustomInfo();
   }

   protected void onResume() {
      super.onResume();
      if(!UserLoginManager.getInstance().isLoggedIn()) {
         this.finish();
      } else {
         // The cases fall through: 111 or 112 reloads user info, and every path then clears
         // pendingRequest, so the reload happens once per launch.
         switch(this.pendingRequest) {
         case 111:
         case 112:
            this.reloadUserInfo();
         default:
            this.pendingRequest = 0;
         }
      }
   }

   protected void onDestroy() {
      UserLoginManager.getInstance().removeListener(this);
      this.dismissProgress();
      super.onDestroy();
   }

   protected void onPause() {
      super.onPause();
   }

   /**
    * Codes 111 to 113 go to the avatar panel first, and through the fall-through every result also
    * reaches the superclass.
    */
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
      case 111:
      case 112:
      case 113:
         this.avatarPanel.onActivityResult(requestCode, resultCode, data);
      default:
         super.onActivityResult(requestCode, resultCode, data);
      }
   }

   public void onClick(View v) {
      // v is a row's clickable area, so its parent tells which row was tapped; other views do
      // nothing.
      if(v.getParent() == this.nameItem) {
         this.openNicknameEditor();
      } else if(v.getParent() == this.sexItem) {
         this.showSexPicker();
      } else if(v.getParent() == this.birthdayItem) {
         this.showBirthdayPicker();
      }

   }

   /**
    * Checks the manager rather than the login flag; a logout is not handled here but in onResume.
    */
   public void onLoginStateChanged(boolean login, Object msg) {
      if(UserLoginManager.getInstance().isLoggedIn()) {
         this.refreshUserInfo();
      }

   }

   private void initViews() {
      this.initToolbar();
      UserLoginManager.getInstance().getLoginInfo();
      ((TextView)this.avatarPanel.findViewById(R.id.userinfo_item_left_text)).setText(this.accountName);
      ((TextView)this.nameItem.findViewById(R.id.userinfo_item_left_text)).setText(R.string.user_info_name);
      ((TextView)this.sexItem.findViewById(R.id.userinfo_item_left_text)).setText(R.string.user_info_sex);
      ((TextView)this.birthdayItem.findViewById(R.id.userinfo_item_left_text)).setText(R.string.user_info_birthday);
      // avatarLabel is the same left text on the avatar row, which refreshUserInfo later sets to
      // the account name.
      this.avatarLabel = (TextView)this.avatarPanel.findViewById(R.id.userinfo_item_left_text);
      this.capacityText = (TextView)this.avatarPanel.findViewById(R.id.userinfo_item_text_2);
      this.nameValue = (TextView)this.nameItem.findViewById(R.id.userinfo_item_right_text);
      this.sexValue = (TextView)this.sexItem.findViewById(R.id.userinfo_item_right_text);
      this.birthdayValue = (TextView)this.birthdayItem.findViewById(R.id.userinfo_item_right_text);
   }

   private void initToolbar() {
      SecondaryToolbar toolbar = (SecondaryToolbar)this.findViewById(R.id.common_toolbar);
      toolbar.setTitleViewVisibility(0);
      toolbar.setTitleViewText(this.getString(R.string.user_info));
      toolbar.setLeftViewBackground(R.drawable.common_toobar_icon_back);
      toolbar.setRightViewVisibility(8);
      toolbar.setRightTextLinkVisibility(0);
      toolbar.setRightTextLinkText(this.getResources().getString(R.string.user_info_quit));
      // Clicks go to ToolbarClickListener, which closes the screen or asks for logout
      // confirmation.
      toolbar.setListener(new ToolbarClickListener(this));
   }
    /**
     * Copies qid, nickname, account and extra info from the local login info and fills the name,
     * account, capacity and avatar views; nothing happens when logged out.
     */
    private void refreshUserInfo() {
        if(UserLoginManager.getInstance().isLoggedIn()) {
            UserLoginInfo loginInfo = UserLoginManager.getInstance().getLoginInfo();
            this.userId = loginInfo.qid;
            this.nickname = loginInfo.nickName;
            this.accountName = loginInfo.account;
            this.extraInfo = loginInfo.extraInfo;
            this.nameValue.setText(this.valueOrDefault(this.nickname));
            this.avatarLabel.setText(this.valueOrDefault(this.accountName));
            // The note shows the stored value times 5, so the default of 100 reads as 500.
            int persent = ((Long) PreferenceUtils.getValue("sp_key_average_pic_size", Long.valueOf(100L))).intValue();
            this.capacityText.setText(Html.fromHtml("无限模式已开启，已为您增加 <font color=\"#1977ed\">" + persent * 5 +"张 </font>相册容量"));
            this.avatarPanel.setAvatar(loginInfo);
        }
    }

   /**
    * Sets pendingRequest to 112 before launching, so the following onResume reloads user info.
    */
   private void openNicknameEditor() {
      Intent intent = new Intent(this, NicknameAndModelDlg.class);
      intent.putExtra("NickNameKey", true);
      this.pendingRequest = 112;
      this.startActivity(intent);
   }

   /**
    * Shows the local nickname first, then asks the server through UserInfoFetcher, which replaces
    * the nickname when the answer arrives.
    */
   private void reloadUserInfo() {
      this.refreshUserInfo();
      this.nameValue.setText(this.valueOrDefault(this.nickname));
      UserInfoLoader loader = new UserInfoFetcher(this, this);
      ArrayList<NameValuePair> params = new ArrayList<>();
      loader.loadUserInfo(params);
   }

   /**
    * Values that StringUtils.isEmpty counts as empty show the not-set string instead.
    */
   String valueOrDefault(String value) {
      return StringUtils.isEmpty(value)?this.getString(R.string.user_info_none_setting):value;
   }

   private void fetchCustomInfo() {
      UserInfoLoader loader = new CustomInfoFetcher(this, this);
      ArrayList<NameValuePair> params = new ArrayList<>();
      params.add(new BasicNameValuePair("fields", "sex,birthday"));
      loader.loadUserInfo(params);
   }

   /**
    * 0 maps to not set, 1 to the user_info_mail label, and any other value, 2 included, to
    * user_info_femail.
    */
   String sexLabel(int id) {
      return id == 0?this.getString(R.string.user_info_none_setting):(id == 1?this.getString(R.string.user_info_mail):this.getString(R.string.user_info_femail));
   }

   private void showSexPicker() {
      UserSexDialog dlg = new UserSexDialog(this, this.sex);
      dlg.setListener(new SexPickHandler(this));
      dlg.show();
   }

   private void showBirthdayPicker() {
      BirthdayPickerDialog dlg = new BirthdayPickerDialog(this, this.birthday);
      dlg.setListener(new BirthdayPickCallback(this));
      dlg.show();
   }

   /**
    * Sends one field change to CommonAccount.modifyUserCustomInfo. The body holds the qid and
    * fields_data as a one-key JSON object such as {"sex":1}, and the headers carry the account's Q
    * and T. Without a network connection only a toast shows; without a local account nothing
    * happens.
    */
   void modifyUserInfo(String fieldName, Object value, String code, ModifyCallback callback) {
      if(!NetUtils.isNetworkConnected()) {
         Toast.makeText(this, R.string.not_network_error, 0).show();
      } else {
         QihooAccount user = UserLoginManager.getInstance().getAccountManager().getLocalAccount(this.getApplicationContext());
         if(user != null) {
            AuthClient mobileAuth = UserLoginManager.getInstance().getAccountManager().createAuthClient(this.getApplicationContext(), new ModifyDetailCallback(this, callback, value));

            try {
               ArrayList<NameValuePair> params = new ArrayList<>();
               params.add(new BasicNameValuePair("qid", user.qid));
               JSONObject data = new JSONObject();
               data.put(fieldName, value);
               params.add(new BasicNameValuePair("fields_data", data.toString()));
               Map<String, String> header = new HashMap<>();
               header.put("Q", user.q);
               header.put("T", user.t);
               mobileAuth.request("CommonAccount.modifyUserCustomInfo", params, header, CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
               // The progress dialog opens after the request call, and ModifyDetailCallback closes
               // it on success or error.
               this.showProgress(this.getString(R.string.tip), this.getString(R.string.changing_user_info_detail));
            } catch (Exception e) {
               // A failure while building or sending the request closes any open progress dialog.
               this.dismissProgress();
            }
         }

      }
   }

   private void showProgress(String title, String message) {
      this.progressDialog = ProgressDialog.show(this, title, message);
   }

   /**
    * Does nothing when no dialog is showing, and clears the reference after closing, so a repeated
    * call does nothing.
    */
   final void dismissProgress() {
      if(this.progressDialog != null && this.progressDialog.isShowing()) {
         this.progressDialog.dismiss();
         this.progressDialog = null;
      }

   }

   /**
    * Builds the logout confirmation: LogoutConfirmListener handles both buttons, and cancelling
    * runs IgnoreCancelListener, which does nothing.
    */
   final void showLogoutConfirm() {
      (new ChameleonDialog.Builder(this)).setButtonListener(new LogoutConfirmListener(this)).setCircleRes(R.drawable.common_dialog_tip_question)
              .setTitle(AppContext.getAppContext().getString(R.string.dialog_title))
              .setMessage(AppContext.getAppContext().getString(R.string.quit_cur_account_confirm_text))
              .setPositiveText(AppContext.getAppContext().getString(R.string.user_info_quit))
              .setNegativeText(AppContext.getAppContext().getString(R.string.cancel))
              .setOnCancelListener(new IgnoreCancelListener(this)).create().show();
   }

   /**
    * Applies a confirmed change to the activity's fields and views. The sex and birthday callbacks
    * implement it per field, and ModifyDetailCallback calls it only after the server reports
    * success.
    */
   interface ModifyCallback {
      void onModified(Object data);
   }
}
