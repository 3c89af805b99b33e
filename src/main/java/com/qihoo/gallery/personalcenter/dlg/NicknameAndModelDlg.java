/*
 * Full-screen editor for either the account nickname or the device model, chosen by the boolean
 * intent extra "NickNameKey". The field starts with the current value from login info, and commit
 * checks the trimmed text against it. A nickname goes to the server as an auth client request with
 * the account's Q and T headers, and ModifyNicknameCallback closes the screen on success. A model
 * is stored only in the local login info, and the screen closes at once. Helper classes in the
 * package use nameEdit, clearButton, dismissProgress and showToast directly.
 */
package com.qihoo.gallery.personalcenter.dlg;

import com.qihoo360.accounts.api.auth.AuthClient;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qihoo.gallery.R;
import com.qihoo.gallery.base.BaseAppCompatActivity;
import com.qihoo.gallery.ui.SecondaryToolbar;
import com.qihoo.utils.KeyboardUtils;
import com.qihoo.utils.net.NetUtils;
import com.qihoo360.accounts.QihooAccount;
import com.qihoo360.accounts.login.UserLoginInfo;
import com.qihoo360.accounts.login.UserLoginManager;
import com.qihoo360.accounts.api.CoreConstant;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 个人中心修改昵称/编辑型号
 *
 */
public class NicknameAndModelDlg extends BaseAppCompatActivity implements View.OnClickListener {

    EditText nameEdit;

    /**
     * The value shown when the screen opened; commit compares against it ignoring case and
     * surrounding spaces.
     */
    private String originalValue;

    private ProgressDialog progressDialog;

    View clearButton;

    /**
     * It is added before setText in initViews, so the initial value already sets the clear
     * button's visibility.
     */
    private final TextWatcher clearWatcher = new ClearButtonWatcher(this);

    private boolean isNicknameMode;

    private Button commitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Model mode is the default when the extra is missing.
        isNicknameMode = getIntent().getBooleanExtra("NickNameKey", false);
        setContentView(R.layout.userinfo_nickname_and_model_layout);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Closes any open progress dialog so it does not outlive the activity.
        dismissProgress();
        super.onDestroy();
    }

    private void initViews() {
        SecondaryToolbar toolbar = (SecondaryToolbar) findViewById(R.id.common_toolbar);
        toolbar.setTitleViewVisibility(View.VISIBLE);
        toolbar.setTitleViewText(getString(isNicknameMode ? R.string.user_info_name :
                R.string.user_info_model));
        toolbar.setLeftViewBackground(R.drawable.common_toobar_icon_back);
        toolbar.setRightViewVisibility(View.GONE);

        clearButton = findViewById(R.id.edit_clear);
        clearButton.setOnClickListener(this);
        nameEdit = (EditText) findViewById(R.id.name_edit);
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.requestFocus();
        nameEdit.addTextChangedListener(clearWatcher);

        commitButton = (Button) findViewById(R.id.button_commit);
        commitButton.setOnClickListener(this);

        toolbar.setListener(new ToolbarClickListener(this));

        // A logged-out user has no values to edit, so the screen closes immediately.
        if (!UserLoginManager.getInstance().isLoggedIn()) {
            finish();
        } else {
            UserLoginInfo loginInfo = UserLoginManager.getInstance().getLoginInfo();
            if (isNicknameMode)
                originalValue = loginInfo.nickName;
            else
                originalValue = loginInfo.model;
            nameEdit.setText(originalValue);

            // The cursor goes to the trimmed length: for "Bob  " that is position 3, before the
            // trailing spaces.
            nameEdit.setSelection(nameEdit.getText().toString().trim().length());
            // The keyboard is requested 200 ms after setup rather than during onCreate.
            nameEdit.postDelayed(new KeyboardShowRunnable(this), 200);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_clear:
                // Clearing the text fires the watcher, which hides the clear button.
                nameEdit.setText("");
                break;
            case R.id.button_commit:
                commitButton.setFocusable(true);
                if (isNicknameMode) {
                    commitNickname();
                } else {
                    commitModel();
                }
                break;
            default:
                break;
        }

    }

    // 提交昵称
    private void commitNickname() {
        KeyboardUtils.hideKeyboard(nameEdit.getContext(), nameEdit);
        if (!NetUtils.isNetworkConnected()) {
            Toast.makeText(this, R.string.user_center_profile_change_pwd_no_network, Toast.LENGTH_SHORT).show();
            return;
        }
        final String nickname = nameEdit.getText().toString().trim();
        // The same-value check runs before the empty check and ignores case: with an original of
        // "Alice", the input " alice " trims to "alice" and is rejected as unchanged.
        if (nickname.equalsIgnoreCase(originalValue.trim())) {
            Toast.makeText(this, R.string.user_center_profile_nickname_same, Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(nickname)) {
            Toast.makeText(this, R.string.user_center_profile_nickname_empty, Toast.LENGTH_SHORT).show();
        } else {
            KeyboardUtils.hideKeyboard(nameEdit.getContext(), nameEdit);
            AuthClient client = UserLoginManager.getInstance().getAccountManager()
                    .createAuthClient(getApplicationContext(), new ModifyNicknameCallback(this, nickname));
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("nickname", nickname));
            Map<String, String> headers = new HashMap<>();
            QihooAccount mQihooAccount = UserLoginManager.getInstance().getAccountManager().getLocalAccount(this);
            // Without a local account no request is sent, no progress dialog appears, and the user
            // gets no message.
            if (mQihooAccount != null) {
                headers.put("Q", mQihooAccount.q);
                headers.put("T", mQihooAccount.t);
                showProgress(getString(R.string.tip), getString(R.string.changing_nickname));
                // The reply arrives in ModifyNicknameCallback, which closes this progress dialog.
                client.request("UserIntf.modifyNickName",
                        params,
                        headers,
                        CoreConstant.ResponseDataType.RESPONSE_JSONOBJECT);
            }
        }
    }

    // 提交型号
    private void commitModel() {
        KeyboardUtils.hideKeyboard(nameEdit.getContext(), nameEdit);
        String editText = nameEdit.getText().toString().trim();
        // For the model the empty check comes first, the reverse of the order in commitNickname.
        if (TextUtils.isEmpty(editText)) {
            Toast.makeText(this, R.string.user_center_profile_model_empty, Toast.LENGTH_SHORT).show();
        } else if (editText.equalsIgnoreCase(originalValue.trim())) {
            Toast.makeText(this, R.string.user_center_profile_model_same, Toast.LENGTH_SHORT).show();
        } else {
            KeyboardUtils.hideKeyboard(nameEdit.getContext(), nameEdit);
            // Login is checked again before editing login info; the screen finishes whether or not
            // the check passes.
            if (UserLoginManager.getInstance().isLoggedIn()) {
                UserLoginInfo loginInfo = UserLoginManager.getInstance().getLoginInfo();
                loginInfo.model = editText;
                // The model is saved only by handing the updated login info back to the login
                // manager; no server request is made.
                UserLoginManager.getInstance().loginWithUserInfo(loginInfo, null);
                showToast(getString(R.string.modify_sucessfully));
            }
            finish();
        }
    }

    /**
     * 显示progress正在提交
     */
    private void showProgress(String tile, String message) {
        progressDialog = ProgressDialog.show(this, tile, message);
    }

    /**
     * Progress dialog置为消失
     */
    final void dismissProgress() {
        // Once the dialog is dismissed the field is cleared, so later calls do nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

}
