/*
 * Base activity that applies its theme before super.onCreate. On a fresh start the theme comes
 * from the subclass's getThemeResId; after recreation it is the id saved under "theme", so a
 * restored activity keeps the theme it began with. onBackPressed reports an IllegalStateException
 * to CrashHandler, logs it and finishes the activity instead of crashing.
 */
package com.norretro.theme;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.qihoo.utils.Logger;
import com.qihoo.utils.crash.CrashHandler;

/**
 * 基类Activity，{@link #onBackPressed()} 覆写后处理 IllegalStateException  异常 所有继承自该类的Activity 需要实现{@link #getThemeResId()}
 */
public abstract class ThemeActivity extends FragmentActivity {
	protected int themeId;
	protected final String logTag = "ThemeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			themeId = getThemeResId();
		} else {
			// Bundle.getInt gives 0 if the key is absent.
			themeId = savedInstanceState.getInt("theme");
		}
		// Set before super.onCreate so the theme is in place before any content is inflated.
		setTheme(themeId);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		try {
			super.onBackPressed();
		} catch (IllegalStateException ex) {
			// 捕获IllegalStateException异常，上报后结束当前Activity
			CrashHandler.getInstance().onError(ex,
					"ThemeActivity onBackPressed " + this.toString());
			Logger.logError(logTag, "Can not perform this action after onSaveInstanceState", ex);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("theme", themeId);
	}

	/**
	 * @return R.style.XXX 主题ID
	 */
	public abstract int getThemeResId();

}
