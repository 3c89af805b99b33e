package com.qihoo.flexcloud.core.manager.transfer;

import android.os.Handler;

import com.qihoo.flexcloud.core.manager.ErrorHandler;
import com.qihoo.flexcloud.core.manager.FlexCloudCore;
import com.qihoo.flexcloud.core.net.NetworkPolicy;
import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.core.util.TrafficMeter;

/**
 * Define contract for steps, giving information about current context.
 * 
 */
public interface TransferContext {
    /**
     * Get flag to determine if parent stopped.
     */
    public TaskListener getStopFlag();

    /**
     * Get network status related information.
     */
    public NetworkPolicy getTransferStatus();

    /**
     * Error handler, produce error code according to exception.
     */
    public ErrorHandler getErrorHandler();

    /**
     * The return type is TrafficMeter even though the name says executor; TransferStep hands it
     * out as its network settings.
     */
    public TrafficMeter getExecutor();

    /**
     * The steps read the current user from here and pass it on to DownloadStep.prepareLocalFile as
     * the app.
     */
    public FlexCloudCore getScheduler();

    /**
     * sendMessage posts step results to this handler, but only while the stop flag is not
     * cancelled.
     */
    public Handler getHandler();

}
