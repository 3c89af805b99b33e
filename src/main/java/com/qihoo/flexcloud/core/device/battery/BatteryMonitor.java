package com.qihoo.flexcloud.core.device.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.qihoo.flexcloud.core.init.CoreEnv;

/**
 * Reads the sticky battery broadcast; below 15 % and not charging counts as low.
 */
public class BatteryMonitor {
	private static final BatteryMonitor INSTANCE = new BatteryMonitor();

	public static BatteryMonitor getInstance() {
		return INSTANCE;
	}

	public boolean isLowBattery() {
		Intent status = CoreEnv.appContext.registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (status == null) {
			return false;
		}
		int plugged = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		return plugged == 0 && level >= 0 && scale > 0 && level * 100 / scale < 15;
	}
}
