/*
 * Reports each screen to MobclickAgent as a page named by the concrete subclass's full class name,
 * starting it on resume and ending it on pause, after the base activity's own handling.
 */
package com.qihoo.gallery.base;

import com.umeng.analytics.MobclickAgent;

/**
 * 数据统计用的基类
 */
public abstract class StatBaseActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getName());
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getName());
        MobclickAgent.onPause(this);
    }
}
