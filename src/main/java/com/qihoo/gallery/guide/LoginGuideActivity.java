/*
 * Shows a guide screen that invites the user to log in, displaying an estimated photo capacity, a
 * login button and title and back controls. onCreate wires the views and fills the capacity text.
 * onClick either opens the login page or just closes the guide, logging an analytics event either
 * way and finishing the activity in both cases.
 */
package com.qihoo.gallery.guide;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.qihoo.gallery.R;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.PreferenceUtils;
import com.qihoo360.accounts.login.UserLoginManager;
import com.umeng.analytics.MobclickAgent;

public class LoginGuideActivity extends Activity implements View.OnClickListener {

    TextView capacityText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_login);
        capacityText = (TextView) findViewById(R.id.text);
        TextView title = (TextView) findViewById(R.id.qihoo_accounts_top_title);
        title.setText("无限相册");
        TextView login = (TextView) findViewById(R.id.login_click);
        login.setText("立即开启");
        login.setOnClickListener(this);


        // The title doubles as a back control: tapping it goes through the same branch as the back
        // view.
        findViewById(R.id.qihoo_accounts_top_title).setOnClickListener(this);
        findViewById(R.id.qihoo_accounts_top_back).setOnClickListener(this);

        showCapacity();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_click) {
            UserLoginManager.getInstance().openLoginPage(this);
            MobclickAgent.onEvent(AppContext.getAppContext(), "guide_openbtn");
            // Finishing right after opening the login page closes the guide, so it is not shown
            // again behind the login page.
            finish();
        } else if (v.getId() == R.id.qihoo_accounts_top_title
                || v.getId() == R.id.qihoo_accounts_top_back){
            MobclickAgent.onEvent(AppContext.getAppContext(), "guide_back");
            finish();
        }
    }

    private void showCapacity(){
        // Stored as a Long; with no stored value, the default of 100 gives a count of 500.
        Long avgPicSize = (Long) PreferenceUtils.getValue("sp_key_average_pic_size", 100L);
        int count = avgPicSize.intValue() * 5;
        capacityText.setText(Html.fromHtml("<font color=\"#1977ed\">" + count + "张</font>照片容量"));
    }
}
