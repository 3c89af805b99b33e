package com.qihoo.flexcloud.module.light;

import android.content.Context;

import com.qihoo.flexcloud.core.manager.util.Dispatcher;
import com.qihoo.flexcloud.core.module.light.Light;
import com.qihoo.flexcloud.core.module.light.SyncListener;
import com.qihoo.flexcloud.module.InvocationRunner;
import com.qihoo.flexcloud.module.ListenerRegistry;
import com.qihoo.flexcloud.module.light.listener.BackupListener;

import java.util.List;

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
     * 开始轻量备份
     */
    public void startSync() {
        getLight().startBackup();
    }

    /**
     * Restores the given server messages (from loadRemoteList) into the system provider.
     */
    public void startRecover(List<Message2> messages) {
        getLight().startRecover(messages, true);
    }

    /**
     * One page of the server's conversations (SMS) or numbers (call log), each with the ids and
     * hashes of its records.
     */
    public void loadRemoteList(MessagePageListener listener, String nextKey, int skip, int size) {
        InvocationRunner.run(getLight(), "recover_pull_list", listener, "light", nextKey, skip, size);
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

    /**
     * The auto-sync queue's view of a backup run: a finished run (onEnd) is passed on as
     * onStop(count), a paused or cancelled one (onStop) as onCancel.
     */
    public interface LightStateListener extends BackupListener {
        void onStop(int code);

        void onCancel();
    }
}
