package com.qihoo.flexcloud.module.light;

import android.content.Context;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.module.light.Light;
import com.qihoo.flexcloud.core.module.light.SyncListener;
import com.qihoo.flexcloud.module.ListenerRegistry;

/**
 * SMS快速云备份组件
 */
public abstract class LightModule extends ListenerRegistry {

    /**
     * Every public method here delegates to this, so subclasses decide which Light instance backs
     * the module.
     */
    protected abstract Light getLight();

    /**
     * Listeners are registered on the Light instance, not in this registry.
     */
    public void addListener(Dispatcher listener) {
        getLight().addListener(listener);
    }

    /**
     * 查看轻量级备份恢复功能开启状态
     *
     * @param context context
     * @return boolean
     */
    public boolean isEnabled(Context context) {
        // The context argument is not used; the state comes from getLight() alone.
        return getLight().isRecoverOn();
    }

    /**
     * 停止轻量备份功能
     */
    public void stop() {
        // This calls startBackup on the Light instance, so it does not stop anything by itself.
        getLight().startBackup();
    }

    /**
     * 查看恢复进度
     *
     * @return int
     */
    public int getStatus() {
        // Returns the value of getRecoverProgress on the Light instance.
        return getLight().getRecoverProgress();
    }

    public interface LightEventListener extends SyncListener {

    }

    public interface LightStateListener extends SyncListener {

    }
}
