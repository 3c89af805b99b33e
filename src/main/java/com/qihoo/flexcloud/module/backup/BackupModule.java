package com.qihoo.flexcloud.module.backup;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.module.light.Light;
import com.qihoo.flexcloud.module.light.LightModule;

/**
 * Call-log quick cloud backup: the LightModule over the call-log Light.
 */
public class BackupModule extends LightModule {

	@Override
	protected Light getLight() {
		// The call-log Light comes from getSyncModule; LightModule does the rest.
		return GlobalManager.getInstance().getSyncModule();
	}
}
