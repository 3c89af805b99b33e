/*
 * Binds the light backup module to SMS by supplying GlobalManager's stats provider as the Light
 * that every LightModule method calls.
 */
package com.qihoo.flexcloud.module.sms;

import com.qihoo.flexcloud.core.manager.GlobalManager;
import com.qihoo.flexcloud.core.module.light.Light;
import com.qihoo.flexcloud.module.light.LightModule;

/**
 * SMS快速云备份组件
 */
public class SmsLightModule extends LightModule {

    @Override
    protected Light getLight() {
        return GlobalManager.getInstance().getStatsProvider();
    }

}
